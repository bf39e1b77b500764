/*
 * Shows a bottom-sheet breakdown of a P&L computation for one field of one contract. newInstance
 * stores the field id, contract/exchange and an optional account in the fragment arguments, and
 * getSubscription lazily builds a PnlComputationSubscription from them. Lifecycle callbacks are
 * forwarded to a FragmentLogic created in onCreate. displayPnlComputation and
 * pnlComputationDisplayFailed reach the views through the host activity's UI thread and do nothing
 * when getActivityIfSafe returns null.
 */
package atws.activity.contractdetails2;

import utils.CommonUtils2;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.FragmentLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

import app.contract3.StyledMessageList;

import java.util.List;

import utils.PrivacyModeSnackbar;

public class PnLComputationBottomSheetFragment extends TwsBottomSheetDialogFragment implements BaseActivityDelegate {

    private static final String BUNDLE_FIELD_ID = "BUNDLE_FIELD_ID";
    private static final String BUNDLE_CONID_EXCH = "BUNDLE_CONID_EXCH";
    private static final String BUNDLE_ACCOUNT = "BUNDLE_ACCOUNT";

    /**
     * Built from the class name, so every instance of this sheet uses an equal key.
     */
    private final BaseSubscription.SubscriptionKey m_subscriptionKey = new BaseSubscription.SubscriptionKey(PnLComputationBottomSheetFragment.class.getName());

    private View m_content;
    private View m_loading;
    private View m_debugPnlContainer;
    private PnlComputationSubscription m_subscription;
    private FragmentLogic m_logic;
    private PnlComputationAdapter m_pnlComputationAdapter;

    /**
     * accountId may be null; its key is then left out, and getSubscription reads it back as null.
     */
    public static PnLComputationBottomSheetFragment newInstance(String fieldId, String conidExch, String accountId) {
        PnLComputationBottomSheetFragment sheet = new PnLComputationBottomSheetFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_FIELD_ID, fieldId);
        bundle.putString(BUNDLE_CONID_EXCH, conidExch);
        if (accountId != null) {
            bundle.putString(BUNDLE_ACCOUNT, accountId);
        }
        sheet.setArguments(bundle);
        return sheet;
    }

    /**
     * Uses views and the adapter set up in onViewCreated, and replaces the whole list rather than
     * appending to it.
     */
    public void displayPnlComputation(List<StyledMessageList.StyledMessage> pnlComputation) {
        Activity activity = getActivityIfSafe();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                m_debugPnlContainer.setVisibility(View.VISIBLE);
                m_pnlComputationAdapter.setItems(pnlComputation);
            });
        }
    }

    @Override
    public View findViewById(int id) {
        // Logs with a stack trace but still returns null, so callers get null after onDestroyView
        // has cleared the content.
        if (m_content == null) {
            CommonUtils2.logErrorWithCause("Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));
        }
        return m_content != null ? m_content.findViewById(id) : null;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public Activity getActivityIfSafe() {
        // Relies on m_logic, which exists only after onCreate; the result may be null, and callers
        // here check for that.
        return m_logic.getHostActivity();
    }

    public void loading(boolean loading) {
        BaseUIUtil.setVisible(m_loading, loading);
    }

    public BaseSubscription<?> locateSubscription() {
        return m_subscription;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        m_logic = new FragmentLogic(this);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_content = inflater.inflate(R.layout.pnl_computation_bottom_sheet, container, false);
        return m_content;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the superclass call, so findViewById stops resolving views as the view is
        // torn down.
        m_content = null;
        super.onDestroyView();
        m_logic.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        m_logic.onFragmentPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        m_logic.onFragmentResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        m_logic.onSaveState();
    }

    @Override
    public void onStop() {
        super.onStop();
        m_logic.onFragmentStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_loading = view.findViewById(R.id.loading);
        m_debugPnlContainer = view.findViewById(R.id.pnl_computation_container);
        RecyclerView additionalInfo = view.findViewById(R.id.field_additional_info);
        m_pnlComputationAdapter = new PnlComputationAdapter(view.getContext());
        additionalInfo.setAdapter(m_pnlComputationAdapter);
        additionalInfo.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        BaseUIUtil.setLinkTextWithIcon(view.findViewById(R.id.learn_more), "mobile_pnl", R.string.PNL_FAQ_WEB_VIEW_CAPTION);

        // Anchored to the inflated content view, which is the same view passed to this method.
        new PrivacyModeSnackbar().showOnFragment(this, m_content);
    }

    public void pnlComputationDisplayFailed(String errorMessage) {
        Activity activity = getActivityIfSafe();
        if (activity != null) {
            // Shows the error and then closes the sheet, so a failed computation does not leave an
            // empty sheet open.
            activity.runOnUiThread((Runnable) () -> {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                dismiss();
            });
        }
    }

    public void subscription(PnlComputationSubscription subscription) {
        m_subscription = subscription;
    }

    @Override
    public boolean onPrepareDialog(int contractDetailsPnlBottomSheetFragment, Dialog dialog, Bundle args) {
        // Returning false leaves the dialog unprepared for every id.
        return false;
    }

    public BaseSubscription.SubscriptionKey subscriptionKey() {
        return m_subscriptionKey;
    }

    @Override
    public PnlComputationSubscription getSubscription() {
        // Created once and then reused. Arguments are expected to be present, as newInstance
        // always sets them; a subscription injected through subscription() takes precedence over
        // building a new one.
        if (m_subscription == null) {
            Bundle arguments = getArguments();
            String fieldId = arguments.getString(BUNDLE_FIELD_ID);
            String conidExch = arguments.getString(BUNDLE_CONID_EXCH);
            String accountId = arguments.getString(BUNDLE_ACCOUNT);
            m_subscription = new PnlComputationSubscription(m_subscriptionKey, fieldId, conidExch, accountId);
        }
        return m_subscription;
    }
}
