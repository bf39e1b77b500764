/*
 * Callback with one method that asks the receiver to switch to overnight trading.
 */
package atws.shared.activity.orders;

public interface OvernightTradingListener {
    void switchToOvernightTrading();
}
