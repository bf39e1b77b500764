/*
 * Shows SelectableItem rows as checkbox and title pairs in a ListAdapter diffed by
 * SelectableItemCallback. A checkbox change writes isSelected straight back into the current list
 * item and recomputes that row's locked state. A click on a locked row shows a full-watchlist
 * snackbar instead of toggling.
 */
package watchlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.resources.AndroidResources
import atws.app.R
import atws.shared.ui.SelectableItem
import atws.shared.util.BaseUIUtil

internal class SelectableAdapter : ListAdapter<SelectableItem, SelectableAdapter.SelectableViewHolder>(SelectableItem.SelectableItemCallback) {
    var inflater: LayoutInflater? = null

    override fun onBindViewHolder(holder: SelectableViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableViewHolder {
        // The inflater is taken from the first parent's context and reused for later rows.
        val inflater = inflater ?: LayoutInflater.from(parent.context).also {
            this@SelectableAdapter.inflater = it
        }
        val view = inflater.inflate(R.layout.selectable_item, parent, false)
        return SelectableViewHolder(view)
    }

    /** Per-item row view-holder */
    inner class SelectableViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        private val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
        private val titleView: TextView = itemView.findViewById(R.id.title)
        private var locked: Boolean = false
        /**
         * Captured at construction so applyState can put back the original drawable after a
         * disabled color was set.
         */
        private val defaultBackground = itemView.background

        init {
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                val position = bindingAdapterPosition
                // NO_POSITION skips holders that are no longer tied to an item. Example: an
                // unselectable item that is selected stays unlocked; unchecking it sets isSelected
                // false, applyState then locks the row, and later clicks show the snackbar.
                if (position != RecyclerView.NO_POSITION) getItem(position).apply {
                    isSelected = isChecked
                    applyState(this)
                }
            }

            itemView.setOnClickListener {
                if (!locked) {
                    // Flipping the checkbox fires the listener above, which updates the item and
                    // its state.
                    checkBox.isChecked = !(checkBox.isChecked) // read value, flip and assign
                } else {
                    BaseUIUtil.showSnackbarNoOffset(itemView.context, itemView,
                        AndroidResources.getString(R.string.WATCHLIST_FULL), false)
                }
            }
        }

        fun bind(item: SelectableItem) {
            // If the recycled checkbox held a different value, this fires the listener, which
            // writes the same value back to the item at this position.
            checkBox.isChecked = item.isSelected
            titleView.text = item.title
            applyState(item)
        }

        /** Disables CheckBox and shows disabled BG color */
        private fun applyState(item: SelectableItem) {
            // Locking happens only for an unselectable item that is not selected. Otherwise locked,
            // the clickable flag and the background are restored, so a recycled holder starts clean.
            if (!item.isSelectable && !item.isSelected) {
                locked = true
                checkBox.isClickable = false
                itemView.setBackgroundColor(BaseUIUtil.getThemeColorForView(itemView, R.attr.fg_disabled))
            } else {
                locked = false
                checkBox.isClickable = true
                itemView.background = defaultBackground
            }
        }
    }
}
