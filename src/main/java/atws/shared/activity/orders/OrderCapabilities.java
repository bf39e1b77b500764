package atws.shared.activity.orders;

/**
 * Order features the entry screen can check before showing related fields.
 */
public interface OrderCapabilities {
    /**
     * @return true if 'Manual Order Time' order param is supported
     */
    boolean isManualOrderTimeSupported();

    boolean isNewOrder();
}
