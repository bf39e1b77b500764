/*
 * Read-only view of one order for summary display, plus a status setter; extra info is null unless
 * an implementation overrides it.
 */
package atws.shared.activity.orders;

public interface OrderSummary {

    String getSymbol();

    String getLabel();

    boolean isActive();

    String getQuantityText();

    default String getExtraInfo() {
        return null;
    }

    String getPriceText();

    void setStatus(String comboOrderStatusText);

    String getType();

    Number getQuantity();

    Long orderId();

    Character side();
}
