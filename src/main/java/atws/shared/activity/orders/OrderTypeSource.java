package atws.shared.activity.orders;

/**
 * Gives the order type limits of an order entry: whether the type is restricted and which types
 * stay selectable.
 */
public interface OrderTypeSource extends OrderCapabilities {
    boolean isRestrictedOrderType();

    void applyOrderTypeFilter(Object value, boolean clearOptions);
}
