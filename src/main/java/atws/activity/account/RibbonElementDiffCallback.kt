/*
 * Tells DiffUtil how ribbon elements match: identity comes from the element type, plus the data id
 * and placeholder flag for regular elements, and contents are compared by data-class equality.
 */
package atws.activity.account

import androidx.recyclerview.widget.DiffUtil

object RibbonElementDiffCallback : DiffUtil.ItemCallback<IRibbonElement>() {
    override fun areItemsTheSame(oldItem: IRibbonElement, newItem: IRibbonElement): Boolean {
        return if (oldItem.elementType == newItem.elementType) {
            when {
                // A placeholder and a real element that share an id, for example both id 5, count
                // as different items, so DiffUtil removes one and inserts the other.
                oldItem is RegularRibbonElement && newItem is RegularRibbonElement ->
                    oldItem.portfolioRibbonData.id == newItem.portfolioRibbonData.id &&
                            oldItem.isPlaceHolder == newItem.isPlaceHolder

                // Any two funds-on-hold elements match, so a new value shows as a change to the
                // same row.
                oldItem is FundsOnHoldRibbonElement && newItem is FundsOnHoldRibbonElement -> true

                oldItem is NlvAndPnlMetricsRibbonElement && newItem is NlvAndPnlMetricsRibbonElement -> true

                else -> false
            }
        } else {
            false
        }
    }

    override fun areContentsTheSame(oldItem: IRibbonElement, newItem: IRibbonElement): Boolean {
        return when {
            // Data-class equality compares every constructor field, including the value text and
            // the notice.
            oldItem is RegularRibbonElement && newItem is RegularRibbonElement -> oldItem == newItem

            oldItem is FundsOnHoldRibbonElement && newItem is FundsOnHoldRibbonElement -> oldItem == newItem

            oldItem is NlvAndPnlMetricsRibbonElement && newItem is NlvAndPnlMetricsRibbonElement -> oldItem == newItem

            else -> false
        }
    }
}
