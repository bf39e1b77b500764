/*
 * Shows the details of one deposited check, a LorvaViaCheckResult, with an optional preview
 * bitmap. The model and image can arrive through setCheck before or after the view exists. They
 * are kept in fields, and the UI is filled either at once by setCheck when views are bound, or
 * later in onViewCreatedGuarded. Theme colors are resolved once in onCreateGuarded and passed to
 * the model to style the amount and status text. View references are cleared in
 * onDestroyViewGuarded and the bitmap in onDestroyGuarded.
 */
package atws.activity.lorvavia.depositcheck;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.activity.lorvavia.directdebit.ImageFragment.CheckImage;
import atws.app.R;
import atws.shared.util.BaseUIUtil;
import lorvavia.check.LorvaViaCheckResult;

import org.json.JSONException;

public class LorvaViaCheckDetailsFragment extends LorvaViaBaseFragment {
    /**
     * Latest model passed to setCheck, kept across view recreation so onViewCreatedGuarded can
     * fill the UI again.
     */
    private LorvaViaCheckResult m_check;
    private Bitmap m_image;
    private TextView m_idTV, m_amountTV, m_dateTV, m_statusTV, m_accountTV, m_checkRoutingNumberTV, m_checkAccountNumberTV;
    private TextView m_statusMessageTV;
    private ProgressBar m_updatingPB;
    private ImageView m_checkIV;
    /**
     * Resolved from theme attributes in onCreateGuarded, so they are ready before any initCheckUI
     * call.
     */
    private int m_negativeFgColor, m_secondaryFgColor, m_positiveFgColor;

    /**
     * @return new instance without parameters.
     */
    public static LorvaViaCheckDetailsFragment createFragment() {
        LorvaViaCheckDetailsFragment input = new LorvaViaCheckDetailsFragment();
        return input;
    }

    /**
     * Applies model-defined image to UI.
     */
    private void initCheckImage() {
        // A null image hides the view entirely instead of leaving an empty placeholder, and the
        // previous bitmap is also dropped from the view.
        if (m_image != null) {
            m_checkIV.setImageBitmap(m_image);
            m_checkIV.setVisibility(View.VISIBLE);
        } else {
            m_checkIV.setImageBitmap(null);
            m_checkIV.setVisibility(View.GONE);
        }
    }

    private void initCheckUI(LorvaViaCheckResult check) {
        // The progress bar stays visible while the model reports itself dirty.
        m_updatingPB.setVisibility(check.isDirty() ? View.VISIBLE: View.GONE);
        m_accountTV.setText(check.getOwner().getDisplayName());
        m_amountTV.setText(check.getAmountText(m_positiveFgColor, m_secondaryFgColor));
        m_dateTV.setText(check.getDateText());
        m_statusTV.setText(check.getStatusText(m_negativeFgColor, m_secondaryFgColor));
        CharSequence message = check.getStateLabel();
        // A null state label hides the message row; any other value, even empty text, shows it.
        if (message == null) {
            m_statusMessageTV.setVisibility(View.GONE);
        } else {
            m_statusMessageTV.setVisibility(View.VISIBLE);
            m_statusMessageTV.setText(message);
        }
        m_idTV.setText(Long.toString(check.getDataId()));
        m_checkRoutingNumberTV.setText(check.getTransactionId());
        m_checkAccountNumberTV.setText(check.getTicket());
        initCheckImage();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        m_negativeFgColor = BaseUIUtil.getThemeColor(getContext(), R.attr.negative);
        m_positiveFgColor = BaseUIUtil.getThemeColor(getContext(), R.attr.positive);
        m_secondaryFgColor = BaseUIUtil.getThemeColor(getContext(), R.attr.secondary_text);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lorvavia_check_details_fragment, container, false);
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        m_image = null;
    }

    /**
     * Nulls every view reference so that setCheck, which tests m_updatingPB, stops touching views
     * that no longer exist.
     */
    @Override
    public void onDestroyViewGuarded() {
        super.onDestroyViewGuarded();
        m_updatingPB = null;
        m_checkIV = null;
        m_accountTV = null;
        m_amountTV = null;
        m_dateTV = null;
        m_statusTV = null;
        m_statusMessageTV = null;
        m_idTV = null;
        m_checkRoutingNumberTV = null;
        m_checkAccountNumberTV = null;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Ids come from overridable getters, so a subclass can supply a layout with different ids;
        // the detail rows are inflated into a view stub.
        m_checkIV = view.findViewById(getCheckImageViewId());
        m_updatingPB = view.findViewById(getProgressBarId());
        ViewStub contentVS = view.findViewById(getContentViewStubId());
        contentVS.setLayoutResource(R.layout.lorvavia_check_details_content);
        View content = contentVS.inflate();
        m_accountTV = content.findViewById(R.id.accountValue);
        m_amountTV = content.findViewById(R.id.amountValue);
        m_dateTV = content.findViewById(R.id.dateValue);
        m_statusTV = content.findViewById(R.id.statusValue);
        m_statusMessageTV = content.findViewById(R.id.statusMessageValue);
        m_idTV = content.findViewById(R.id.requestIdValue);
        m_checkRoutingNumberTV = content.findViewById(R.id.checkRoutingNumberValue);
        m_checkAccountNumberTV = content.findViewById(R.id.checkAccountNumberValue);
        // Covers the case where setCheck ran before the view was created.
        if (m_check != null) {
            initCheckUI(m_check);
        }
    }

    /**
     * @param check model to init UI.
     * @param image initial preview image. Can be null.
     */
    public void setCheck(LorvaViaCheckResult check, Bitmap image) {
        m_check = check;
        m_image = image;
        // m_updatingPB doubles as the marker that views are bound; when it is null the values are
        // only stored and applied later in onViewCreatedGuarded.
        if (m_updatingPB != null) {
            initCheckUI(check);
        }
    }

    /**
     * @param check     model to init UI.
     * @param previewImage initial preview image. Can be null.
     */
    public void setCheck(LorvaViaCheckResult check, CheckImage previewImage) {
        // Unwraps the preview; a null preview gives a null bitmap, which hides the image view.
        setCheck(check, previewImage != null ? previewImage.getBitmap() : null);
    }

    public int getCheckImageViewId() {
        return R.id.checkImageView;
    }

    public int getContentViewStubId() {
        return R.id.contentViewStub;
    }

    public int getProgressBarId() {
        return R.id.updatingProgressBar;
    }

    @Override
    public int getTitleTextResId() {
        return R.string.LORVAVIA_DEPOSITCHECK_DETAILS_TITLE;
    }
}
