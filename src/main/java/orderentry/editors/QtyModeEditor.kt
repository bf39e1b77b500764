package orderentry.editors

import android.view.View
import atws.app.R
import atws.shared.activity.orders.OrderFieldsBuilder
import atws.shared.activity.orders.OrderParamValueHolder
import atws.shared.activity.orders.oe2.Oe2EditorType
import atws.shared.util.BaseUIUtil

/**
 * Editor for additional quantity modes.
 */
class QtyModeEditor(editorType: Oe2EditorType, orderParamItem: AbstractOrderEditor<OrderParamValueHolder<Double?>>, builder: OrderFieldsBuilder<OrderParamValueHolder<Double?>>?) : KeyDoubleEditor(editorType, orderParamItem, builder) {

    val modeChangeIcon: View = root.findViewById(R.id.qty_mode_change_icon)
    val qtyLabelHolder: View = root.findViewById(R.id.qtyLabelHolder)

    fun isQtyModeToggleAvailable(): Boolean {
        // The toggle is offered only when the param is not display-only, editing is not
        // locked, the state is not editable, and the quantity param can use amount mode.
        return !host.isDisplayOnly && !host.isLocked && !editorState.isEditable && (host as QuantityField).canUseAmountMode()
    }

    /**
     * Different UI depending whether the quantity mode toggle is available or not.
     */
    override fun updateVisibility(doSetFocus: Boolean, onCreate: Boolean) {
        super.updateVisibility(doSetFocus, onCreate)
        val modeToggleAvailable = isQtyModeToggleAvailable()
        BaseUIUtil.setVisible(modeChangeIcon, modeToggleAvailable)
        if (modeToggleAvailable) {
            // When the toggle is shown, the binder is bound with null before the label becomes
            // clickable.
            valueField?.setClickListener(null)
            // Each click sets isConfirmed to the opposite of the current preview flag.
            qtyLabelHolder.setOnClickListener { editorState.setConfirmed(!editorState.isPreview) }
        } else {
            // Removing the listener alone leaves the view clickable, so clickability is cleared
            // explicitly.
            qtyLabelHolder.setOnClickListener(null)
            qtyLabelHolder.isClickable = false
        }
    }
}
