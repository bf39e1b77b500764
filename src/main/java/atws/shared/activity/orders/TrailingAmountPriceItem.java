/*
 * Editable 'Trailing Amount' price field, filled from an order's trailing amount and inactive for
 * trail-limit orders. It also shows or hides a separate price container with its own visibility
 * and sizes the editor width from the order rules' decimal count. The price rule it returns is a
 * cached non-strict copy of the base rule, remade when the decimals or increment change.
 */
package atws.shared.activity.orders;

import android.view.View;

import utils.CommonUtils2;

import control.PriceRule;

import orders.IndexedValue;
import orders.Order;
import orders.OrderRulesResponse;

import app.ids.ViewIds;

/**
 * Auxiliary field for 'Trailing Amount' order param
 */
public class TrailingAmountPriceItem extends BasePriceField {
    /**
     * Extra view whose visibility follows setVisible alongside the base field's views.
     */
    public final View priceContainer;
    public final OrderEntryDataHolder dataHolder;
    /**
     * Non-strict copy of the base price rule; kept between calls so it is not copied on every
     * lookup.
     */
    public PriceRule cachedPriceItem;

    public TrailingAmountPriceItem(OrderEntryCallbacks holder,
                                   OrderParamBase.ValueListener callback,
                                   OrderEntryDataHolder dataHolder) {
        super(dataHolder,
                holder,
                null,
                holder.findViewById(ViewIds.trailing_amount_panel),
                ViewIds.trailing_amount_label,
                ViewIds.trailing_amount_value,
                callback,
                ViewIds.trailing_amount_editor,
                ViewIds.trailing_amount_minus,
                ViewIds.trailing_amount_plus,
                ViewIds.trailing_amount_hint);
        priceContainer = holder.findViewById(ViewIds.trailing_amount_price_container);
        this.dataHolder = dataHolder;
    }

    @Override
    public void onExternalValue(Object o) {
        Order order = (Order) o;
        Number val = order.getTrailingAmount();
        setNumericValue(val);
        setActive(!dataHolder.isTrailLimitOrder());
    }

    @Override
    public IndexedValue getDefaultType() {
        return BaseOrderEntryDataHolder.dropDownType4;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        priceContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getRowId() {
        return ViewIds.trailing_amount_row;
    }

    @Override
    public void refreshEnabled() {
        // Read-only only when the trailing order is attached and simplified mode is off.
        setReadOnly(dataHolder.isAttachTrailing() && !dataHolder.isSimplifiedModeActive());
    }

    @Override
    public void setOrderRules(OrderRulesResponse response) {
        super.setOrderRules(response);
        if (response != null) {
            // Example: 6 decimals give a 5 ems wide editor; 2 decimals give 4 ems. A null response
            // leaves the width unchanged.
            getEditText().setEms(response.getPriceRules().getDecimals() > 4 ? 5 : 4);
        }
    }

    @Override
    public PriceRule getPriceRule() {
        PriceRule basePriceItem = super.getPriceRule();
        // With no base rule the last cached copy is still returned, which is null until one has
        // been made.
        if (basePriceItem != null) {
            // keep a modified copy of the base rule, recreated when the base rule changes
            if (cachedPriceItem == null ||
                    !CommonUtils2.equalObjects(cachedPriceItem.getDecimals(), basePriceItem.getDecimals()) ||
                    !CommonUtils2.equalObjects(cachedPriceItem.getIncrement(), basePriceItem.getIncrement())) {
                cachedPriceItem = PriceRule.copyOf(basePriceItem);
                // The copy is marked non-strict, while the base rule itself is left as it was.
                cachedPriceItem.setStrict(false);
            }
        }
        return cachedPriceItem;
    }

    @Override
    public String toString() {
        return "TrailingAmount[OrderParamItemPrice]";
    }
}
