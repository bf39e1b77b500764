/*
 * Builds the app's dialogs by numeric id and keeps two static slots, the current activity and an
 * activity class, that callers set and read. createDialog returns a new dialog for each known id
 * and null for any other, so a caller must handle null. The link dialog (id 76) ties back to
 * onDialogDismissed, which removes that managed dialog once it closes.
 */
package app.navigation;

import account.AllocationDataHolder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.login.LoginDialogs;
import atws.shared.log.Uploader;
import atws.shared.util.BaseUIUtil;
import app.ids.StringIds;
import app.resources.AndroidResources;
import atws.app.R;
import app.alerts.SsoAuthenticator;
import alerts.AlertsUtility;
import utils.FlaggedValue;

public class DialogFactory {

    /**
     * Static, so one value is shared by every caller; setCurrentActivity replaces it and nothing
     * here clears it.
     */
    public static Activity currentActivity;
    
    public static Class<Activity> activityClass;

    /**
     * False for any activity that does not implement ConfigMenuHost; otherwise the host decides.
     */
    public static boolean hasConfigItems(Activity activity) {
        if(!(activity instanceof ConfigMenuHost)) {
            return false;
        }
        return ((ConfigMenuHost) activity).configItemsPresent();
    }

    /**
     * Ignores the dialog argument and always removes id 76, so the next request for 76 builds a
     * fresh dialog with the current link message instead of reusing the old one.
     */
    public static void onDialogDismissed(Activity activity, DialogInterface dialog) {
        activity.removeDialog(76);
    }



    public static Class<Activity> getActivityClass() {
        return activityClass;
    }

    public static void setActivityClass(Class<Activity> activityClass) {
        DialogFactory.activityClass = activityClass;
    }
    
    public static Activity getCurrentActivity() {
        return currentActivity;
    }
    
    public static void setCurrentActivity(Activity na) {
        currentActivity = na;
    }
    
    /**
     * Unlike the rest of the class this is an instance method; args may be null except for id 26,
     * which reads the account from it.
     */
    public Dialog createDialog(int id, Bundle args, final Activity activity) {
        final Dialog dialog;
        switch (id) {
            case 45:
                dialog = atws.shared.activity.login.LoginDialogs.createAccountDialog(activity);
                break;
            case 46:
                dialog = LoginDialogs.createProgressDialog(activity);
                break;
            case 60:
                dialog = quotes.QuotesDialogs.createQuotesDialog(activity);
                break;
            case 48:
                dialog = SsoAuthenticator.createSsoDialog(activity);
                break;
            case 206:
                dialog = SsoAuthenticator.createErrorDialog(activity);
                break;
            case 9:
                dialog = Uploader.createUploadDialog(activity);
                break;
            case 10:
                dialog = Uploader.createProgressDialog(activity);
                break;
            case 76:
                // The message is read when the dialog is built, so it shows the link dialog's
                // value at that moment.
                final FlaggedValue flaggedValue = StateDialogSubscription.getLinkDialog();
                dialog = BaseUIUtil.createAlertBuilder(activity).setTitle(StringIds.messageTitle).setMessage(flaggedValue.getName())
                        .setPositiveButton(StringIds.okButton, null)
                        .setOnDismissListener(dialog1 -> onDialogDismissed(activity, dialog1))
                        .create();
                break;
            case 26:
                dialog = AlertsUtility.createAlertEmailDialog(activity,
                        AllocationDataHolder.findAccountByIdOrName(args.getString("atws.act.order.account")));
                break;
            case 3:
                // the navigation menu's log out: once confirmed, the session ends and the login screen opens
                dialog = BaseUIUtil.createDialogWithDefaults(activity, AndroidResources.getString(R.string.LOG_OUT) + "?", R.string.YES, R.string.NO,
                        () -> AppPlatformHolder.getSessionController().sessionNavigator().exitToLogin(), null);
                break;
            default:
                dialog = null;
        }

        return dialog;
    }

}
