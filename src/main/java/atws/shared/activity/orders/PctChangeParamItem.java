/*
 * Percent-change price field that always works with the default order rules: the constructor
 * installs them and setOrderRules ignores any later rules. Its price rule accepts negative values
 * and is flagged as a percentage, and the field takes its value from the order's percent change.
 */
package atws.shared.activity.orders;

import account.AllocationMethods;

import app.ids.ViewIds;

import control.PriceRule;

import orders.Order;
import orders.OrderRulesResponse;

public class PctChangeParamItem extends BasePriceField {

    public final OrderRulesResponse defaultRules = OrderRulesResponse.createDefault();
    public final OrderEntryDataHolder dataHolder;
    public PriceRule priceRule;

    public PctChangeParamItem(OrderEntryCallbacks entryView, OrderParamBase.ValueListener callback, OrderEntryDataHolder dataHolder) {
        super(dataHolder, entryView, null, entryView.findViewById(ViewIds.pct_change_row), ViewIds.pct_change_header, ViewIds.pct_change_root, callback, ViewIds.pct_change_dec_plus, ViewIds.pct_change_dec_minus, ViewIds.pct_change_inc_minus, ViewIds.pct_change_inc_plus);
        this.dataHolder = dataHolder;
        super.setOrderRules(defaultRules);
    }

    @Override
    public void onExternalValue(Object value) {
        final Order order = (Order) value;
        setNumericValue(order.getPercentChange());
    }

      @Override
    public void onCreate() {
        // Read-only for group accounts whose allocation method is percent change.
        setReadOnly(dataHolder.isGroupAccount() && dataHolder.getAllocationMethod() == AllocationMethods.PctChange);

    }

    @Override
    public PriceRule getPriceRule() {
        // Built once and cached, so later calls return the same rule without consulting the base
        // again. With no base rule, a default one is used.
        if (priceRule == null) {
            PriceRule r = super.getPriceRule();

            priceRule = r != null ? PriceRule.copyOf(r) : PriceRule.createDefault();

            priceRule.setNegativeCapable(true);

            priceRule.setPercentage(true);
        }
        return priceRule;
    }

    @Override
    public void setOrderRules(OrderRulesResponse rules) {
        // Do nothing: pct change param should always use defaultRules :-/
    }

    @Override
    public String toString() {
        return "OrderParamItemPctChange[double]";
    }
}
