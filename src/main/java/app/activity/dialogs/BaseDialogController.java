/*
 * Adapts an activity subscription into a dialog controller by forwarding alert, option-state,
 * subscribe, reply and dialog calls to an AlertSubscription presenter taken from the model. The
 * presenter is read once, when the object is built, so every forwarding method acts on that same
 * object. createController separately builds a fresh AlertSubscription around a given state dialog
 * subscription.
 */
package app.activity.dialogs;

import android.app.Dialog;

import alert.AlertInfo;
import alerts.TifItem;
import app.alert.AlertSubscription;
import app.alert.Subscription;
import app.alerts2.ActivitySubscription;
import app.orders.Contract;

import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;

public class BaseDialogController extends ActivitySubscription<BaseActivity> implements Subscription {
    /**
     * This field initializer runs after super(subscriptionKey) returns. The cast is unchecked, so
     * construction throws ClassCastException if the model is not an AlertSubscription.
     */
    public final AlertSubscription presenter = ((AlertSubscription) getModel());

    @Override
    public boolean isLoggedIn2() {
        // This controller always reports not logged in, whatever the session.
        return false;
    }

    public BaseDialogController(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    @Override
    public AlertInfo getAlert() {
        return this.presenter.getAlert();
    }

    @Override
    public AlertInfo getCurrentAlert() {
        return this.presenter.getAlertInfo();
    }

    @Override
    public void applyReply(Contract contract) {
        this.presenter.applyReply(contract);
    }

    @Override
    public void refreshAlertView() {
        this.presenter.refreshAlertView();
    }

    @Override
    public void setOptionState(int i, Boolean bool) {
        this.presenter.setOptionState(i, bool);
    }

    @Override
    public void onSubscribe() {
        this.presenter.handleSubscribe();
    }

    @Override
    public Boolean getOptionState(int i) {
        return this.presenter.getOptionState(i);
    }

    @Override
    public void onUnsubscribe() {
        this.presenter.handleUnsubscribe();
    }

    @Override
    public void reloadData() {
        // The state is read before the reload and handed back to the presenter after it, so the
        // presenter keeps the state it had going into the reload.
        StateDialogSubscription<BaseActivity>.State currentState = getCurrentState();
        super.reloadData();
        this.presenter.setCurrentState(currentState);
    }

    @Override
    public TifItem createController(StateDialogSubscription<?> stateDialogSubscription) {
        return new AlertSubscription(stateDialogSubscription);
    }

    @Override
    public void confirmAlert(boolean z, Runnable runnable) {
        this.presenter.confirmAlert(z, runnable);
    }

    @Override
    public Dialog createDialog() {
        return this.presenter.createDialog();
    }
}
