/*
 * Builds the app's alert dialogs, each as a static factory that returns a configured but unshown
 * Dialog: plain messages, confirmations, a feature intro, a security check, agreement and HTML
 * disclaimers, a custom two-button prompt and a disclaimer sheet. Several button handlers go
 * through small static helpers that call Activity.removeDialog with the dialog's id and then run
 * the caller's Runnable, so such a dialog must be shown under that same id for the removal to have
 * any effect. Some handlers also write shared state in the Control singleton or persistent
 * settings, such as the secondary-login-pending flag, the feature-intro-checked flag and the
 * accepted agreement.
 */
package alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.alerts.SsoAuthenticator;
import app.custom.DisclaimersListener;
import dialog.ConfirmDialog;
import app.dialog.MessageDialog;
import dialog.OptionExerciseFilterViewModel;
import app.locale.LocalizedStrings;
import app.ids.AnimIds;
import app.ids.DrawableIds;
import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.ids.StringIds;
import app.ids.StyleRes;
import app.ids.ViewIds;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;
import control.AllowedFeatures;
import control.Control;
import common.StringHelper;
import utils.CommonUtils2;

import java.util.Map;

import static app.resources.AndroidResources.getDimensionPixels;
import static app.resources.AndroidResources.getDrawable;
import static app.resources.AndroidResources.getFormattedString;
import static app.resources.AndroidResources.getString;

public class AlertDialogs {

  /**
   * Implemented by screens that can show the feature intro: it supplies the activity the dialog is
   * built on and is called back through checkFeatureIntro after the dialog closes.
   */
  public interface FeatureIntroHost {
    boolean allowFeatureIntro();

    void checkFeatureIntro();

    Activity activity();
  }

  /**
   * Click target for cancel buttons: it removes the managed dialog by id, then runs the callback
   * only when one was given, so a null callback just closes the dialog.
   */
  public static void removeDialogAndRunIfSet(Activity activity, int id, Runnable onAccept, View btn) {
    activity.removeDialog(id);
    if (onAccept != null) {
      onAccept.run();
    }
  }

  /**
   * True only while the partition info has not been marked seen and the user is either an
   * applicant or has contract requests queued; the result reads live Control and settings state,
   * so it can change between calls.
   */
  public static boolean shouldShowFeatureIntro() {
    return !TwsPersistentSettings.instance.isPartitionInfoSeen() && !CommonUtils2.equalsIgnoreCaseNullable("FALSE", Boolean.toString(true)) && (Control.getInstance().getAllowedFeatures().isApplicant() || Control.getInstance().getContractRequestQueue().hasRequests());
  }

  public static MessageDialog createMessageDialog(Activity activity, int id, String text, Runnable onClicked) {
    MessageDialog dialog = new MessageDialog(activity, id);
    // Non-empty text is wrapped in the message format string; null or empty text falls back to the
    // default message.
    dialog.setMessage(StringHelper.isNotEmpty(text)
            ? getFormattedString(StringIds.MESSAGE_FORMAT, text)
            : getString(StringIds.DEFAULT_MESSAGE));
    dialog.setPositiveButton(getString(StringIds.OK), onClicked);
    // Back-press cancellation runs the same callback as OK, so the caller sees one outcome however
    // the dialog closes.
    dialog.setCancelAction(onClicked);
    return dialog;
  }

