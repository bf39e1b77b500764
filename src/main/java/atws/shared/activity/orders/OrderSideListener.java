/*
 * Reports an order's side char and takes order-type updates with an ignore-rules flag.
 */
package atws.shared.activity.orders;

import orders.OrderType;

public interface OrderSideListener {
    char side();

    void onOrderUpdated(OrderType type, boolean ignoreRules);
}
