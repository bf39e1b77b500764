/*
 * Holds alert records from a message; readRecords appends every record AlertSummaryField.matching
 * finds to the inherited order list.
 */
package alert;

import app.message.MessageProxy;
import orders.OrdersResult;

public class AlertBatch extends OrdersResult {
    public AlertBatch(MessageProxy message) {
        super(message);
    }

    public void readRecords(MessageProxy message) {
        getOrders().addAll(AlertSummaryField.matching(message));
    }
}
