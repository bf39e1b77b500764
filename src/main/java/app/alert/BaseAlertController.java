/*
 * Drives an alert-editing screen. The host supplies the activity and views, the Subscription holds
 * the stored and edited alerts, and the ConditionsPanel moves condition and contract state between
 * the screen and an AlertInfo. The host forwards its lifecycle, key and activity-result events
 * here. onShow loads the alert and the saved panel state, onPause and onSaveState persist them,
 * and Back routes through showAlert. showAlert compares the edited alert with the stored one. On a
 * change it either asks the subscription to confirm or shows dialog 108, which onCreateAlertDialog
 * builds and dismissDialog discards.
 */
package app.alert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import atws.shared.persistent.FeatureIntro;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ContractIntents;
import atws.shared.util.RequestCodes;

import control.Control;

import app.contract3.SecType;

import app.ids.StringIds;
import app.ids.ViewIds;

import app.orders.Contract;

import app.resources.AndroidResources;

import common.BaseUtils;

import alert.AlertInfo;

import alerts.AlertsUtility;

import utils.CommonUtils2;

public abstract class BaseAlertController {
    /**
     * Every read and write of alert conditions goes through this panel; it is created before the
     * view lookups below and only needs the host.
     */
    public final ConditionsPanel presenter;

    public final View contentView;
    public final Subscription subscriptionSource;
    public final AlertHost host;

    /**
     * Records the latest exit request; showAlert and onKeyDown overwrite both, and pendingAction
     * is what confirmAlert later runs.
     */
    public boolean pendingExit;
    public Runnable pendingAction;
    public final InputMethodManager inputMethodManager;
    public final ScrollView scrollView;

    /**
     * removeDialog drops the activity's cached dialog, so the next showDialog(108) calls
     * onCreateAlertDialog again and picks up the current paper-account wording.
     */
    public static void dismissDialog(Activity activity) {
        activity.removeDialog(108);
    }

