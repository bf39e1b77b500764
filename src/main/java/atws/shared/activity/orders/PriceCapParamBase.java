/*
 * Abstract price field that stays visible for any price-cap change rule type and defers to the
 * base check otherwise. Its isChanged always returns false, so it never reports a pending change.
 */
package atws.shared.activity.orders;

import android.view.View;

import java.util.ArrayList;

import orders.OrderRulesType;

public abstract class PriceCapParamBase extends BasePriceField {

    public PriceCapParamBase(OrderEntryDataHolder orderConfig, OrderEntryCallbacks entryView, ArrayList<Double> items, View view, int headerId, int rootViewId, OrderParamBase.ValueListener callback, int decPlusButtonId, int decMinusButtonId, int incMinusButtonId, int incPlusButtonId, int wheelBtnId, int upDownButtonsCellId) {
        super(orderConfig, entryView, items, view, headerId, rootViewId, callback, decPlusButtonId, decMinusButtonId, incMinusButtonId, incPlusButtonId, wheelBtnId, upDownButtonsCellId);
    }

    @Override
    public boolean isVisibleFor(OrderRulesType r) {
        if (OrderRulesType.priceCapChange(r)) {
            return true;
        }
        return super.isVisibleFor(r);
    }

    @Override
    public boolean isChanged() {
        return false;
    }
}
