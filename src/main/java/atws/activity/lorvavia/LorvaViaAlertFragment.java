/*
 * Shows an alert or result screen whose id, title, HTML content and note, image, tint and button
 * labels all come from the arguments bundle that createFragmentBundle builds. onViewCreatedGuarded
 * reads these arguments into fields and fills views supplied by the subclass. It hides any text
 * view whose text is absent and any button whose label resource is 0. Button clicks report the
 * alert id to the listener set through setOnLorvaViaAlertFragmentListener; without a listener,
 * clicks do nothing. Static helpers pick the image drawables, some by dark mode.
 */
package atws.activity.lorvavia;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;

import app.push.TwsPushConnectionHandler;

import control.AllowedFeatures;

public abstract class LorvaViaAlertFragment extends LorvaViaBaseFragment {
  /**
   * Alert ids stored under ID in the arguments; ALERT_ACTIVATION_SUCCESSFUL also triggers the
   * push-registration dialog in onCreateGuarded.
   */
  public static final int ALERT_ERROR = 1;
  public static final int ALERT_ACTIVATION_SUCCESSFUL = 4;
  public static final int ALERT_ACTIVATION_FAILED = 5;
  public static final int ALERT_LOGIN_FAILED = 3;
  public static final int ALERT_PHONE_SELECTION_FAILED = 6;
  public static final int ALERT_VERIFICATION_SUCCESSFUL = 7;
  public static final int ALERT_MIGRATE_SUCCESSFUL = 9;
  public static final int ALERT_TRANSACTION_DENIED = 8;
  public static final int ALERT_REQUEST_CHALLENGE_NO_NETWORK = 10;
  public static final int ALERT_PRE_AUTH = 11;
  public static final int ALERT_DISABLE_CARD = 12;
  public static final int ALERT_HOW_MUCH_CAN_I_SPEND = 13;
  public static final int ALERT_REQUEST_PUSH = 14;
  public static final int ALERT_RESET_LORVAVIA = 15;
  public static final int ALERT_GET_REQUESTS = 16;
  public static final int ALERT_GET_TRANSACTION_BY_ID = 17;
  public static final int ALERT_AUTH_DENY_REQUEST_SUCCESSFUL = 18;
  public static final int ALERT_AUTH_DENY_REQUEST_FAILED = 19;
  public static final int ALERT_SIGNUP_DIRECTDEBIT = 20;

  /**
   * Argument keys written by createFragmentBundle and read by onViewCreatedGuarded; both sides
   * must use the same key.
   */
  private static final String ID = "id";
  private static final String TITLE = "title";
  private static final String NO_NAV_ICON = "no_nav_icon";
  private static final String CONTENT = "content";
  private static final String NOTE = "note";
  private static final String IMAGE_RES = "imgRes";
  private static final String IMAGE_TINT_ATTR = "imgTintAttr";
  private static final String POSITIVE_BUTTON = "positiveButton";
  private static final String NEGATIVE_BUTTON = "negativeButton";

  private TextView m_titleTV;
  private TextView m_contentTV;
  private TextView m_noteTV;
  private ImageView m_image;
  private CharSequence m_titleText;
  private String m_contentText;
  private String m_noteText;
  private int m_imageResId;
  private int m_imageTintAttr;
  private boolean m_noNavIcon;
  private AlertListener m_listener;

  public interface AlertListener {
    void onPositiveButtonClicked(int alertId);
    void onNegativeButtonClicked(int alertId);
  }

  /**
   * The subclass supplies the view ids; onViewCreatedGuarded uses the found views without null
   * checks, so each id must exist in the inflated layout.
   */
  public abstract int getTitleTvId();
  public abstract int getContentTvId();
  public abstract int getNoteTvId();
  public abstract int getAlertIvId();
  public abstract int getPositiveBtnId();
  public abstract int getNegativeBtnId();

  public int getAlertId() {
    // Requires non-null arguments; a missing ID reads as 0, which matches no ALERT_ constant.
    return getArguments().getInt(ID);
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    super.onCreateGuarded(savedInstanceState);
    // Only for the activation-successful alert, and only when push registration is needed, the
    // host activity is asked to show dialog 140.
    if (getAlertId() == ALERT_ACTIVATION_SUCCESSFUL
        && TwsPushConnectionHandler.needsPushRegistration(getActivity(), false)) {
      // ask for push notification registration
      getActivity().showDialog(140);
    }
  }

