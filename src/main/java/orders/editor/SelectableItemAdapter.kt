/*
 * Base adapter for radio-style lists of SelectableItem held in a mutable items list. Each row
 * inflates the selectable_item layout, shows the item's title, description and icon, and mirrors
 * its selection in a radio button. A tap on the radio button is forwarded to the row as a click.
 * Setting the selection from code updates the button without firing that forwarding and refreshes
 * the spoken description.
 */
package orders.editor

import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import app.ids.LayoutIds2
import app.ids.StringIds
import app.ids.ViewIds
import app.resources.AndroidResources
import atws.shared.ui.SelectableAdapter
import utils.inflate2

abstract class SelectableItemAdapter<VH : SelectableItemAdapter.SelectableViewHolder> : SelectableAdapter<VH, SelectableItem>() {

    val items = mutableListOf<SelectableItem>()

    override fun getItemCount(): Int = items.size

    override fun getItem(position: Int): SelectableItem = items[position]

    /**
     * Matches with equals; an item not in the list gives -1.
     */
    override fun indexOfItem(current: SelectableItem?): Int = items.indexOf(current)

    override fun onBindViewHolder(holder: VH, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.bind(getItem(position))
    }

    open class SelectableViewHolder(parent: ViewGroup, adapter: SelectableItemAdapter<*>) :
            SelectableAdapter.SelectableViewHolder(parent.inflate2(LayoutIds2.selectable_item), adapter) {

        protected val titleView = itemView.findViewById<TextView>(ViewIds.title)
        val descriptionView = itemView.findViewById<TextView>(ViewIds.description)
        private val radioButton = itemView.findViewById<RadioButton>(ViewIds.radio_button)
        private val iconView = itemView.findViewById<ImageView>(ViewIds.icon)

        override fun setSelectedState(selected: Boolean) {
            super.setSelectedState(selected)
            // The listener is detached while the button is set; otherwise the change would fire
            // checkedListener and click the row again.
            radioButton.setOnCheckedChangeListener(null)
            radioButton.isChecked = selected
            radioButton.setOnCheckedChangeListener(checkedListener)
            updateContentDescription()
        }

        fun bind(item: SelectableItem) {
            titleView.text = item.title
            descriptionView.setText(item.descriptionResource)

            val context = iconView.context
            iconView.setImageResource(item.getIconResource(context))

            radioButton.setOnCheckedChangeListener(checkedListener)
        }

        private val checkedListener = CompoundButton.OnCheckedChangeListener { _, _ ->
            if (!itemView.isActivated) itemView.performClick()
        }

        private fun updateContentDescription() {
            itemView.contentDescription = "${titleView.text} ${descriptionView.text} " + AndroidResources.getString(if (radioButton.isActivated) StringIds.SELECTED else StringIds.NOT_SELECTED)
        }
    }
}
