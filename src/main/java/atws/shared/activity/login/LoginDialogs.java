/*
 * Builds the dialogs used when activating express login, plus a progress dialog. The connection
 * and login dialogs share configureDialog. It offers account management through SSO only when the
 * session has a user name, and otherwise offers a single OK button. The logout dialog's positive
 * button asks the session controller to log out and passes it the given runnable. Each message has
 * "${mobileTws}" substituted through LocalizedStrings.
 */
package atws.shared.activity.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.TypedValue;

import atws.shared.ui.FinishSafeProgressDialog;
import atws.shared.util.BaseUIUtil;

import app.dialog.BaseDialog;
import dialog.BaseProgressDialog;
import app.dialog.MessageDialog;

import app.locale.LocalizedStrings;

import app.navigation.AppPlatformHolder;

import app.ids.AttrIds;
import app.ids.StringIds;

import app.resources.AndroidResources;

import app.alerts.SsoAuthenticator;

import ssoserver.SsoAction;

import utils.StringUtils;

public class LoginDialogs {
    /**
     * With a user name, the positive button opens SSO and the negative one cancels. Without one,
     * there is only OK. In both cases the cancel action is cleared. It returns the same instance
     * so callers can chain.
     */
    public static MessageDialog configureDialog(Activity context, MessageDialog alertDialog) {
        if (StringUtils.isNotEmpty(AppPlatformHolder.getSessionController().getUsername())) {
            alertDialog.setPositiveButton(LocalizedStrings.translate(LocalizedStrings.launchAccountManagement), () -> openSsoLogin(context));
            alertDialog.setNegativeButton(AndroidResources.getString(StringIds.cancel), null);
        } else {
            alertDialog.setPositiveButton(AndroidResources.getString(StringIds.ok), null);
        }
        alertDialog.setCancelAction(null);
        return alertDialog;
    }

    public static MessageDialog createLoginDialog(Activity activity) {
        MessageDialog alertDialog = new MessageDialog(activity, 47, false, false, null);
        alertDialog.setMessage(LocalizedStrings.substituteKeys(LocalizedStrings.translate(LocalizedStrings.expressLoginBodyNotActiveAd), "${mobileTws}"));
        return configureDialog(activity, alertDialog);
    }

    public static MessageDialog createConnectionDialog(Activity activity) {
        MessageDialog alertDialog = new MessageDialog(activity, 42, false, false, LocalizedStrings.translate(LocalizedStrings.expressLoginTitleNotActive));
        alertDialog.setMessage(LocalizedStrings.substituteKeys(LocalizedStrings.translate(LocalizedStrings.expressLoginBodyNotActive), "${mobileTws}"));
        return configureDialog(activity, alertDialog);
    }

    public static MessageDialog createLogoutDialog(Activity context, final Runnable logout) {
        // A BaseDialog is built here but used through the MessageDialog type.
        MessageDialog alertDialog = new BaseDialog(context, 41, false, false, LocalizedStrings.translate(LocalizedStrings.expressLoginTitleActive));
        alertDialog.setMessage(LocalizedStrings.substituteKeys(LocalizedStrings.translate(LocalizedStrings.expressLoginBodyActive), "${mobileTws}"));
        alertDialog.setPositiveButton(LocalizedStrings.translate(LocalizedStrings.activate), new Runnable() {
            @Override
            public void run() {
                // The runnable is handed to the session controller's logout and is not run here.
                AppPlatformHolder.getSessionController().logout(logout);
            }
        });
        alertDialog.setNegativeButton(LocalizedStrings.translate(LocalizedStrings.noThanks), null);
        alertDialog.setCancelAction(null);
        return alertDialog;
    }

    /**
     * The progress dialog is tied to the start intent of the session controller's app starter.
     */
    public static BaseProgressDialog createAccountDialog(Activity activity) {
        return BaseUIUtil.createProgressDialog(activity, 46, AppPlatformHolder.getSessionController().getAppStarter().getStartIntent());
    }

    /**
     * The dialog style is resolved from a theme attribute. Style 1 is Android's horizontal bar,
     * fixed at 50, so it shows a half-full bar rather than real progress.
     */
    public static ProgressDialog createProgressDialog(Activity activity) {
        TypedValue typed_value = new TypedValue();
        activity.getTheme().resolveAttribute(AttrIds.progress_dialog_style, typed_value, true);
        ProgressDialog pd = new FinishSafeProgressDialog(activity, typed_value.resourceId);
        pd.setMessage(LocalizedStrings.translate(LocalizedStrings.activatingExpressLogin));
        pd.setProgressStyle(1);
        pd.setProgress(50);
        return pd;
    }

    /**
     * Launches SSO with the mobile read-only action.
     */
    public static void openSsoLogin(Activity context) {
        SsoAuthenticator.launchSsoDefault(context, SsoAction.taMobileReadonly);
    }
}
