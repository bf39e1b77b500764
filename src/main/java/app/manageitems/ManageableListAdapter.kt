/*
 * Shows the model's manageable list in a RecyclerView and applies the user's edits straight to the
 * model's ManageableList. It handles three kinds of edit: dragging visible items to reorder them,
 * tapping a row to move it between the visible and available groups, and tapping reset. After
 * every edit it rebuilds displayItems and submits that list to an AsyncListDiffer. Binding, counts
 * and view types all read the differ's currentList, not the model. The model must always be
 * changed before a list is submitted. visibleGroupIntRange must be kept current, because it alone
 * decides which adapter positions can be dragged.
 */
package app.manageitems

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.ids.AttrIds
import app.ids.DrawableIds
import app.ids.LayoutIds2
import app.ids.ViewIds
import atws.shared.ui.manageitems.IManageableItem
import atws.shared.util.BaseUIUtil
import utils.moveElement

class ManageableListAdapter(recyclerView: RecyclerView, private val model: ManageableListModel) : RecyclerView.Adapter<ManageableListAdapter.ManageableViewHolder>() {
    private val inflater = LayoutInflater.from(recyclerView.context)

    // AsyncListDiffer calculates the changes between the submitted lists
    private val differ = AsyncListDiffer(this, ManageableItemDiffCallback.callback)

    /**
     * Without this first submission the list stays empty until the user makes an edit.
     */
    init {
        // Initialize the list with the initial values
        differ.submitList(model.manageableList.displayItems)
    }

    /**
     * Converts adapter positions to visibleItems indexes by subtracting the first position of the
     * visible range. For example, with range 1..3, dragging from position 3 to 1 reorders
     * visibleItems from index 2 to 0.
     */
    private fun moveItem(fromPosition: Int, toPosition: Int) {
        val manageableList = model.manageableList
        // Calculate start index to convert visibleGroupIntRange position to visibleItems index.
        // Needed because only `visibleItems` can be reordered.
        val rangeStart = manageableList.visibleGroupIntRange.first
        manageableList.visibleItems.moveElement(fromPosition - rangeStart, toPosition - rangeStart)
        differ.submitList(model.manageableList.displayItems)
    }

    /**
     * NO_POSITION is rejected first, because a holder that is being rebound or removed reports it.
     * The range covers only the visible regular items, so headers, available items and the reset
     * row never count as visible.
     */
    private fun isPositionVisible(position: Int): Boolean {
        return position != RecyclerView.NO_POSITION && model.manageableList.visibleGroupIntRange.contains(position)
    }

    private val touchHelper: ItemTouchHelper

    init {

        touchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                val isVisible = isPositionVisible(viewHolder.bindingAdapterPosition)
                // Only rows in the visible range can be dragged, and only up or down; swiping is
                // turned off for every row.
                val dragFlags = if (isVisible) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
                return makeMovementFlags(dragFlags, 0)
            }

