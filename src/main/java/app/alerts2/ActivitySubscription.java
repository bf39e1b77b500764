/*
 * Adapts an alert-form screen's subscription to ColumnBase by forwarding calls to the form
 * controller that the base class builds during construction, held here cast to
 * BaseAlertFormActivity. Lifecycle hooks map onto that controller: onSubscribe subscribes the
 * form, onUnsubscribe unsubscribes it, and onDiscard resets it. Messages and errors go to two
 * dialog states that the subscription owns. A second controller, handed over through
 * retainController, is kept apart so that a recreated activity can pick it up.
 */
package app.alerts2;

import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;

import java.util.List;

import alert.AlertInfo;
import alerts.AlertController;
import alerts.BaseAlertFormActivity;
import alerts.ColumnBase;

public abstract class ActivitySubscription<T extends BaseActivity> extends SubscriptionHost<T> implements ColumnBase {

    /**
     * The same object as the base class's model, cast once in the constructor so the forwarding
     * methods can reach the form-specific calls.
     */
    public BaseAlertFormActivity controller;
    /**
     * Set only through retainController, so getRetainedController returns null until then.
     */
    public AlertController retainedController;
    public final StateDialogSubscription<T>.TextDialogState textState = new TextDialogState();
    public final StateDialogSubscription<T>.ErrorDialogState errorState = new ErrorDialogState(true);

    public ActivitySubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        // Passes true as the second flag, as the one-argument SubscriptionHost constructor also
        // does.
        this(subscriptionKey, true);
    }

    public ActivitySubscription(BaseSubscription.SubscriptionKey subscriptionKey, boolean reqXyz) {
        super(subscriptionKey, reqXyz);
        // The super constructor has already called createController, so getModel is set by now. A
        // subclass whose createController returns anything other than a BaseAlertFormActivity
        // fails here with ClassCastException. textState and errorState are initialized only after
        // super returns, so createController must not use them.
        controller = (BaseAlertFormActivity) getModel();
    }

    @Override
    public boolean isLoggedIn2() {
        // Fixed at false for every subscription of this kind, whatever the session holds.
        return false;
    }

    @Override
    public void onDiscard() {
        controller.reset();
    }

    @Override
    public AlertInfo getAlertInfo() {
        return controller.getAlertInfo();
    }

    @Override
    public boolean[] getEnabledFlags() {
        return controller.getEnabledFlags();
    }

    public void applyFilter(String query) {
        controller.applyFilter(query);
    }

    @Override
    public AlertInfo getDefaultAlert() {
        return controller.createDefaultAlert();
    }

    @Override
    public void onSubscribe() {
        controller.subscribeForm();
    }

    @Override
    public void setFormListener(AlertController listener) {
        controller.bindListener(listener);
    }

    @Override
    public void onUnsubscribe() {
        controller.unsubscribeForm();
    }

    public void selectContract(Long conid) {
        controller.selectContract(conid);
    }

    @Override
    public List<Integer> getSectionIds() {
        return controller.getSectionIdList();
    }

    public void showMessage(String message) {
        textState.showMessage(message);
    }

    public void showError(String message) {
        errorState.showMessage(message);
    }

    /**
     * Keeps the form controller of an activity that is being recreated, for the new one to restore
     * from.
     */
    public void retainController(AlertController controller) {
        retainedController = controller;
    }

    public AlertController getRetainedController() {
        return retainedController;
    }

    public void applySettings(boolean reset, AlertInfo alert, boolean logOnSubmit, Boolean enabledOnSubmit, Runnable callback) {
        controller.applySettings(reset, alert, logOnSubmit, enabledOnSubmit, callback);
    }
}
