/*
 * Declares an interface with no methods, so implementing it adds no obligations.
 */
package atws.shared.activity.orders;

public interface TimeInForceListener {
}
