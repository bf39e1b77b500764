/*
 * Subscription for the alert edit screen. It supplies a ConditionAlertActivity as the controller
 * that the base classes build and forward to, and it stores a completion callback.
 */
package app.alerts2;

import atws.activity.alerts.AlertEditActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;

import alerts.ActivityNavigator;
import alerts.AlertsController;
import alerts.ConditionAlertActivity;

public class AlertEditSubscription extends ActivitySubscription<AlertEditActivity> implements ActivityNavigator {

    public Runnable completionCallback;

    public AlertEditSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    @Override
    public AlertsController createController(StateDialogSubscription<?> subscriptionHost) {
        // Called from the SubscriptionHost constructor, before completionCallback or any field of
        // this class is initialized.
        return new ConditionAlertActivity(subscriptionHost);
    }

    public Runnable getCompletionCallback() {
        return completionCallback;
    }

    public void setCompletionCallback(Runnable completionCallback) {
        this.completionCallback = completionCallback;
    }
}
