/*
 * Callback that receives a new order size as a double value.
 */
package atws.shared.activity.orders;

public interface OrderSizeSetter {

    void setOrderSize(double orderSize);
}