  @Override
  public boolean needOverflowMenu() {
    return true;
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
    m_titleTV = view.findViewById(getTitleTvId());
    m_contentTV = view.findViewById(getContentTvId());
    // LinkMovementMethod makes links in the HTML content clickable.
    m_contentTV.setMovementMethod(LinkMovementMethod.getInstance());
    m_noteTV = view.findViewById(getNoteTvId());
    m_image = view.findViewById(getAlertIvId());
    m_titleText = getArguments().getString(TITLE);
    m_contentText = getArguments().getString(CONTENT);
    m_noteText = getArguments().getString(NOTE);
    m_noNavIcon = getArguments().getBoolean(NO_NAV_ICON);
    m_imageResId = getArguments().getInt(IMAGE_RES);
    m_imageTintAttr = getArguments().getInt(IMAGE_TINT_ATTR);

    setTexts();
    setImage();

    Button pb = (Button) view.findViewById(getPositiveBtnId());
    // createFragmentBundle omits the key when the label is 0, so the default 0 means no label and
    // the button is hidden.
    int posBtnResId = getArguments().getInt(POSITIVE_BUTTON, 0);
    if (posBtnResId == 0) {
      pb.setVisibility(View.GONE);
    } else {
      pb.setText(posBtnResId);
      pb.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (m_listener != null) {
            m_listener.onPositiveButtonClicked(getAlertId());
          }
        }
      });
    }
    Button nb = (Button) view.findViewById(getNegativeBtnId());
    int negBtnResId = getArguments().getInt(NEGATIVE_BUTTON, 0);
    if (negBtnResId == 0) {
      nb.setVisibility(View.GONE);
    } else {
      nb.setText(negBtnResId);
      nb.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (m_listener != null) {
            m_listener.onNegativeButtonClicked(getAlertId());
          }
        }
      });
    }
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    // Reapplied on each resume because the toolbar belongs to the host activity; the host must be
    // a BaseActivity for this cast.
    BaseUIUtil.setVisible(((BaseActivity)getActivity()).getTwsToolbar().getNavigationView(), !m_noNavIcon);
  }

  public void setOnLorvaViaAlertFragmentListener(AlertListener listener) {
    m_listener = listener;
  }

  /**
   * A null text hides the view; other text is parsed as HTML.
   */
  private void setTextHtml(TextView tv, String text) {
    if (text != null) {
      tv.setVisibility(View.VISIBLE);
      tv.setText(Html.fromHtml(text));
    } else {
      tv.setVisibility(View.GONE);
    }
  }

  private void setTexts() {
    // The title is shown as plain text, unlike the content and the note.
    if (m_titleText != null) {
      m_titleTV.setVisibility(View.VISIBLE);
      m_titleTV.setText(m_titleText);
    } else {
      m_titleTV.setVisibility(View.GONE);
    }

    setTextHtml(m_contentTV, m_contentText);
    setTextHtml(m_noteTV, m_noteText);
  }

  private void setImage() {
    // Tints only when an attribute was given, resolving its theme colour against the image view.
    if (m_imageTintAttr != 0) {
      int color = BaseUIUtil.getThemeColorForView(m_image, m_imageTintAttr);
      m_image.setImageTintList(ColorStateList.valueOf(color));
    }
    m_image.setImageResource(m_imageResId);
  }

  public static int errorImage() {
    return R.drawable.lorvavia_error;
  }

  public static int pendingImage() {
    return R.drawable.lorvavia_pending;
  }

  public static int deniedImage() {
    return R.drawable.lorvavia_denied;
  }

  public static int signupImage(Context context) {
    return ThemeUtils.isDarkMode(context) ? R.drawable.lorvavia_signup_dark : R.drawable.lorvavia_signup_light;
  }

  public static int successImage(Context context) {
    // Impact builds get a fixed drawable whatever the theme.
    if (AllowedFeatures.isImpact()) {
      return R.drawable.ic_quick_tour;
    }
    return ThemeUtils.isDarkMode(context) ? R.drawable.lorvavia_success_dark : R.drawable.lorvavia_success_light;
  }

  public static int warningImage() {
    return R.drawable.lorvavia_warning;
  }

  public static Bundle createFragmentBundle(
      int id, String title, String content, int imageRes, int positiveButton,
      int negativeButton) {
    // Short form with bundle id 0, navigation icon shown, no note and no tint.
    return createFragmentBundle(id, 0, title, false, content, null,
        imageRes, 0, positiveButton, negativeButton);
  }

  /**
   * Null title or content and 0 button labels are left out, so reads fall back to null or 0. The
   * note is always stored, even when null.
   */
  public static Bundle createFragmentBundle(int id, int bundleId, String title, boolean noNavIcon, String content, String note,
                                            int imageRes, int imageTintAttr, int positiveButton, int negativeButton) {
    Bundle b = LorvaViaBaseFragment.createBundle(bundleId);
    b.putInt(ID, id);
    if (title != null) {
      b.putString(TITLE, title);
    }
    b.putBoolean(NO_NAV_ICON, noNavIcon);

    if (content != null) {
      b.putString(CONTENT, content);
    }
    b.putString(NOTE, note);
    b.putInt(IMAGE_RES, imageRes);
    b.putInt(IMAGE_TINT_ATTR, imageTintAttr);
    if (positiveButton != 0) {
      b.putInt(POSITIVE_BUTTON, positiveButton);
    }
    if (negativeButton != 0) {
      b.putInt(NEGATIVE_BUTTON, negativeButton);
    }
    return b;
  }
}
