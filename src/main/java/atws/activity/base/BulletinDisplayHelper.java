/*
 * Static helpers that show a notification message on an activity. showPendingTasks sends a
 * CqeMessage keyed "pending_portal_tasks" to a bottom sheet, ignores other CqeMessages, and passes
 * any other message to showMessage. showMessage picks the account-approved dialog for the
 * ACCOUNT_APPROVED display rule and a snackbar otherwise. The snackbar's layout, duration and
 * buttons come from the message's actions and help link, and taps open URLs through the client
 * controller or show an actions sheet. Relogin detection parses each action URL into a mobile
 * tool.
 */
package atws.activity.base;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import atws.activity.openaccount.AccountApprovedDialog;
import atws.app.R;
import atws.impact.dialogs.cqe.ImpactCqePendingTasksBottomSheetFragment;
import atws.shared.cqe.BaseCqePendingTasksBottomSheetFragment;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.AlertDialogFragment;
import atws.shared.ui.component.ActionSnackbar;
import atws.shared.ui.component.ActionsBottomSheetFragment;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.MobileTool;
import atws.shared.util.TwsLinkUtil;

import control.AllowedFeatures;

import app.remote.CqeManager;
import app.remote.CqeMessage;

import app.requests.Notification2;

import app.platform.ClientController;

import utils.StringUtils;

import utils.CommonUtils2;

import java.util.List;

public class BulletinDisplayHelper {

    /**
     * True when at least one action's URL maps to the relogin tool.
     */
    public static boolean anyReloginTask(List<Notification2.NotificationAction> actions) {
        return CommonUtils2.isNotEmpty(BaseUIUtil.filterListWithPredicate(actions, task -> isReloginTask(task)));
    }

    public static boolean isReloginTask(Notification2.NotificationAction task) {
        // Stays null when parsing throws, and null never equals RELOGIN_LIVE, so an unparseable
        // URL counts as not a relogin task.
        MobileTool tool = null;
        try {
            tool = TwsLinkUtil.getToolFromUri(Uri.parse(task.getUrl()));
        } catch (Exception e) {
            CommonUtils2.logException(e);
        }
        return StringUtils.objectsEqual(tool, MobileTool.RELOGIN_LIVE);
    }

    public static void openActionUrl(Notification2 msg, View view) {
        ClientController.getInstance().openUrl(msg.getBodyUrl(), true);
    }

    public static void openLinkUrl(Notification2.NotificationAction task, View view) {
        ClientController.getInstance().openUrl(task.getUrl(), true);
    }

    public static void showActionsSheet(BaseActivity activity, Notification2 msg, View anchorView) {
        ActionsBottomSheetFragment.Companion.show(activity, msg);
    }

