/*
 * Selectable wheel view for the order editor, differing from its base only in using the
 * wheel_selection drawable for the selection.
 */
package orders.editor

import android.view.View
import android.view.ViewGroup
import app.ids.DrawableIds
import atws.shared.ui.component.SelectableWheelView

class OrderWheelPicker(container: ViewGroup, wheelItemClickListener: View.OnClickListener, selectedItem: String) : SelectableWheelView(container, wheelItemClickListener, selectedItem) {

    override fun getSelectionDrawableRes(): Int = DrawableIds.wheel_selection
}