  public static Dialog createFeatureIntroDialog(FeatureIntroHost host) {
    // Fixed dialog id 101; the subclass swaps in the two-button layout so that the primary,
    // secondary and container views looked up below exist.
    MessageDialog dialog = new MessageDialog(host.activity(), 101, false, false, getString(StringIds.FEATURE_INTRO_TITLE)) {
      @Override
      public int getLayoutId() {
        return LayoutIds2.TWO_BUTTON_DIALOG;
      }
    };
    dialog.setIcon(null);
    dialog.setCancelable(true);
    dialog.setHeaderText(getString(StringIds.FEATURE_INTRO_HEADER));
    dialog.setMessage(getString(StringIds.FEATURE_INTRO_MESSAGE));
    Button btn = dialog.getContentView().findViewById(ViewIds.PRIMARY_BUTTON);
    btn.setText(getString(StringIds.FEATURE_INTRO_ACTION));
    // The primary button dismisses first and then opens the complete-application flow, so the
    // dismiss listener below also runs on this path.
    btn.setOnClickListener(view -> dismissAndNavigate(dialog, host, view));
    btn = dialog.getContentView().findViewById(ViewIds.SECONDARY_BUTTON);
    btn.setText(getString(StringIds.DISMISS));
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    View buttonsContainer = dialog.getContentView().findViewById(ViewIds.BUTTONS_CONTAINER);
    buttonsContainer.setPadding(0, 0, getDimensionPixels(ResourceIds.BUTTONS_END_PADDING), 0);
    // Runs on every close (either button or back), so the follow-up check happens once per dialog
    // whatever the user chose.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // Skips the follow-up when the host activity is going away, since checkFeatureIntro would
        // act on an activity that is finishing or destroyed.
        if (host.activity().isDestroyed() || host.activity().isFinishing()) {
          return;
        }
        Control control = Control.getInstance();
        // The intro is marked as checked before calling back, so the host's re-check sees the
        // updated flag; when logged out nothing is recorded and the host is not called.
        if (control.isLoggedIn()) {
          control.setFeatureIntroChecked(true);
          host.checkFeatureIntro();
        }
      }
    });

    return dialog;
  }

  public static void dismissAndNavigate(MessageDialog dialog, FeatureIntroHost host, View v) {
    dialog.dismiss();
    SsoAuthenticator.openCompleteApplication(host.activity());
  }

  public static Dialog createConfirmDialog(Activity activity, Runnable onYes, Runnable onNo, String text) {
    // Fixed dialog id 164; onYes and onNo are handed to ConfirmDialog together with OK and Cancel
    // labels.
    MessageDialog dialog = new ConfirmDialog(activity, 164, onYes, onNo, getString(StringIds.OK), getString(StringIds.CANCEL));
    dialog.setMessage(text);
    return dialog;
  }

  public static Dialog createTitledDialog(Activity activity) {
    String title = getString(StringIds.SECURITY_TITLE_CHECK);
    String message = getString(StringIds.SECURITY_MESSAGE_CHECK);
    Drawable icon = getDrawable(DrawableIds.ICON_SECURITY_CHECK);
    // Lets the icon flip in right-to-left layouts.
    icon.setAutoMirrored(true);
    String positiveButtonText = getString(StringIds.CLOSE);
    OptionExerciseFilterViewModel dialog = new OptionExerciseFilterViewModel(activity, title, message, positiveButtonText, icon, null, null);
    Animation imgAnim = AnimationUtils.loadAnimation(activity, AnimIds.ICON_ANIMATION);
    dialog.setIconAnimation(imgAnim);
    return dialog;
  }

  public static void runOnDialogCancel(Runnable onCancel, DialogInterface dialog) {
    onCancel.run();
  }

  /**
   * Unlike removeDialogAndRunIfSet, this runs the callback with no null check, so callers must
   * pass a non-null primary action.
   */
  public static void removeDialogAndRunPrimary(Activity activity, int id, Runnable onPrimaryButton, View view) {
    activity.removeDialog(id);
    onPrimaryButton.run();
  }

  public static void removeDialogAndRunIfSetOnButton(Activity activity, int id, Runnable onSecondaryButton, View view) {
    activity.removeDialog(id);
    if (onSecondaryButton != null) {
      onSecondaryButton.run();
    }
  }

  /**
   * Shared builder for the agreement-style dialogs: it inflates the given layout into an
   * AlertDialog, wires an accept button and an optional cancel button, and renders the message as
   * HTML. The layout must contain the accept, cancel and message views; the disclaimer stub is
   * optional.
   */
  public static Dialog createActionDialog(Activity activity, Runnable onPrimaryButton, Runnable onSecondaryButton, boolean showSecondaryButton, int id, String message, String title, int layout) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    View convertView = LayoutInflater.from(builder.getContext()).inflate(layout, null);
    AlertDialog dialog = builder.setView(convertView).setTitle(title).setCancelable(true).create();
    ViewStub disclaimerEulaDialogContainer = (ViewStub) convertView.findViewById(ViewIds.DISCLAIMER_CONTAINER);
    // Layouts without the disclaimer stub skip this step; otherwise the Impact variant of the
    // disclaimer content is chosen when that feature is on.
    if (disclaimerEulaDialogContainer != null) {
      int timeoutLayoutId = AllowedFeatures.isImpact() ? LayoutIds2.IMPACT_DISCLAIMER_CONTENT : LayoutIds2.DISCLAIMER_CONTENT;
      disclaimerEulaDialogContainer.setLayoutResource(timeoutLayoutId);
      disclaimerEulaDialogContainer.inflate();
    }
    // Back-press runs the secondary action only when one is given; with null, the dialog is simply
    // cancelled without removeDialog.
    if (onSecondaryButton != null) {
      dialog.setOnCancelListener(dialog1 -> runOnDialogCancel(onSecondaryButton, dialog1));
    }
    Button accept = (Button) convertView.findViewById(ViewIds.ACCEPT_BUTTON);
    accept.setOnClickListener(v -> removeDialogAndRunPrimary(activity, id, onPrimaryButton, v));
    Button cancel = (Button) convertView.findViewById(ViewIds.CANCEL_BUTTON);
    // When the secondary button is hidden, back-press is the only way to reach onSecondaryButton.
    if (showSecondaryButton) {
      cancel.setOnClickListener(v -> removeDialogAndRunIfSetOnButton(activity, id, onSecondaryButton, v));
    } else {
      cancel.setVisibility(View.GONE);
    }
    TextView expectText = (TextView) convertView.findViewById(ViewIds.MESSAGE_TEXT);
    expectText.setText(BaseUIUtil.fromHtml(message));
    return dialog;
  }

  /**
   * Sets the secondary-login-pending flag on the calling thread, then hands the callback to
   * runOnUiThread, which runs it at once when already on the UI thread.
   */
  public static void acceptAndRunOnUiThread(Activity activity, Runnable onClose) {
    Control.getInstance().setSecondaryLoginPending(true);
    activity.runOnUiThread(onClose);
  }

  public static Dialog createAcceptDialog(Activity activity, Runnable onClose, Runnable onClosePositive) {
    // Uses id 93 with the secondary button hidden: accepting sets the pending flag and runs
    // onClosePositive, while back-press runs onClose. The message joins two strings with the
    // platform line separator.
    return createActionDialog(activity, () -> acceptAndRunOnUiThread(activity, onClosePositive), onClose, false, 93, getString(StringIds.ACCEPT_MESSAGE) + (System.lineSeparator() + getString(StringIds.ACCEPT_MESSAGE_DETAILS)), getString(StringIds.AGREEMENT_TITLE), LayoutIds2.ACCEPT_DIALOG);
  }

  public static Dialog createStorageAcceptDialog(Activity activity, Runnable onClose, Runnable onClosePositive, boolean showSecondaryButton, int id) {
    // The agreement format is filled with HTML wrapper and double line-break tags so its parts
    // render as separate paragraphs; onClosePositive serves as the decline and back action.
    return createActionDialog(activity, new Runnable() {
      @Override
      public void run() {
        // When no user storage is available, the acceptance is not saved and onClose is not run,
        // although the accept button has already removed the dialog.
        AppSettings store = UserPersistentStorage.getInstance();
        if (store != null) {
          store.setAgreementAccepted(true);
          onClose.run();
        }
      }
    }, onClosePositive, showSecondaryButton, id, getFormattedString(StringIds.AGREEMENT_MESSAGE, "<html>", "<br/><br/>", "<br/><br/>", "<br/><br/>", "</html>"), getString(StringIds.AGREEMENT_TITLE), LayoutIds2.AGREEMENT_DIALOG);
  }

  /**
   * Same steps as removeDialogAndRunPrimary; it is the target of the HTML dialog's accept button.
   */
  public static void removeDialogAndRunSecondary(Activity activity, int id, Runnable onAccept, View view) {
    activity.removeDialog(id);
    onAccept.run();
  }

  public static void runOnDialogCancelAlt(Runnable onClosePositive, DialogInterface dialog) {
    onClosePositive.run();
  }

  /**
   * Create dialog. Show html using TextView
   *
   * @param activity         - host activity
   * @param onAcceptPositive - customer agrees with warning
   * @param onClosePositive  - customer disagree with warning
   */
  public static Dialog createHtmlDialog(Activity activity, Runnable onAcceptPositive, Runnable onClosePositive, String textRight) {
    // Accepting goes through the same pending-flag path as createAcceptDialog before
    // onAcceptPositive runs on the UI thread.
    Runnable onClose = () -> acceptAndRunOnUiThread(activity, onAcceptPositive);

    // Uses the themed builder and a dedicated HTML layout instead of createActionDialog, and
    // shares id 93 with createAcceptDialog, so both removeDialog calls below target whatever
    // dialog is managed under 93.
    AlertDialog.Builder builder = new AlertDialog.Builder(activity, StyleRes.DIALOG_THEME);
    View convertView = LayoutInflater.from(builder.getContext()).inflate(LayoutIds2.HTML_AGREEMENT_DIALOG, null);
    AlertDialog dialog = builder.setView(convertView).setCancelable(true).create();
    if (onClosePositive != null) {
      dialog.setOnCancelListener(dialog1 -> runOnDialogCancelAlt(onClosePositive, dialog1));
    }

    TextView expectText = (TextView) convertView.findViewById(ViewIds.HTML_MESSAGE_TEXT);
    // Compact mode separates HTML block elements with single newlines rather than blank lines.
    expectText.setText(Html.fromHtml(getString(StringIds.HTML_AGREEMENT_MESSAGE), Html.FROM_HTML_MODE_COMPACT));

    Button accept = (Button) convertView.findViewById(ViewIds.ACCEPT_BUTTON);
    accept.setOnClickListener(v -> removeDialogAndRunSecondary(activity, 93, onClose, v));

    Button cancel = (Button) convertView.findViewById(ViewIds.CANCEL_BUTTON);
    // A null textRight keeps the layout's own cancel label.
    if (textRight != null) {
      cancel.setText(textRight);
    }
    // Cancel and back both lead to onClosePositive; with null, the button still closes the dialog
    // through removeDialog, while back-press falls back to the default cancel.
    cancel.setOnClickListener(v -> removeDialogAndRunIfSet(activity, 93, onClosePositive, v));

    return dialog;
  }

  public static Dialog createCustomButtonDialog(Activity activity, Runnable runnable, int i) {
    // Closes the dialog by its managed id and is what back-press uses; the secondary button
    // instead calls the dialog's own dismiss.
    final Runnable dismiss = new Runnable() {
      @Override
      public void run() {
        activity.removeDialog(i);
      }
    };

    final MessageDialog messageDialog = new MessageDialog(activity, i, false, false, getString(StringIds.CUSTOM_DIALOG_TITLE)) {
      @Override
      public int getLayoutId() {
        return LayoutIds2.TWO_BUTTON_DIALOG;
      }

      @Override
      public void setPositiveButton(String text, Runnable action) {
        Button btn = (Button) getContentView().findViewById(ViewIds.PRIMARY_BUTTON);
        btn.setText(text);
        btn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (action != null) {
              action.run();
            }
          }
        });
        btn = (Button) getContentView().findViewById(ViewIds.SECONDARY_BUTTON);
        btn.setText(getString(StringIds.DISMISS));
        btn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dismiss();
          }
        });
      }
    };
    // Cleared before the listener below is set, so cancellation only goes through removeDialog.
    messageDialog.setCancelAction(null);
    // The ${mobileTws} key in the message text is substituted before display.
    messageDialog.setMessage(LocalizedStrings.substituteKeys(getString(StringIds.CUSTOM_DIALOG_MESSAGE), "${mobileTws}"));
    messageDialog.setPositiveButton(getString(StringIds.CUSTOM_DIALOG_ACTION), runnable);
    messageDialog.setCancelable(true);
    messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        dismiss.run();
      }
    });

    return messageDialog;
  }

  /**
   * Builds a title-less dialog with a transparent window background whose primary button stays
   * hidden until the disclaimer label arrives from Control.
   */
  public static Dialog createDisclaimerDialog(final Activity activity, final int disclaimerDialogId) {
    final Dialog disclaimerDialog = new Dialog(activity);
    disclaimerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    disclaimerDialog.setContentView(LayoutIds2.DISCLAIMER_DIALOG);
    // Shared by back-press and both buttons: each path closes the dialog by removing it under the
    // given id.
    final DialogInterface.OnCancelListener dismiss = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        activity.removeDialog(disclaimerDialogId);
      }
    };

    disclaimerDialog.setOnCancelListener(dismiss);

    final Button primaryBtn = (Button) disclaimerDialog.findViewById(ViewIds.DISCLAIMER_PRIMARY_BUTTON);

    primaryBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        dismiss.onCancel(disclaimerDialog);
        SsoAuthenticator.openCompleteApplication(v.getContext());
      }
    });
    // Stays hidden until a non-empty label arrives, so the button is never shown unlabelled.
    primaryBtn.setVisibility(View.GONE);

    // The label comes from the disclaimers map under the key COMPLETE_IB_APPLICATION; the button
    // change is posted through BaseTwsPlatform instead of being made inside the callback.
    Control.getInstance().addDisclaimerListener(new DisclaimersListener() {
      @Override
      public void onDisclaimers(final Map<String, String> disclaimers) {
        BaseTwsPlatform.post(new Runnable() {
          @Override
          public void run() {
            final String btnText = disclaimers.get("COMPLETE_IB_APPLICATION");
            // A missing or empty entry logs an error and hides the button, so a later update
            // without the key hides it again.
            if (StringHelper.isNotEmpty(btnText)) {
              primaryBtn.setVisibility(View.VISIBLE);
              primaryBtn.setText(btnText);
            } else {
              CommonUtils2.logErrorMessage("PendingAccountAdapter: failed to get disclaimer text for key=" + "COMPLETE_IB_APPLICATION");
              primaryBtn.setVisibility(View.GONE);
            }
          }
        });
      }
    });

    final Button secondaryBtn = (Button) disclaimerDialog.findViewById(ViewIds.DISCLAIMER_SECONDARY_BUTTON);

    secondaryBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        dismiss.onCancel(disclaimerDialog);
      }
    });

    // Removes the default window background so only the content layout's own drawing shows.
    disclaimerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    disclaimerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        if (BaseUIUtil.getDisplayMetricsForContext(disclaimerDialog.getContext()).widthPixels == disclaimerDialog.getWindow().getDecorView().getMeasuredWidth()) {
          // shrink the dialog to 90% of the screen width only while it spans the whole screen
          WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
          layoutParams.copyFrom(disclaimerDialog.getWindow().getAttributes());
          // On a 1080-pixel-wide display this gives (int) (1080 * 0.90) = 972 pixels; the other
          // attributes are copied first so only the width changes.
          layoutParams.width = (int) (BaseUIUtil.getDisplayMetrics().widthPixels * 0.90f);
          disclaimerDialog.getWindow().setAttributes(layoutParams);
        }
      }
    });

    return disclaimerDialog;
  }
}
