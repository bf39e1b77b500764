/*
 * Price wheel control whose selector button is an OrderWheelPicker, giving it the order editor's
 * selection drawable.
 */
package orders.editor

import android.view.View
import android.view.ViewGroup
import atws.shared.ui.component.PriceWheelControl
import atws.shared.ui.component.WheelView

class DefaultWheelAdapter(group: ViewGroup) : PriceWheelControl(group) {
    override fun createButton(listener: View.OnClickListener, selected: String): WheelView = OrderWheelPicker(container, listener, selected)
}
