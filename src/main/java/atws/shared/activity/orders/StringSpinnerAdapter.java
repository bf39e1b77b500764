/*
 * Drop-down of plain strings. createItem returns each value unchanged, so every item is the same
 * string as its value.
 */
package atws.shared.activity.orders;

import android.view.View;

import java.util.List;

public abstract class StringSpinnerAdapter extends OrderDropDown<String> {

    public StringSpinnerAdapter(OrderEntryView host, List<String> items, View anchor, int  labelId, int layoutId, int val, OrderParamBase.ValueListener listener) {
        super(host, items, anchor, labelId, layoutId, val, listener);
    }

    @Override
    public String createItem(String value) {
        return value;
    }

}
