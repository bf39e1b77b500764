package app.closeall;

import android.view.View;

import app.ids.ViewIds;

import atws.shared.activity.orders.OrderEntryView;
import atws.shared.activity.orders.OrderParamBase;

import utils.StringPair;

import java.util.List;

/**
 * A close-all option picked by its label; the key of the pair is what is stored and sent.
 */
public class OptionSelectorField extends SelectorField<StringPair> {

    public OptionSelectorField(OrderEntryView provider, List<StringPair> values, View rowView, OrderParamBase.ValueListener listener) {
        super(provider, values, rowView, ViewIds.selector_container, ViewIds.row_value, ViewIds.selector_arrow, listener);
    }

    @Override
    public String keyOf(StringPair value) {
        return value.getValOne();
    }

    @Override
    public String formatValue(StringPair value) {
        return value.getValTwo();
    }
}
