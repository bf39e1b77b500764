/*
 * Runnable that OrderRulesFetchTask hands to DecisionMakerManager; when run, it clears the
 * chooser's progress state on the host, then loads the order rules.
 */
package atws.shared.activity.orders;

public class OrderRulesFetchRunnable implements Runnable {

    public final OrderRulesFetchTask task;

    public OrderRulesFetchRunnable(OrderRulesFetchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.subscription.host.clearStateAndNotify(task.subscription.presetChooser);
        task.subscription.loadOrderRules();
    }
}