    public BaseAlertController(AlertHost host, Subscription subscription) {
        this.host = host;
        this.subscriptionSource = subscription;
        presenter = new ConditionsPanel(host);
        contentView = host.findViewById(ViewIds.content);
        inputMethodManager = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        scrollView = (ScrollView) host.findViewById(ViewIds.scroll_view);
        // Any finger-down on the scroll area hides the soft keyboard, so tapping outside a text
        // field closes it.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        inputMethodManager.hideSoftInputFromWindow(scrollView.getApplicationWindowToken(), 0);
                        break;
                }
                // Returning false leaves the event unconsumed, so the scroll view still scrolls
                // after the keyboard is hidden.
                return false;
            }
        });
    }

    public void openSelector() {
        Activity act = getHostActivity();
        // The picker receives a one-element array holding the BAG code; its result comes back
        // through onActivityResult under SELECT_CONTRACT.
        Intent intent = ContractIntents.createSelectContractIntent(act, true, new String[]{SecType.BAG.getCode()}, null);
        act.startActivityForResult(intent, RequestCodes.SELECT_CONTRACT);
    }

    public void showCurrentAlert() {
        AlertInfo alert = subscriptionSource.getCurrentAlert();
        presenter.refreshOrder(alert);
    }

    public final void handleReply(Contract contract) {
        // Only a futures contract triggers refreshAlertView; any other type leaves the view as
        // applyReply left it.
        SecType t = SecType.fromCode(contract.getSecTypeCode());
        if (SecType.FUTURES.equals(t)) {
            subscriptionSource.refreshAlertView();
        }
    }

    public final Activity getHostActivity() {
        return host.getActivity();
    }

    public abstract void onDismissed();

    /**
     * Returns true when no condition is checked, or on a paper account when the alert has no
     * condition of a kind. Otherwise a non-empty send-message address must pass isValidEmail, and
     * an empty one falls back to hasNotifyType. For example, a live account with a checked
     * condition and an invalid address yields false, so showAlert opens dialog 108 instead of
     * confirming.
     */
    public final boolean isConfirmRequired(AlertInfo alert) {
        if (!presenter.anyChecked()) {
            return true;
        }

        final String emailAddress = alert.getSendMessage();
        final boolean isPaperTradingAccount = Control.getInstance().getAllowedFeatures().isPaperAccount();
        final boolean isConditionLessAlert = !alert.hasConditionOfKind();
        final boolean isConfirmIsRequired = isPaperTradingAccount && isConditionLessAlert;

        if (isConfirmIsRequired) {
            return true;
        }

        return BaseUtils.isNotEmpty(emailAddress) ? AlertsUtility.isValidEmail(emailAddress) : alert.hasNotifyType();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on an OK picker result with data. The contract is parsed only when extras
        // exist, so an empty result changes nothing.
        if ((requestCode == RequestCodes.SELECT_CONTRACT) && (resultCode == Activity.RESULT_OK) && data != null) {
            Contract contract = null;
            Bundle extras = data.getExtras();
            if (extras != null) {
                contract = Contract.fromIntent(data);
            }
            if (contract != null) {
                // The reply is applied to the subscription before the panel rechecks contracts and
                // before the futures refresh, so both see the new contract.
                subscriptionSource.applyReply(contract);

                presenter.checkContracts();

                handleReply(contract);
            }
        }
    }

    /**
     * Returns true when the caller may go on at once: there is no alert yet, or the edited alert
     * matches the stored one. Returns false when a confirmation or the incomplete-alert dialog
     * takes over. When isExit is set, onDismissed runs only in the immediate cases or through the
     * confirmation action.
     */
    public boolean showAlert(boolean isExit, Runnable r) {
        boolean doExit = true;
        pendingExit = isExit;
        pendingAction = r;
        AlertInfo alert = subscriptionSource.getCurrentAlert();
        if (alert == null) {
            if (isExit) {
                onDismissed();
            }
            return doExit;
        }
        // Writes the panel's current values into the alert first, so the comparison below sees the
        // user's edits.
        presenter.fillOrder(alert, false);
        AlertInfo alertInfo = subscriptionSource.getAlert();
        if (!AlertsUtility.isSameAlert(alertInfo, alert)) {
            doExit = false;
            if (isConfirmRequired(alert)) {
                // Without a caller-supplied action, confirming defaults to closing the screen
                // through onDismissed.
                if (pendingAction == null) {
                    pendingAction = new Runnable() {
                        @Override
                        public void run() {
                            onDismissed();
                        }
                    };
                }
                subscriptionSource.confirmAlert(false, pendingAction);
            } else {
                // Dialog 108 is created by onCreateAlertDialog below; the screen stays open.
                host.getActivity().showDialog(108);
            }
        } else if (isExit) {
            onDismissed();
        }
        return doExit;
    }

    public Dialog onCreateAlertDialog(int i, final Activity act) {
        // Id 72 comes from the subscription and id 108 is built here; any other id yields null.
        switch (i) {
            case 72:
                return subscriptionSource.createDialog();
            case 108:
                // The message depends on whether the account is a paper account. The button only
                // removes the dialog, leaving the edited alert as it was.
                return BaseUIUtil.createDialog(act,
                        AndroidResources.getString(
                                Control.getInstance().getAllowedFeatures().isPaperAccount() ? StringIds.alert_incomplete_paper :
                                        StringIds.alert_incomplete),

                        new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog(act);
                            }
                        }
                );
            default:
                return null;
        }
    }

    public void onResume() {
        presenter.hideAll();
    }

    /**
     * Consumes only Back, which always returns true and routes through showAlert as an exit with
     * no caller action, so an unchanged alert closes immediately.
     */
    public boolean onKeyDown(int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        pendingExit = true;
        pendingAction = null;
        showAlert(true, null);
        return true;
    }

    public void onPause() {
        presenter.saveContracts();
    }

    /**
     * Hides the open section dialogs, so none outlives the host.
     */
    public void onDestroy() {
        presenter.hideAll();
    }

    public void onShow() {
        contentView.requestFocus();
        // Opening the alert screen counts as having seen this feature's intro.
        if (!FeatureIntro.MTA.isShown()) {
            FeatureIntro.MTA.markShown();
        }
        // The alert is pushed to the panel first, and the saved panel state is loaded over it
        // afterwards.
        setAlert(subscriptionSource.getCurrentAlert());
        presenter.loadState(subscriptionSource);
    }

    public void onSaveState(Bundle outState) {
        // Panel state is saved before fillOrder(alert, true), and the alert is filled only once it
        // has loaded; otherwise only a warning is logged.
        presenter.saveState(subscriptionSource);
        AlertInfo alert = subscriptionSource.getCurrentAlert();
        if (alert != null) {
            presenter.fillOrder(alert, true);
        } else {
            CommonUtils2.logWarning("onSaveInstanceStateGuarded MTA alert not yet loaded");
        }
    }

    public void setAlert(AlertInfo alert) {
        presenter.refreshOrder(alert);
    }

}
