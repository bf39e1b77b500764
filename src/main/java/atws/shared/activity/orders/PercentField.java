package atws.shared.activity.orders;

import app.ids.ViewIds;

import atws.shared.ui.component.PriceStepper;

import control.PriceRule;

import orders.Order;

/**
 * The 'Percent' order param: a price-like field holding a percent (the order's percent offset,
 * sent as a fraction), parsed and stepped by a price rule of its own.
 */
public class PercentField extends BasePriceField {
    /** The rule the percent is parsed, formatted and stepped with; null uses the order rules'. */
    public PriceRule priceRule;
    /** The stepper increment. */
    public Double step = 1.0d;

    public PercentField(OrderEntryCallbacks holder, OrderParamBase.ValueListener callback, OrderEntryDataHolder dataHolder) {
        super(dataHolder, holder, null, holder.findViewById(ViewIds.order_percent_panel), ViewIds.order_percent_label,
                ViewIds.order_percent_value, callback, ViewIds.order_percent_editor, ViewIds.order_percent_minus,
                ViewIds.order_percent_plus, ViewIds.order_percent_hint);
    }

    @Override
    public void onExternalValue(Object order) {
        setNumericValue(((Order) order).getRelPrcOffset());
    }

    public void setPriceRule(PriceRule priceRule) {
        this.priceRule = priceRule;
    }

    @Override
    public PriceRule getPriceRule() {
        return priceRule != null ? priceRule : super.getPriceRule();
    }

    public void setStep(Double step) {
        this.step = step;
    }

    @Override
    public void onStep(boolean up) {
        Double value = readValue();
        // Stepping from an empty field starts at zero.
        if (value == null) {
            value = 0d;
        }
        PriceRule rule = getPriceRule();
        setValueAndNotify((up ? PriceStepper.stepUp(value, rule, step) : PriceStepper.stepDown(value, rule, step)).getValue());
    }

    /** The percent is optional: an empty field sends none. */
    @Override
    public boolean isNullAllowed() {
        return true;
    }

    @Override
    public int getRowId() {
        return ViewIds.order_percent_row;
    }

    @Override
    public String toString() {
        return "OrderParamItemPercent[double]";
    }
}
