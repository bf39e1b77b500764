package app.manageitems

import androidx.recyclerview.widget.DiffUtil
import atws.shared.ui.manageitems.IManageableItem

/**
 * Items are the same when their ids are; their content is the same when they are equal.
 */
object ManageableItemDiffCallback {
    val callback = object : DiffUtil.ItemCallback<IManageableItem>() {
        override fun areItemsTheSame(oldItem: IManageableItem, newItem: IManageableItem): Boolean = oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: IManageableItem, newItem: IManageableItem): Boolean = oldItem == newItem
    }
}
