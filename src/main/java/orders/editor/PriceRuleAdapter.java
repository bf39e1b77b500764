package orders.editor;

import atws.shared.activity.orders.OrderUtils;
import atws.shared.ui.component.RangeWheelAdapter;
import atws.shared.ui.component.TickSizeRules;

import orders.OrderRulesResponse;

/**
 * Price wheel values labelled in the format of the order's price rule, read from the editor
 * fields' current rules; the wheel starts at the given price.
 */
public class PriceRuleAdapter extends RangeWheelAdapter {
    private final OrderEditorFields m_editorFields;

    public PriceRuleAdapter(TickSizeRules model, double price, OrderEditorFields editorFields) {
        super(model);
        m_editorFields = editorFields;
        setValue(price);
    }

    @Override
    public String formatValue(double value) {
        OrderRulesResponse rules = m_editorFields.getRulesResponse();
        return OrderUtils.formatDisplayValue(value, rules != null ? rules.getPriceRules() : null, true);
    }
}
