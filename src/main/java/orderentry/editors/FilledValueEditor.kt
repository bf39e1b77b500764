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
        // Only OrderSettings data carries the filled value; any other order data leaves the view
        // unchanged.
        if (data is Order.OrderSettings) {
            val view = holder?.container()?.findViewById<TextView>(R.id.order_filled_value)
            val param = oeProvider()
            val rules = orderRules()
            val filledValue: Number? = data.value as? Number
            view?.let {
                // A missing or non-numeric value is shown as a formatted zero amount rather than
                // left blank.
                val value = filledValue?.toDouble() ?: 0.0
                it.text = OrderRulesResponse.formatAmount(value, false, rules.sizeLabel, param.table, data.currency(), data.isCashQuantity, param.side(), true, rules.sizeFormat)
            }
        }
    }

    override fun refreshValue() {
        setValue(oeProvider().currentValue())
    }
}
