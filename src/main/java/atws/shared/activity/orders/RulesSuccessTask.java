/*
 * Runnable that, when run by the background worker, posts a RulesApplyTask to the UI thread
 * through the logic's host. It carries the handler and the response between the two threads.
 */
package atws.shared.activity.orders;

import orders.OrderRulesResponse;

public class RulesSuccessTask implements Runnable {
    public final OrderRulesResponse response;

    public final RulesRequestHandler handler;

    public RulesSuccessTask(final RulesRequestHandler handler, final OrderRulesResponse response) {
        this.handler = handler;
        this.response = response;
    }

    @Override
    public void run() {
        handler.logic.host.runOnUi(new RulesApplyTask(this));
    }
}
