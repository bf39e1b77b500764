package atws.shared.ui

import androidx.recyclerview.widget.DiffUtil

/**
 * Define something that can be selected.
 */
data class SelectableItem(val localId: String, val title: String, val isSelectable: Boolean, var isSelected: Boolean) {

    object SelectableItemCallback : DiffUtil.ItemCallback<SelectableItem>() {
        override fun areItemsTheSame(oldItem: SelectableItem, newItem: SelectableItem): Boolean {
            // Identity is the local id, so a field change, including isSelected,
            // makes DiffUtil treat the row as a changed item rather than a different one.
            return oldItem.localId == newItem.localId
        }

        override fun areContentsTheSame(oldItem: SelectableItem, newItem: SelectableItem): Boolean {
            return oldItem.title == newItem.title && oldItem.isSelected == newItem.isSelected && oldItem.isSelectable == newItem.isSelectable
        }
    }
}