            override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
            ): Boolean {
                // Determine adapter positions of the dragged and target items
                val fromAdapterPosition = viewHolder.bindingAdapterPosition
                val toAdapterPosition = target.bindingAdapterPosition

                // If the drag reaches a header, an available item or the reset row, a synthetic
                // ACTION_CANCEL is sent to the RecyclerView to end the gesture, so the drag cannot
                // cross into another section.
                if (isPositionVisible(fromAdapterPosition) && isPositionVisible(toAdapterPosition)) {
                    // Perform the move operation when both positions are visible
                    moveItem(fromAdapterPosition, toAdapterPosition)
                } else {
                    recyclerView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
                }
                // The move is shown by the list submitted to the differ inside moveItem, not by
                // ItemTouchHelper's own move handling.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            // With long press disabled, a drag can only begin from the drag handle, through
            // onDragTouch.
            override fun isLongPressDragEnabled(): Boolean = false

        })

        // Attaching the helper and setting the adapter happen here, so creating the adapter is
        // enough to wire up the RecyclerView.
        touchHelper.attachToRecyclerView(recyclerView)
        recyclerView.adapter = this
    }

    inner class RegularItemViewHolder(parent: ViewGroup) : ManageableViewHolder(parent, LayoutIds2.manageable_regular_item) {

        private val icon: ImageView = itemView.findViewById(ViewIds.manage_item_icon)
        private val title: TextView = itemView.findViewById(ViewIds.manage_item_label)
        private val dragHandle: ViewGroup = itemView.findViewById(ViewIds.manage_item_drag_handle)

        init {
            itemView.setOnClickListener { view -> toggleItem(this@RegularItemViewHolder, this@ManageableListAdapter, view) }
        }

        fun bind(item: ManageableRegularItem) {
            // The icon, its tint and the handle's visibility all follow isInVisibleGroup, so
            // available rows show no drag handle.
            icon.setImageResource(if (item.isInVisibleGroup) DrawableIds.ic_visible_item else DrawableIds.ic_available_item)
            icon.imageTintList = BaseUIUtil.getColorStateListFromTheme(itemView.context, if (item.isInVisibleGroup) AttrIds.visible_item_tint else AttrIds.available_item_tint)
            title.text = item.label

            dragHandle.visibility = if (item.isInVisibleGroup) View.VISIBLE else View.GONE
            // Touching the handle starts dragging the item right away
            dragHandle.setOnTouchListener { view, event -> onDragTouch(this@ManageableListAdapter, this@RegularItemViewHolder, view, event) }
        }

        /**
         * A visible item is blocked from moving when visibleItems.size equals model.visibleCount.
         * Otherwise it goes to the front of availableItems. An available item is added at the end
         * of visibleItems. Each moved item is a copy with isInVisibleGroup flipped.
         */
        private fun toggleItem(holder: RegularItemViewHolder, adapter: ManageableListAdapter, view: View) {
            // Determine the adapter position of the clicked item
            val adapterPosition = holder.bindingAdapterPosition
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return // Return early if the adapter position is invalid
            }
            val item = adapter.differ.currentList[adapterPosition] as ManageableRegularItem
            val manageableList = model.manageableList

            if (adapter.isPositionVisible(adapterPosition)) {
                // Move to available group
                if (model.visibleCount == manageableList.visibleItems.size) return // visible items min limit
                val visibleItem = manageableList.visibleItems.first { it.id == item.id }
                manageableList.visibleItems.remove(visibleItem)
                manageableList.availableItems.add(0, visibleItem.copy(isInVisibleGroup = false))
            } else {
                // Move to visible group
                val availableItem = manageableList.availableItems.first { it.id == item.id }
                manageableList.availableItems.remove(availableItem)
                manageableList.visibleItems.add(availableItem.copy(isInVisibleGroup = true))
            }

            // The range must be recomputed before the list is submitted, because isPositionVisible
            // reads it. For example, three visible items give 1..3; after one moves out, the range
            // is 1..2.
            manageableList.visibleGroupIntRange = model.getVisibleRange(manageableList.visibleItems)
            adapter.differ.submitList(manageableList.displayItems)
        }

        private fun onDragTouch(adapter: ManageableListAdapter, holder: RegularItemViewHolder, view: View, event: MotionEvent): Boolean {
            // The listener returns true, so it consumes every touch on the handle. performClick is
            // called on the handle view itself.
            view.performClick()
            if (event.action == MotionEvent.ACTION_DOWN) {
                // The drag starts on the first touch down, without waiting for a long press.
                adapter.touchHelper.startDrag(holder)
            }
            return true
        }
    }

    inner class HeaderItemViewHolder(parent: ViewGroup) : ManageableViewHolder(parent, LayoutIds2.manageable_header_item) {

        private val titleView: TextView = itemView.findViewById(ViewIds.manage_header_label)

        fun bind(item: ManageableHeaderItem) {
            titleView.text = item.label
        }
    }

    inner class ResetItemViewHolder(parent: ViewGroup) : ManageableViewHolder(parent, LayoutIds2.manageable_reset_item) {

        private val resetButton: TextView = itemView.findViewById(ViewIds.manage_reset_button)

        /**
         * The reset row has nothing item-specific to bind; all its behavior comes from its click
         * listener.
         */
        fun bind() {
        }

        init {
            resetButton.setOnClickListener { view -> onResetClick(this@ManageableListAdapter, view) }
        }

        /**
         * reloadFromStorage copies the stored state into the same ManageableList instance, so
         * model.manageableList read here already holds the reloaded items.
         */
        private fun onResetClick(adapter: ManageableListAdapter, view: View) {
            model.reloadFromStorage()
            adapter.differ.submitList(model.manageableList.displayItems)
        }
    }

    /**
     * The row is inflated against the parent but not attached to it, because RecyclerView attaches
     * item views itself.
     */
    abstract inner class ManageableViewHolder(parent: ViewGroup, layoutId: Int) : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false))

    /**
     * The casts match because getItemViewType reads the type from the same currentList entry that
     * chose the holder class.
     */
    override fun onBindViewHolder(holder: ManageableViewHolder, position: Int) {
        val item = differ.currentList[position]
        when (holder) {
            is RegularItemViewHolder -> holder.apply { bind(item as ManageableRegularItem) }
            is HeaderItemViewHolder -> holder.apply { bind(item as ManageableHeaderItem) }
            is ResetItemViewHolder -> holder.apply { bind() }
        }
    }

    /**
     * Any unknown view type falls back to a regular item holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ManageableViewHolder {
        return when (viewType) {
            IManageableItem.ManageableItemType.REGULAR.id -> RegularItemViewHolder(parent)
            IManageableItem.ManageableItemType.HEADER.id -> HeaderItemViewHolder(parent)
            IManageableItem.ManageableItemType.RESET_TO_DEFAULT.id -> ResetItemViewHolder(parent)
            else -> RegularItemViewHolder(parent)
        }
    }

    /**
     * The count includes the headers and the reset row, not just the regular items.
     */
    override fun getItemCount(): Int = differ.currentList.size

    override fun getItemViewType(position: Int): Int = differ.currentList[position].itemType.id
}
