/*
 * Tells the list diff when two counter columns are the same item and when their content is
 * unchanged. Identity needs an equal column id plus the same subtype and that subtype's own key,
 * and content is compared with equals.
 */
package atws.activity.tradelaunchpad

import androidx.recyclerview.widget.DiffUtil

object TradePageCounterColumnDiffCallback : DiffUtil.ItemCallback<TradePageCounterColumn>() {
    override fun areItemsTheSame(oldItem: TradePageCounterColumn, newItem: TradePageCounterColumn): Boolean {
        if (oldItem.columnId != newItem.columnId) return false
        return when {
            // A counter and a separator that share a column id are never treated as the same item,
            // so the diff removes one and inserts the other.
            oldItem is TradePageCounter && newItem is TradePageCounter -> oldItem.tradePageCounterType == newItem.tradePageCounterType
            oldItem is SeparatorColumn && newItem is SeparatorColumn -> oldItem.separatorId == newItem.separatorId
            else -> false
        }
    }

    override fun areContentsTheSame(oldItem: TradePageCounterColumn, newItem: TradePageCounterColumn): Boolean {
        return when {
            oldItem is TradePageCounter && newItem is TradePageCounter -> oldItem == newItem
            oldItem is SeparatorColumn && newItem is SeparatorColumn -> oldItem == newItem
            else -> false
        }
    }
}
