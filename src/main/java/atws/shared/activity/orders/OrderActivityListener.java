/*
 * Declares the callbacks an order screen receives: preview data, the id of a submitted order,
 * order rules tagged with a caller char, and building an order request. The ibalgo hooks do
 * nothing by default.
 */
package atws.shared.activity.orders;

import control.Record;

import messages.InvalidDataException;

import orders.OrderRequest2;
import orders.OrderRulesResponse;

import feedback.state.OrderPreview;

public interface OrderActivityListener extends OrderFragmentCallbacks {

    void onOrderPreviewData(OrderPreview.OrderPreviewResponse response);

    void onOrderSubmitted(Long orderId);

    void processOrderRules(OrderRulesResponse response, char callerTag);

    OrderRequest2 createOrderRequest(boolean sampleMode) throws InvalidDataException;

    default void processIbalgoParameters() {
    }

    default void processIbalgoConfig() {
    }

    /**
     * Returns null unless an implementation overrides it.
     */
    default Record getRecordOrSnapshot() {
        return null;
    }
}
