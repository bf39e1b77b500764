/*
 * Callback invoked to refresh the contact's orders; it takes no arguments.
 */
package atws.shared.activity.orders;

public interface ContactOrdersListener {
    void updateContactOrders();
}
