package atws.shared.activity.orders;

import atws.shared.activity.orders.oe2.MarketHours;
import orders.editor.OrderEditorState;
import utils.Predicate2;

/**
 * The market hours an order may be offered: overnight only where the order rules support it,
 * regular and extended always.
 */
public class MarketHoursFilter implements Predicate2<MarketHours> {
    private final OrderEditorState m_state;

    public MarketHoursFilter(OrderEditorState state) {
        m_state = state;
    }

    @Override
    public boolean accept(MarketHours hours) {
        if (hours == MarketHours.OVERNIGHT) {
            return m_state.getOrderRules().supportsOvernight();
        }
        return true;
    }
}
