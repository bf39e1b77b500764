/*
 * Holds the shared logic of alert forms and delegates views and lifecycle to an AlertHost and
 * editing to the AlertController from createController. onCreate resolves the alert id, wires the
 * two buttons and seeds the controller from the intent, the stored email or the retained
 * subscription state. It leaves the content disabled until onResume binds the AlertInfo held by
 * the subscription. Saving builds an AlertInfo from the controller, validates it, may store its
 * email and hands it to subscription.applySettings; a null alertId marks a new alert. Subclasses
 * supply the views update, saveAndClose and the controller.
 */
package alerts;

import app.resources.AndroidResources;
import account.AllocationAccount;
import account.AllocationDataHolder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import alert.AlertInfo;
import alert.StatusChecks;

import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import java.util.ArrayList;
import java.util.Vector;

import app.locale.LocalizedStrings;

import atws.app.R;
import app.ids.StringIds;

import utils.CommonUtils2;


public abstract class BaseAlertActivity {

    public final AlertHost host;
    public ActivityNavigator subscription;

    /**
     * Null before onCreate, which is why onStop checks it.
     */
    public AlertController alertController;
    /**
     * Null means a new, unsaved alert; most actions branch on this.
     */
    public Long alertId;

    public Button cancelButton;
    public Button activateButton;

    /**
     * Existing alert names, used to reject a duplicate name only when creating a new alert.
     */
    public ArrayList<String> alertNames;

    public BaseAlertActivity(AlertHost host) {
        this.host = host;
    }

    public View findView(int id) {
        return host.findViewById(id);
    }

    public Activity getActivity() {
        return host.getActivity();
    }

    public final Intent getHostIntent() {
        return host.getIntent();
    }

    public abstract void updateViews();

    public abstract void saveAndClose();

    public abstract AlertController createController();

    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getHostIntent();
        alertNames = intent.getStringArrayListExtra("atws.activity.alerts.AlertNames");
        if (alertNames == null) {
            alertNames = new ArrayList<String>();
        }

        // An id of 0 means "none". For example, a missing extra gives 0, and saved state is tried
        // next; if that also gives 0, alertId becomes null.
        alertId = intent.getLongExtra("atws.act.order.orderId", 0);
        if (savedInstanceState != null && alertId == 0) {
            alertId = savedInstanceState.getLong("ALERT_ID");
        }
        if (alertId == 0) {
            alertId = null; //either we didn't get it from intent or from saveInstanceState
        }

        activateButton = (Button) findView(R.id.activate_button);
        cancelButton = (Button) findView(R.id.cancel_button);

        activateButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        alertController = createController();

        // An existing alert is marked as such. A fresh new alert is pre-filled with the stored
        // email, but only when one exists. A recreated new alert gets neither.
        if (alertId != null) { // existed alert case
            alertController.setExistingAlert();
        } else if (savedInstanceState == null) {
            String email = TwsPersistentSettings.instance.getEmail();

            if (CommonUtils2.isNotEmpty(email)) {
                // Only runs when the stored email is not empty, and then passes that email on.
                alertController.setMessageAndDestination("", email, false);
            }
        }

        subscription = host.getTheSubscription();

        AlertData data = intent.getParcelableExtra("atws.activity.alerts.AlertData");

        // The intent's AlertData is applied only on a fresh start; on recreation, or without data,
        // the controller restores from the subscription instead. A group allocation account is
        // never applied.
        if (savedInstanceState == null && data != null) {
            String accountName = intent.getStringExtra("atws.act.order.account");
            AllocationAccount account = AllocationDataHolder.findAccountByIdOrName(accountName);
            if (account != null && !AllocationAccount.isGroupAllocationAccount(account)) {
                alertController.setAccount(account);
            }

            alertController.applyAlertData(data);
        } else {
            alertController.restoreFrom(subscription);
        }

        // Content stays disabled until onResume decides whether the data is ready.
        alertController.setContentEnabled(false);

