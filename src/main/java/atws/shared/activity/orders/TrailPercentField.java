package atws.shared.activity.orders;

import app.ids.ViewIds;

import orders.Order;

/**
 * The 'Trail Percent' order param: a price-like field holding the relative order's offset, which
 * the order request carries as its offset amount.
 */
public class TrailPercentField extends BasePriceField {

    public TrailPercentField(OrderEntryCallbacks holder, OrderParamBase.ValueListener callback, OrderEntryDataHolder dataHolder) {
        super(dataHolder, holder, null, holder.findViewById(ViewIds.trail_percent_panel), ViewIds.trail_percent_label,
                ViewIds.trail_percent_value, callback, ViewIds.trail_percent_editor, ViewIds.trail_percent_minus,
                ViewIds.trail_percent_plus, ViewIds.trail_percent_hint);
    }

    @Override
    public void onExternalValue(Object order) {
        setNumericValue(((Order) order).getRelOffset());
    }

    @Override
    public int getRowId() {
        return ViewIds.trail_percent_row;
    }

    @Override
    public String toString() {
        return "OrderParamItemTrailPercent[double]";
    }
}
