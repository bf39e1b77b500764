/*
 * Table model for portfolio order rows whose sort order follows a PortfolioOrdersSortType. The
 * sort type starts from TwsPersistentSettings, and setSortType changes it and triggers refresh().
 * Each time the sorter factory is asked for a comparator, it reads the adapter's current sortType
 * and returns the matching comparator. Every comparator overrides compareByTime, orders only pairs
 * of live, non-dead rows by its own key, and falls back to the inherited time comparison for ties
 * and for any other pair. Helper also offers a filter that leaves out placeholder rows such as
 * empty, label, "see all" and TorviTecRow rows.
 */
package atws.activity.portfolio

import android.content.Context

import atws.activity.base.BaseActivityDelegate
import atws.app.R
import atws.shared.orders.PortfolioOrdersSortType
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.ui.table.BaseLayoutManager

import app.jaltavio.ContractJaltaVioModel
import app.jaltavio.EmptyOrderRow
import app.jaltavio.LabelledOrderRow
import app.jaltavio.LiveOrderRow
import app.jaltavio.JaltaVioTableModel
import app.jaltavio.TorviTecRow
import app.sorting.OrderChainComparator
import app.sorting.SortingModel
import app.table.cells.SeeAllOrdersRow
import utils.CommonUtils2
import logic.BaseOrderRow
import control.OrderSide
import utils.OrderInfo

internal class PortfolioOrdersAdapter(context: BaseActivityDelegate<*>, model: ContractJaltaVioModel): JaltaVioTableModel(context, model, R.layout.portfolio_order_row, BaseLayoutManager.getPortfolioOrderRowLayout()) {

    /**
     * Kept only in this instance; setSortType does not write a new value back to
     * TwsPersistentSettings.
     */
    private var sortType: PortfolioOrdersSortType = TwsPersistentSettings.instance.portfolioOrdersSortType

    override fun createSorter(context: Context?): SortingModel<LiveOrderRow> {
        return PortfolioOrdersSorterFactory(context, this)
    }

    /**
     * Returns true only when the type actually changed; passing the current type skips refresh()
     * and keeps the existing row order.
     */
    fun setSortType(sortType: PortfolioOrdersSortType): Boolean {
        var changed = false
        if (sortType != this.sortType) {
            this.sortType = sortType
            changed = true
            refresh()
        }
        return changed
    }

    override fun keepRowHeight(): Boolean {
        return false
    }

    class PortfolioOrdersSorterFactory(context: Context?, private val adapter: PortfolioOrdersAdapter): JaltaVioTableModel.JaltaVioSorter(context, adapter) {

        override fun createComparator(rows: MutableList<LiveOrderRow>?): OrderChainComparator<LiveOrderRow> {
            // The when covers every PortfolioOrdersSortType constant, so a new constant will not
            // compile until it is mapped here.
            return when (adapter.sortType) {
                PortfolioOrdersSortType.MOST_RECENT -> OrderComparator(rows)
                PortfolioOrdersSortType.ALPHABETICAL_SYMBOL -> SymbolComparator(rows, true)
                PortfolioOrdersSortType.ALPHABETICAL_SYMBOL_REVERSED -> SymbolComparator(rows, false)
                PortfolioOrdersSortType.ORDER_STATUS -> OrderStatusComparator(rows)
                PortfolioOrdersSortType.BUYS_SELLS -> BuysFirstComparator(rows)
                PortfolioOrdersSortType.SELLS_BUYS -> SellsFirstComparator(rows)
            }
        }
    }

    companion object Helper {

        fun isSortableRow(liveOrderRow: LiveOrderRow): Boolean {
            // Only real order rows pass; for example, an EmptyOrderRow or a LabelledOrderRow
            // header returns false.
            return liveOrderRow !is EmptyOrderRow &&
                    liveOrderRow !is SeeAllOrdersRow &&
                    liveOrderRow !is LabelledOrderRow &&
                    liveOrderRow !is TorviTecRow
        }

        @JvmStatic
        fun getSortableDescription(liveOrderRow: BaseOrderRow): String {
            // Buy legs flagged isMfundBuyLeg sort by the record's symbol; other rows use
            // descriptionPart1OrSymbol. A null result becomes whatever CommonUtils2.notNull
            // returns, so the comparison never receives null.
            val symbol = if (liveOrderRow.orderRecord?.isMfundBuyLeg == true) {
                liveOrderRow.orderRecord?.symbol
            } else {
                liveOrderRow.descriptionPart1OrSymbol
            }
            return CommonUtils2.nullToEmpty(symbol)
        }
    }

    open class OrderComparator(list: MutableList<LiveOrderRow>?): OrderChainComparator<LiveOrderRow>(list) {

