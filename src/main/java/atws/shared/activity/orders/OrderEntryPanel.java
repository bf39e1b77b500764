/*
 * Shows the price row of the order entry form. It hands BasePriceField the price panel's label,
 * value and four option view ids, fills the value from an external order's limit price, and shows
 * the row only in some modes.
 */
package atws.shared.activity.orders;

import app.ids.ViewIds;
import orders.IndexedValue;
import orders.Order;

public class OrderEntryPanel extends BasePriceField {

    public OrderEntryPanel(OrderEntryCallbacks entryCallbacks, OrderParamBase.ValueListener listener, OrderEntryDataHolder dataAccessor) {
        super(
                dataAccessor,
                entryCallbacks,
                null,
                entryCallbacks.findViewById(ViewIds.price_panel),
                ViewIds.price_label,
                ViewIds.price_value,
                listener,
                ViewIds.price_option_first,
                ViewIds.price_option_second,
                ViewIds.price_option_third,
                ViewIds.price_option_fourth
        );
    }

    @Override
    public void onExternalValue(Object item) {
        // The cast is unchecked, so item must be an Order; anything else throws
        // ClassCastException.
        setNumericValue(((Order) item).getLimitPrice());
    }

    @Override
    public IndexedValue getDefaultType() {
        return BaseOrderEntryDataHolder.dropDownType6;
    }

    @Override
    public int getRowId() {
        return ViewIds.price_field;
    }

    @Override
    public void refreshEnabled() {
        OrderEntryDataHolder dataAccessor = getDataHolder();
        // The row is visible only when isOrderTypeI holds and simplified mode is off; otherwise it
        // is hidden.
        setVisible(dataAccessor.isOrderTypeI() && !dataAccessor.isSimplifiedModeActive());
    }
}
