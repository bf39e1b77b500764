package app.closeall;

import android.view.View;

import atws.shared.activity.orders.OrderEntryView;
import atws.shared.activity.orders.OrderParamBase;

import orders.ExchangeCapabilities;

import java.util.List;

/**
 * The time in force of the close-all orders, stored by its code.
 */
public class TifField extends SelectorField<ExchangeCapabilities> {
    /** The screen the field belongs to, as named in its logs. */
    public final String screenName;

    public TifField(OrderEntryView provider, List<ExchangeCapabilities> values, View rowView, int containerId, int valueId, int arrowId,
                    OrderParamBase.ValueListener listener, String screenName) {
        super(provider, values, rowView, containerId, valueId, arrowId, listener);
        this.screenName = screenName;
    }

    @Override
    public String keyOf(ExchangeCapabilities value) {
        return value.getExchange().getCode();
    }

    @Override
    public String formatValue(ExchangeCapabilities value) {
        return value.getExchange().getLabel();
    }

    @Override
    public String toString() {
        return "TifField[" + screenName + ", " + getStatus() + "]";
    }
}
