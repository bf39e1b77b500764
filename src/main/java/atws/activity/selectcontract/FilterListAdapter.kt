/*
 * Flattens the groups of a `SecTypeFilter` into one `RecyclerView` list. Each group takes
 * `rowCount` positions, and its first position is a header followed by its items. Position lookups
 * walk the groups while summing `rowCount` to find the owning group. Header and row clicks change
 * the filter through `logic` and then rebind the whole list.
 */
package atws.activity.selectcontract

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.util.BaseUIUtil
import utils.inflate2

class FilterListAdapter(val logic: SecTypeFilter) :
        RecyclerView.Adapter<FilterListAdapter.FilterViewHolder>() {

    /**
     * This walks the groups until position `i` falls inside one. Example: with groups of
     * `rowCount` 3 and 2, position 4 lies in the second group (begin 3), so `items[4-3-1]` gives
     * `items[0]`. It must only be called for item rows, because a header position would give index
     * -1.
     */
    fun getFilterItem(i: Int): SecTypeFilter.SecTypeItem {
        var begin = 0
        logic.groups.forEach {
            val count = it.rowCount
            if (i < begin + count) {
                // the first row of every group is its header
                return it.items[i - begin - 1]
            }
            begin += count
        }
        throw IllegalArgumentException("Item for $i does not exist.")
    }

    /**
     * This is true only at the first position of a non-empty group, where it returns that group's
     * `enabled` flag; any other position throws.
     */
    fun isSelectableAt(i: Int): Boolean {
        var begin = 0
        logic.groups.forEach {
            val count = it.rowCount
            if (begin == i && count != 0) {
                return it.enabled
            }
            begin += count
        }
        throw IllegalArgumentException("Item for $i does not exist.")
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        when (holder) {
            is FilterHeaderViewHolder -> holder.bindHeader(isSelectableAt(position))
            is FilterRowViewHolder -> holder.bindRow(getFilterItem(position))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        return when (viewType) {
            0 -> FilterHeaderViewHolder(parent)
            1 -> FilterRowViewHolder(parent)
            else -> throw IllegalArgumentException("$viewType does not exist.")
        }
    }

    /**
     * The total size is the sum of every group's `rowCount`, headers included.
     */
    override fun getItemCount(): Int = logic.groups.sumBy { it.rowCount }

    /**
     * Type 0 (header) is returned when the position equals the start offset of some group; every
     * other position is type 1 (row). These values must match `onCreateViewHolder`.
     */
    override fun getItemViewType(position: Int): Int {
        var begin = 0
        logic.groups.forEach {
            if (begin == position) return 0
            begin += it.rowCount
        }
        return 1
    }

    open inner class FilterViewHolder(
            parent: ViewGroup,
            @LayoutRes layout: Int
    ) : RecyclerView.ViewHolder(parent.inflate2(layout))

    inner class FilterHeaderViewHolder(parent: ViewGroup) :
            FilterViewHolder(parent, R.layout.filter_header) {
        fun bindHeader(isSelectable: Boolean) {
            // Enabled groups are titled "available" and the others "added".
            itemView.findViewById<TextView>(R.id.title).apply { setText(if (isSelectable) R.string.AVAILABLE else R.string.ADDED) }
            itemView.findViewById<TextView>(R.id.show_all).apply {
                // Both branches reduce to `logic.hasEnabled()`, so "show all" appears for either
                // header whenever that is true.
                visibility = if ((!isSelectable && logic.hasEnabled()) || (isSelectable && logic.hasEnabled())) View.VISIBLE
                else View.GONE
                setOnClickListener {
                    // After `enabledAll` changes group contents and counts, the full dataset is
                    // refreshed, since positions can shift.
                    logic.enabledAll()
                    notifyDataSetChanged()
                }
            }
        }
    }

    inner class FilterRowViewHolder(parent: ViewGroup) : FilterViewHolder(parent, R.layout.filter_row) {
        fun bindRow(filterSecType: SecTypeFilter.SecTypeItem) {
            // The listener is set on every bind, so a recycled holder always toggles the item it
            // currently shows.
            itemView.setOnClickListener {
                logic.toggleSecType(filterSecType.secType)
                notifyDataSetChanged()
            }
            itemView.findViewById<TextView>(R.id.title).apply {
                setText(filterSecType.title)
            }
            itemView.findViewById<ImageView>(R.id.ic_state).apply {
                // Checked items show a plus icon tinted with the accent color; unchecked items
                // show a minus icon tinted red.
                if (filterSecType.checked) {
                    setImageResource(R.drawable.circle_outlined_plus)
                    imageTintList = BaseUIUtil.getColorStateListFromTheme(context, R.attr.colorAccent)
                } else {
                    setImageResource(R.drawable.circle_outlined_minus)
                    imageTintList = BaseUIUtil.getColorStateListFromTheme(context, R.attr.fg_red_100)
                }
            }
        }
    }

    companion object
}