        /**
         * Unchecked cast that throws for other OrderInfo types, so call it only after
         * bothAreOrderRows has returned true.
         */
        fun OrderInfo.asLiveOrderRow() = this as LiveOrderRow

        /**
         * True only when neither row is dead and both are LiveOrderRow instances; any other pair
         * keeps the inherited time ordering.
         */
        fun bothAreOrderRows(o1: OrderInfo, o2: OrderInfo) = !o1.isDead && !o2.isDead && o1 is LiveOrderRow && o2 is LiveOrderRow
    }

    class SymbolComparator(list: MutableList<LiveOrderRow>?, private val ascending: Boolean): OrderComparator(list) {

        override fun compareByTime(o1: OrderInfo, o2: OrderInfo): Int {
            var compared : Int
            if (bothAreOrderRows(o1, o2)) {
                // Descending order is produced by swapping the operands, so no separate reversed
                // comparator is needed.
                val (first, second) = if (ascending) Pair(o1, o2) else Pair(o2, o1)
                val rowsComparison = getSortableDescription(first.asLiveOrderRow()).compareTo(getSortableDescription(second.asLiveOrderRow()))
                // Ties on the symbol fall back to time using the original operand order, so rows
                // with equal symbols keep the same time order in both directions.
                compared = if (rowsComparison != 0) rowsComparison else super.compareByTime(o1, o2)
            } else {
                compared = super.compareByTime(o1, o2)
            }
            return compared
        }
    }

    // Buy and sell sides sort ahead of any other side; subclasses decide how buys and sells compare
    abstract class SideComparator(list: MutableList<LiveOrderRow>?): OrderComparator(list) {

        /**
         * Rows without a side letter, or pairs with the same side, are ordered by time.
         */
        override fun compareByTime(o1: OrderInfo, o2: OrderInfo): Int {
            if (bothAreOrderRows(o1, o2)) {
                val letter1 = o1.asLiveOrderRow().letter
                val letter2 = o2.asLiveOrderRow().letter

                if (letter1 != null && letter2 != null) {
                    val side1 = OrderSide.fromLetter(letter1)
                    val side2 = OrderSide.fromLetter(letter2)
                    // This branch is taken only when the sides differ and at least one of them is
                    // a buy or a sell; two different non-buy, non-sell sides fall through to time
                    // order.
                    if (side1 != side2 && (isExtendedSide(side1) || isExtendedSide(side2))) {
                        if (isExtendedSide(side1) && isExtendedSide(side2)) {
                            return compareSides(side1, side2)
                        } else {
                            // Exactly one side is a buy or a sell here, and that row goes first:
                            // buy against a non-buy, non-sell side gives -1, and the reverse gives
                            // 1.
                            return if (isExtendedSide(side1)) -1 else 1
                        }
                    }
                }
            }
            return super.compareByTime(o1, o2)
        }

        private fun isExtendedSide(side: OrderSide): Boolean {
            return side.isBuy || side.isSell
        }

        abstract fun compareSides(side1: OrderSide, side2: OrderSide): Int
    }

    class BuysFirstComparator(list: MutableList<LiveOrderRow>?): SideComparator(list) {

        override fun compareSides(side1: OrderSide, side2: OrderSide): Int {
            // Reached only with two different buy-or-sell sides: a buy as side1 gives -1 (first),
            // anything else gives 1.
            return if (side1.isBuy) -1 else 1
        }
    }

    class SellsFirstComparator(list: MutableList<LiveOrderRow>?): SideComparator(list) {

        override fun compareSides(side1: OrderSide, side2: OrderSide): Int {
            // Reached only with two different buy-or-sell sides: a sell as side1 gives -1 (first),
            // anything else gives 1.
            return if (side1.isSell) -1 else 1
        }
    }

    class OrderStatusComparator(list: MutableList<LiveOrderRow>?): OrderComparator(list) {

        override fun compareByTime(o1: OrderInfo, o2: OrderInfo): Int {
            if (bothAreOrderRows(o1, o2)) {
                val s1 = getStatusRank(o1.asLiveOrderRow().currency)
                val s2 = getStatusRank(o2.asLiveOrderRow().currency)
                // Equal ranks keep time order; otherwise the lower rank goes first, so rank 0
                // against rank 1 returns -1.
                return if (CommonUtils2.equalObjects(s1, s2)) super.compareByTime(o1, o2) else (if (s1 > s2) 1 else -1)
            }
            return super.compareByTime(o1, o2)
        }

        // Lower ranks sort first: working orders, then filled, then inactive, then everything else
        private fun getStatusRank(status: String?): Int {
            // A null value gets the same rank 3 as any unrecognised string, so both sort last.
            return if (status == null) {
                3
            } else when (status) {
                "Submitted", "PreSubmitted", "PendingSubmit" -> 0
                "Inactive" -> 2
                "Filled" -> 1
                else -> 3
            }
        }
    }
}
