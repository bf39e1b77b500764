/*
 * Displays an order's filled quantity as a formatted amount in the order_filled_value text view.
 * applyValueToView and refreshValue both re-read the order settings from the editor state. The
 * text is only drawn when the settings are OrderSettings and both the view and the order rules are
 * present.
 */
package orderentry.editors

import android.widget.TextView
import atws.app.R
import atws.shared.activity.orders.OrderFieldsBuilder
import atws.shared.activity.orders.OrderParamValueHolder
import orders.editor.OrderEditorState
import orders.Order
import orders.OrderRulesResponse

/**
 * Shows the filled value of an order.
 */
class FilledValueEditor(context: OrderEditorState?, orderParam: OrderFieldsBuilder<OrderParamValueHolder<Void?>>?)
    : AbstractOrderEditor<OrderParamValueHolder<Void?>>(context, orderParam) {

    override fun applyOrderParam(data: Order?) {
        if (data is Order.OrderSettings) {
            val view = binder?.root?.findViewById<TextView>(R.id.order_filled_value)
            val state = getContext()
            val rules = orderRules
            // A filled quantity that isn't a Number becomes null here and is shown as 0.0.
            val filledValue: Number? = data.filledQuantity as? Number
            if (view != null && rules != null) {
                val value = filledValue?.toDouble() ?: 0.0
                // The side is passed as the first character of its string form, or a space when
                // the side is null or empty.
                view.text = OrderRulesResponse.formatAmount(value, false, rules.sizeLabel, state.table, data.currency(), data.isCashQuantity, data.side?.toString()?.firstOrNull() ?: ' ', true, rules.sizeFormat)
            }
        }
    }

    override fun applyValueToView(structuredValue: OrderParamValueHolder<Void?>?) {
        refreshValue()
    }

    fun refreshValue() {
        applyOrderParam(getContext().orderSettings)
    }
}
