package atws.shared.chart;

import control.PriceRule;

import orders.OrderRulesResponse;

/**
 * Formats, parses and rounds the prices of chart trader lines: the price rule gives the text
 * form, the order rules (when known) give the price increment of each price range.
 */
public class PriceFormatter {
    private final PriceRule m_rule;
    private final OrderRulesResponse m_orderRules;

    /** A new price rule; the order rules of the previous formatter stay. */
    public PriceFormatter(PriceRule rule, PriceFormatter previous) {
        m_rule = rule;
        m_orderRules = previous != null ? previous.m_orderRules : null;
    }

    /** New order rules; their price rule replaces the previous one when they have one. */
    public PriceFormatter(OrderRulesResponse orderRules, PriceFormatter previous) {
        m_orderRules = orderRules;
        PriceRule rule = orderRules != null ? orderRules.priceRules : null;
        m_rule = rule != null ? rule : (previous != null ? previous.m_rule : PriceRule.createDefault());
    }

    public PriceRule getRule() {
        return m_rule;
    }

    /** True when the order rules give price increments to round to. */
    public boolean isRoundingEnabled() {
        return m_orderRules != null && m_orderRules.thresholds != null && m_orderRules.thresholds.length > 0;
    }

    /** True when the order rules give a size increment. */
    public boolean isSizeRoundingEnabled() {
        return m_orderRules != null && m_orderRules.getSizeIncrement() != null;
    }

    /** The increment of the price's range in the order rules, else the step of the price rule. */
    public double getPriceIncrement(double price) {
        if (isRoundingEnabled()) {
            try {
                return Double.parseDouble(m_orderRules.labelForValue(price));
            } catch (NumberFormatException e) {
                // not a number: the price rule's step is used
            }
        }
        return m_rule.denominator != 0 ? 1.0 / m_rule.denominator : Math.pow(10, -m_rule.decimals);
    }

    /** The price on the nearest whole increment. */
    public double roundToIncrement(double price) {
        double increment = getPriceIncrement(price);
        return increment > 0 ? Math.round(price / increment) * increment : price;
    }

    public double getNearestPrice(double price) {
        return roundToIncrement(price);
    }

    /** The number of the text, or null when it is no price. */
    public Double parsePrice(String text) {
        return m_rule.parseDoubleOrNull(text);
    }

    public String formatPrice(double price) {
        return m_rule.toPriceValue(price).toString();
    }
}
