/*
 * Progress state that the subscription creates as its preset chooser when the decision maker is
 * enabled; running it hands an OrderRulesFetchRunnable to DecisionMakerManager.
 */
package atws.shared.activity.orders;

import atws.shared.activity.base.StateDialogSubscription;

import orders.DecisionMakerManager;

public class OrderRulesFetchTask extends StateDialogSubscription.DefaultProgressState {
    public final OrderEntrySubscription subscription;

    public OrderRulesFetchTask(final OrderEntrySubscription subscription, OrderSubscriptionLogic host) {
        // host.super() makes the given host the enclosing instance of this inner-class state.
        host.super();
        this.subscription = subscription;
    }

    @Override
    public void onRun() {
        DecisionMakerManager.INSTANCE.request(new OrderRulesFetchRunnable(this));
    }
}
