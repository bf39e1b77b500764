/*
 * Drop-down for the trailing amount unit, offering "amt" and "%". It loads the unit from an order,
 * defaulting to "amt", and is inactive for trail-limit orders. Values are plain strings, so
 * parsing and formatting pass text through unchanged. createCallbacks supplies
 * TrailingAmountUnitHolder, which pads the drop-down with UNIT_BOUNDS.
 */
package atws.shared.activity.orders;

import android.graphics.Rect;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import orders.Order;

import app.ids.ViewIds;

public class TrailingAmountUnitItem extends StringSpinnerAdapter {
    public static final List<String> UNIT_OPTIONS = Arrays.asList("amt", "%");
    /**
     * Same as the drop-down's large padding except the left edge, which is set to -5.
     */
    public static final Rect UNIT_BOUNDS = new Rect(-5, OrderDropDown.largePadding.top, OrderDropDown.largePadding.right, OrderDropDown.largePadding.bottom);
    public final OrderEntryDataHolder dataHolder;

    public TrailingAmountUnitItem(OrderEntryCallbacks holder,
                                  OrderParamBase.ValueListener callback,
                                  OrderEntryDataHolder dataHolder) {

        // A fresh ArrayList copy is passed, so the adapter never holds the shared fixed-size
        // constant list.
        super(holder,
                new ArrayList<>(UNIT_OPTIONS),
                holder.findViewById(ViewIds.trailing_amount_panel),
                ViewIds.trailing_unit_label,
                ViewIds.trailing_unit_value,
                ViewIds.trailing_unit_dropdown,
                callback);
        this.dataHolder = dataHolder;
    }

    @Override
    public OrderDropDown<String>.DropDownCallbacks createCallbacks(OrderFieldsPanel panel) {
        return new TrailingAmountUnitHolder(this, panel);
    }

    @Override
    public void onExternalValue(Object value) {
        Order order = (Order) value;
        Object unit = order.getTrailingUnit();
        // Example: a null unit gives "", so the value becomes "amt" and the title is blank.
        String str = unit != null ? unit.toString() : "";
        // A non-blank unit is set as given, and a blank unit defaults to "amt"; the title
        // always shows the raw unit text.
        if (CommonUtils2.isNotEmpty(str)) {
            setValue(str);
        } else {
            setValue("amt");
        }
        getTitleView().setText(str);
        setActive(!dataHolder.isTrailLimitOrder());
    }

    @Override
    public int getRowId() {
        return ViewIds.trailing_amount_row;
    }

    public static Rect getUnitBounds() {
        return UNIT_BOUNDS;
    }

    @Override
    public String parseValue(String str) {
        return str;
    }

    @Override
    public String formatValue(String str) {
        return str;
    }

    @Override
    public void refreshEnabled() {
        // Same rule as the trailing amount price field: read-only only for attached trailing
        // outside simplified mode.
        setReadOnly(dataHolder.isAttachTrailing() && !dataHolder.isSimplifiedModeActive());
    }

    @Override
    public String toString() {
        return "TrailingAmountUnit[OrderParamItemDropDown]";
    }
}
