package atws.shared.activity.orders;

import app.contract3.SecType;

import control.PriceRule;

import orders.OrderRulesResponse;

import utils.CommonUtils2;

/**
 * Texts the order entry composes from its rules and control values.
 */
public final class OrderEntryUtils {

    /**
     * The buying power the order takes: the cash amount itself for a cash quantity (or a quantity
     * editor in cash), else the quantity times the price, shown with two decimals after the rules'
     * amount currency; with warn, the warning text follows on a line of its own. Null when buying
     * power is not used or the amount can't be worked out.
     */
    public static String buildBuyingPowerMessage(OrderRulesResponse rules, Double price, String warningText, boolean cashQuantity,
            boolean quantityInCash, Double quantity, boolean useBuyingPower, boolean warn, SecType secType) {
        if (!useBuyingPower || rules == null || CommonUtils2.isNullOrSpecialDouble(quantity)) {
            return null;
        }
        double amount;
        if (cashQuantity || quantityInCash) {
            amount = quantity.doubleValue();
        } else if (CommonUtils2.isNullOrSpecialDouble(price)) {
            return null;
        } else {
            amount = quantity.doubleValue() * price.doubleValue();
        }
        // A forex order's amount is in the pair's own currency, so the rules' amount label is kept
        // out of it.
        String currency = SecType.isForex(secType) ? null : rules.getAmountLabel();
        String text = OrderUtils.formatAmount(Double.valueOf(amount), PriceRule.createDefault(), currency, true);
        return warn && CommonUtils2.isNotEmpty(warningText) ? text + "\n" + warningText : text;
    }
}
