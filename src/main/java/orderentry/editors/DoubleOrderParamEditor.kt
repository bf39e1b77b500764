package orderentry.editors

import atws.shared.activity.orders.OrderFieldsBuilder
import atws.shared.activity.orders.OrderParamValueHolder
import atws.shared.activity.orders.oe2.Oe2EditorType

/**
 * Simple editor for [Double].
 */
class DoubleOrderParamEditor(editorType: Oe2EditorType, orderParamItem: AbstractOrderEditor<OrderParamValueHolder<Double?>>, builder: OrderFieldsBuilder<OrderParamValueHolder<Double?>>?) : KeyDoubleEditor(editorType, orderParamItem, builder)
