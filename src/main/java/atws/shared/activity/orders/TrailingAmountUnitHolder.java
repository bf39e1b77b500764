/*
 * Drop-down callbacks for the trailing amount unit, bound to a unit item and giving it the shared
 * unit padding bounds.
 */
package atws.shared.activity.orders;

import android.graphics.Rect;

/**
 * DropDownCallBacks for 'Trailing Amount Unit' order param
 */
public class TrailingAmountUnitHolder extends OrderDropDown<String>.DropDownCallbacks {
    public final TrailingAmountUnitItem unitItem;

    public TrailingAmountUnitHolder(TrailingAmountUnitItem item, OrderFieldsPanel activator) {
        // The qualified super call makes the given item the enclosing instance of these inner
        // callbacks.
        item.super(activator);
        unitItem = item;
    }

    @Override
    public Rect getLargePadding() {
        return TrailingAmountUnitItem.getUnitBounds();
    }
}