    public static void showAccountApprovedDialog(final BaseActivity activity, Notification2 msg) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // The match ignores case, so "account_approved" also selects the dialog.
        if ("ACCOUNT_APPROVED".equalsIgnoreCase(msg.getDisplayRule())) {
            List<Notification2.NotificationAction> actions = msg.getActions();
            // Null or empty actions give a count of 0, which makes the captions and URL below
            // null.
            int actionsCount = CommonUtils2.isEmptyCollection(actions) ? 0 : actions.size();

            // Example: with two actions, the first and second captions are passed as the two
            // captions; with one action, only the first is set and the second is null.
            Bundle bundle = AlertDialogFragment.createFragmentBundle(0, null, msg.getKey(),
                    actionsCount > 0 ? actions.get(0).getCaption() : null,
                    actionsCount > 1 ? actions.get(1).getCaption() : null);
            // Only the first action's URL is stored for the dialog.
            bundle.putString(AccountApprovedDialog.Companion.getURL(), actionsCount > 0 ? actions.get(0).getUrl() : null);
            AccountApprovedDialog pd = new AccountApprovedDialog();
            pd.setArguments(bundle);
            pd.show(fm, null);
        } else {
            // Reached only through direct calls with another display rule, because showMessage
            // already checks the rule.
            CommonUtils2.logErrorMessage("Not impact build or ACCOUNT_APPROVED_DISPLAY_RULE missing. Showing old style toast.");
            showSnackbar(activity, msg);
        }
    }

    public static void showSnackbar(final BaseActivity activity, Notification2 msg) {
        boolean hasHelpLink = StringUtils.isNotEmpty(msg.helpLink());
        // A single action is shown as a footer button; otherwise actions go to a bottom sheet.
        boolean singleAction = msg.getActions().size() == 0 || msg.getActions().size() == 1 && !hasHelpLink;
        // Example: with no help link, a first caption "Open" splits into one word and gives true,
        // while "View details" splits into two and gives false. Any help link makes it false.
        boolean moreButton = (msg.getActions().size() == 0 || msg.getActions().get(0).getCaption().split(" ").length == 1) && !hasHelpLink;
        // -2: indefinite duration
        int duration = anyReloginTask(msg.getActions()) ? -2 : ActionSnackbar.defaultDuration;
        ActionSnackbar snackbar = ActionSnackbar.make(activity.snackBarView(), duration, singleAction, moreButton);

        Spanned textHtml = Html.fromHtml(msg.getKey());
        SpannableString textNoSize = new SpannableString(textHtml);
        textNoSize.setSpan(new RelativeSizeSpan(0.9f), textHtml.length(), textNoSize.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        snackbar.setMessage(textNoSize);

        if (StringUtils.isNotEmpty(msg.getBodyUrl())) {
            // The message text becomes tappable only when there is a body URL.
            snackbar.getView().findViewById(R.id.snackbar_text).setOnClickListener(v -> openActionUrl(msg, v));
        }

        if (hasHelpLink) {
            snackbar.setHelpLink(true, msg.helpLink());
        }

        // With no actions, singleAction is true but no button is attached. Several actions, or one
        // action together with a help link, install the icon that opens the actions sheet.
        if (msg.getActions().size() > 0 && singleAction) {
            Notification2.NotificationAction task = msg.getActions().get(0);
            snackbar.setAction(task.getCaption(), v -> openLinkUrl(task, v));
        } else if (!singleAction) {
            snackbar.setIconAction(v -> showActionsSheet(activity, msg, v));
        }

        snackbar.show();
    }

    public static void showMessage(BaseActivity activity, Notification2 msg) {
        if ("ACCOUNT_APPROVED".equalsIgnoreCase(msg.getDisplayRule())) {
            showAccountApprovedDialog(activity, msg);
        } else {
            showSnackbar(activity, msg);
        }
    }

    public static void showPendingTasks(BaseActivity activity , Notification2 msg) {
        final FragmentManager fm = activity.getSupportFragmentManager();
        if (msg instanceof CqeMessage) {
            CqeMessage task = (CqeMessage) msg;
            // Any other CqeMessage key is dropped without showing anything.
            if (StringUtils.equalStrings("pending_portal_tasks", task.getKey())) {
                Bundle bundle = new Bundle();
                bundle.putString("cqe.url", task.getUrl());
                bundle.putString("cqe.message", task.getTitle());
                bundle.putString("cqe.linkcaption", task.linkCaption());
                // Impact builds use their own sheet subclass.
                BaseCqePendingTasksBottomSheetFragment sheetFragment = AllowedFeatures.isImpact() ? new ImpactCqePendingTasksBottomSheetFragment() : new CqePendingTasksBottomSheetFragment();
                sheetFragment.setArguments(bundle);
                sheetFragment.show(fm, null);
                // After the sheet is shown, the pending message is cleared and the show time is
                // stored, if user storage exists.
                CqeManager.getInstance().clearPendingMessage();
                AppSettings settings = UserPersistentStorage.getInstance();
                if (settings != null) {
                    settings.setLastShownToastPendingTasks(System.currentTimeMillis());
                }
            }
        } else {
            showMessage(activity, msg);
        }
    }
}
