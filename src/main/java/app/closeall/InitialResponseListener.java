package app.closeall;

import app.order.OrderCostReport;

/**
 * Told of the first reply to a close-all request, before the user confirms it.
 */
public interface InitialResponseListener {
    void processInitialResponse(OrderCostReport report);
}