        updateActivateLabel(true);
    }

    public void onResume() {
        AlertInfo alert = subscription.getAlertInfo();
        bindAlert(alert);

        // Enabled for new alerts, and for existing ones only once the subscription has their
        // AlertInfo.
        alertController.setContentEnabled(alertId == null || subscription.getAlertInfo() != null);
    }

    public boolean hasChanges() {
        return alertController.hasChanges();
    }

    public void updateActivateLabel(boolean active) {
        updateViews();

        activateButton.setText(AndroidResources.getString(
                active ? StringIds.active_state_label : StringIds.inactive_state_label));
    }

    /**
     * Checks run in a fixed order and the first failure wins: conditions, name, email, then a
     * duplicate name for new alerts only. Returns null when the alert passes.
     */
    public final String getValidationError(AlertInfo alert) {
        String error;
        Vector conditions = alert.getConditions();
        String email = alert.getSendMessage();

        if (conditions == null || conditions.isEmpty()) {
            error = AndroidResources.getString(StringIds.conditions_required);
        } else if (CommonUtils2.isEmptyText(alert.getName())) {
            error = AndroidResources.getString(StringIds.name_required);
        } else {
            error = getSymbolError(email);
            if (error == null && alertId == null && alertNames.contains(alert.getName())) {
                error = AndroidResources.getString(StringIds.name_exists);
            }
        }
        return error;
    }

    public void saveAlert(boolean closeIfUnchanged, Boolean enabled) {
        saveAlertWithCallback(closeIfUnchanged, enabled, null);
    }

    public void showToast(String messageId) {
        subscription.showMessage(messageId);
    }

    public void showError(String messageId) {
        subscription.showError(messageId);
    }

    public void bindAlert(AlertInfo alert) {
        alertController.setAlert(alert);
        // Only an explicit TRUE activated flag shows the active label; a null alert or a null flag
        // shows inactive.
        updateActivateLabel(alert != null && Boolean.TRUE.equals(alert.getActivated()));

        alertController.refresh();

        if (alert != null) {
            updateButtons(alert);
        }
    }

    public static boolean isDeactivated(AlertInfo alert) {
        return alert != null && 
                StatusChecks.isCancelled(alert.getAlertStatus());
    }

    /**
     * True for a cancelled alert, or for a triggered one (by flag or by the "Triggered" status)
     * that is not repeatable. A triggered repeatable alert keeps its activate button.
     */
    public static boolean shouldHideActivate(AlertInfo alert) {
        return alert != null &&
                ((alert.isTriggered() || CommonUtils2.equalStrings(alert.getAlertStatus(), "Triggered")) && !alert.getRepeatable()
                        ||
                        (StatusChecks.isCancelled(alert.getAlertStatus())));
    }

    /**
     * Only hides buttons and never shows them again. The read-only state uses the subscription's
     * current alert rather than the argument.
     */
    public final void updateButtons(AlertInfo alert) {
        if (shouldHideActivate(alert)) {
            alertController.setReadOnly(subscription.getAlertInfo());
            activateButton.setVisibility(View.GONE);
        }

        if (isDeactivated(alert)) {
            cancelButton.setVisibility(View.GONE); // there is no cancel button for deactivated alerts
        }
    }

    /**
     * Does nothing for new alerts. Pending edits are saved together with the toggle; otherwise
     * only the activation state is sent.
     */
    public void onActivateClick() {
        if (alertId != null) {
            AlertInfo alert = subscription.getAlertInfo();
            boolean activating = false;
            if (alert != null) {
                // The new state is the inverse of the current active flag; unsaved edits are
                // saved together with the toggle.
                activating = !Boolean.TRUE.equals(alert.getActivated());
                if (alertController.hasChanges()) {
                    saveAlert(false, activating);
                } else {
                    subscription.applySettings(false, alert, false, activating, null);
                }
            } else {
                subscription.showError("Unable to activate/deactivate alert, data missing");
            }
        }
    }

    /**
     * Nothing is submitted while validation reports an error. When no email is stored yet, the
     * alert's message address becomes the stored email.
     */
    public void saveAlertWithCallback(boolean closeIfUnchanged, Boolean enabled, final Runnable callback) {
        AlertInfo alert = alertController.buildAlert();
        alert.setId(alertId);

        String errorMessage = getValidationError(alert);

        // Submits only when the error message is empty, and otherwise shows the error message.
        if (CommonUtils2.isNotEmpty(errorMessage)) {
            showError(errorMessage);
        } else {
            boolean emailFieldContainsValidEmail = CommonUtils2.isEmptyText(TwsPersistentSettings.instance.getEmail());
            if (emailFieldContainsValidEmail) {
                final String sendMessage = alert.getSendMessage();
                if (CommonUtils2.isNotEmpty(sendMessage)) {
                    TwsPersistentSettings.instance.setEmail(sendMessage);
                    CommonUtils2.logMessageWithFlag("Settings email updated", true);
                }
            }

            boolean isNew = alertId == null;

            subscription.applySettings(isNew, alert, closeIfUnchanged, enabled, callback);
        }
    }

    /**
     * Saves and closes when nothing changed; new alerts are enabled, while existing ones pass null
     * for the enabled argument.
     */
    public Runnable confirmRunnable = new Runnable() {
        @Override
        public void run() {
            saveAlert(true, alertId == null ? true : null);
        }
    };

    /**
     * Third action of the exit dialog; it hands off to the subclass's saveAndClose.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            saveAndClose();
        }
    };

    public Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finishActivity();
        }
    };

    public Long alertIdOrNull() {
        return alertId;
    }

    /**
     * getSymbolError uses this for an empty address and getPriceErrorRes for an invalid one;
     * subclasses may override either id.
     */
    public int getSymbolErrorRes() {
        return StringIds.missing_email;
    }

    public int getPriceErrorRes() {
        return StringIds.invalid_email;
    }

    public final String getSymbolError(String text) {
        return CommonUtils2.isEmptyText(text) ?
                AndroidResources.getString(getSymbolErrorRes()) :
                (!AlertsUtility.isValidEmail(text) ? AndroidResources.getString(getPriceErrorRes()) : null);
    }

    /**
     * Buttons are told apart by identity against the fields set in onCreate.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == activateButton) {
                onActivateClick();
            } else if (v == cancelButton) {
                onCancelClick();
            }
        }
    };

    /**
     * Only existing alerts can be cancelled; the click does nothing for a new alert.
     */
    public void onCancelClick() {
        if (alertId != null) {
            subscription.getAlertsManager().cancelAlert(alertId, true);
        }
    }

    public void onStop() {
        if (alertController != null) {
            alertController.storeState();
        }
    }

    public void finishActivity() {
        host.finish();
    }

    public void reloadAlert() {
        alertController.reload();
        bindAlert(subscription.getAlertInfo());
    }

    /**
     * Dialog 4 matches createDialog; with no changes the form closes directly.
     */
    public void onBackPressed() {
        if (hasChanges()) { // there are unsaved changes
            host.showDialog(4);
        } else {
            finishRunnable.run();
        }
    }

    public Dialog createDialog(int id) {
        switch (id) {
        case 4: // exit confirmation dialog
            return createExitDialog();
        default:
            return null; // unknown dialog id
        }
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            onBackPressed();
            return true;

        default:
            return false;
        }
    }

    public final Dialog createExitDialog() {
        return BaseUIUtil.createDialogCore(getActivity(),
                AndroidResources.getString(StringIds.unsaved_alert_message),
                StringIds.dialog_positive,
                StringIds.dialog_negative,
                StringIds.dialog_neutral,
                confirmRunnable,
                finishRunnable,
                refreshRunnable);
    }

    /**
     * Results from the condition editor. A new condition is added with its returned bind. An
     * edited one gets its bind back, because the editor builds conditions with bind "n", and then
     * replaces the entry at the returned index (-1 when absent).
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            final Bundle bundle = data.getExtras();
            if (requestCode == RequestCodes.ADD_CONDITION) {
                AlertCondition cond = (AlertCondition) bundle.getParcelable("atws.activity.alerts.Condition");
                String bind = bundle.getString("atws.activity.alerts.ConditionBind");
                alertController.addCondition(cond, bind);
            } else if (requestCode == RequestCodes.EDIT_CONDITION) {
                AlertCondition cond = (AlertCondition) bundle.getParcelable("atws.activity.alerts.Condition");
                int index = bundle.getInt("atws.activity.alerts.ConditionIndex", -1);
                String bind = bundle.getString("atws.activity.alerts.ConditionBind");
                if (cond != null) {
                    cond.getCondition().setLogicBind(bind);
                }
                alertController.updateCondition(index, cond);
            }
        }
    }

    /**
     * The controller's state is stored and handed to the subscription, which onCreate later passes
     * to restoreFrom. The id is kept so recreation finds the same alert.
     */
    public void saveInstanceState(Bundle outState) {
        alertController.storeState();
        subscription.retainController(alertController);
        if (alertId != null) {
            outState.putLong("ALERT_ID", alertId);
        }
    }
}
