/*
 * Abstract price field shared by the 'Trail Stop Price' and 'Attach Trail Stop Price' params,
 * bound to the trail stop price panel views. Subclasses only choose, through usesAlternateValue,
 * which order value is loaded. The field goes inactive for trail-limit orders.
 */
package atws.shared.activity.orders;

import orders.IndexedValue;
import orders.Order;

import app.ids.ViewIds;

/**
 * Common base class for 'Trail Stop Price' and 'Attach Trail Stop Price' order params
 */
public abstract class OrderParamItemBase extends BasePriceField {
    public OrderParamItemBase(OrderEntryCallbacks holder, OrderParamBase.ValueListener callback, OrderEntryDataHolder dataHolder) {
        // Both subclasses bind to the same trail_stop_price view ids, so they share one panel and
        // row.
        super(dataHolder, holder, null, holder.findViewById(ViewIds.trail_stop_price_panel), ViewIds.trail_stop_price_label,
                ViewIds.trail_stop_price_value, callback, ViewIds.trail_stop_price_editor, ViewIds.trail_stop_price_minus,
                ViewIds.trail_stop_price_plus, ViewIds.trail_stop_price_hint);
    }

    /**
     * @return true if 'Attach Trailing Stop Price' field is used. Otherwise 'Trail Stop Price' is used.
     */
    public abstract boolean usesAlternateValue();

    @Override
    public void onExternalValue(Object order) {
        Order vOrder = (Order) order;
        // An alternate subclass reads the attached trail stop price and any other reads the plain
        // trail stop price; the number is shown as returned, null included.
        Number trailPrice = usesAlternateValue() ? vOrder.getAttachedTrailStopPrice() : vOrder.getTrailStopPrice();
        setNumericValue(trailPrice);
        setActive(!getDataHolder().isTrailLimitOrder());
    }

    @Override
    public IndexedValue getDefaultType() {
        return BaseOrderEntryDataHolder.dropDownType18;
    }

    @Override
    public int getRowId() {
        return ViewIds.trail_stop_price_row;
    }

    @Override
    public boolean isAlwaysVisible() {
        return true;
    }

    @Override
    public void refreshEnabled() {
        OrderEntryDataHolder dataHolder = getDataHolder();
        // Read-only only for an attached order type outside simplified mode; in simplified mode
        // the field stays editable.
        setReadOnly((dataHolder.isAttachedOrderType() && !dataHolder.isSimplifiedModeActive()));
    }
}
