/*
 * Renders an option-chain price cell that shows either the ask or the bid, chosen by the column's
 * expandedLevel: ASK_MODE gives the ask, BID_MODE gives the bid, and any other level gives an
 * empty cell. The column reads the raw price from the Record. Its cell holder formats that price
 * with the contract's currency, puts a mode-specific bubble background behind non-blank prices and
 * picks the text color. The holder reads expandedLevel on every bind, so changing the mode and
 * then rebinding switches a cell between ask and bid.
 */
package atws.impact.options

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import app.columnids.MarketField
import app.model.BaseRow
import app.model.DisplayItem
import app.resources.AndroidResources
import utils.CommonUtils2
import atws.app.R
import atws.shared.ui.table.AbstractRecordColumn
import atws.shared.ui.table.CellHolderInterface
import atws.shared.ui.table.RecordTextColumnBase
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil
import control.ColumnDataSource
import control.Record
import portfoliodata.Descriptor

class AskBidPriceColumn(columnName: String?, orderNumber: Int) : AbstractRecordColumn(
        columnName,
        orderNumber,
        Gravity.CENTER,
        R.id.COLUMN_1,
        *arrayOf(AndroidResources.getString(R.string.ASK_PRICE), AndroidResources.getString(R.string.BID_PRICE))
) {
    init {
        setCellLayout(R.layout.impact_change_column_cell)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }

    override fun setupTextView(dataView: TextView?) {
        dataView?.run {
            text = this@AskBidPriceColumn.title
            gravity = this@AskBidPriceColumn.gravity
        }
    }

    override fun getFieldIds(): Array<Int?> {
        // Both price fields are listed whatever the current mode, so one column definition serves
        // both ask and bid.
        return arrayOf(MarketField.BID_PRICE, MarketField.ASK_PRICE)
    }

    override fun extractText(rec: ColumnDataSource): String {
        rec as Record
        return when (expandedLevel) {
            ImpactOptionChainFragment.ASK_MODE -> rec.ask.orEmpty()
            ImpactOptionChainFragment.BID_MODE -> rec.bid.orEmpty()
            else -> ""
        }
    }

    override fun createHolder(v: View?): CellHolderInterface<*, *> {
        return AskBidPriceCellHolder(v, this, columnWidth)
    }

    class AskBidPriceCellHolder(
            val cellView: View?,
            val column: AskBidPriceColumn,
            i: Int,
    ) : RecordTextColumnBase(cellView, R.id.TEXT, i) {
        /**
         * The three colors are resolved once from the cell view's theme when the holder is built,
         * not on each bind.
         */
        val askColor: Int = BaseUIUtil.getThemeColorForView(cellView, R.attr.impact_blue)
        val bidColor: Int = BaseUIUtil.getThemeColorForView(cellView, R.attr.impact_red)
        val selectedColor: Int = BaseUIUtil.getThemeColorForView(cellView, R.attr.colorOnPrimary)
        var currency: String? = null

        override fun getRecordValue(rec: Record?): String {
            if (rec == null) return ""
            // A null record gives an empty string; otherwise the mode's raw price is formatted
            // with the currency cached by the latest bind.
            return QuoteFormatUtil.formatQuotePrice(column.extractText(rec), currency)
        }

        // return a background resource for ask/bid row, or 0 when the row has no value.
        @DrawableRes
        fun getBubbleResource(row: BaseRow<Descriptor, Any>): Int {
            val rec = AbstractRecordColumn.getRecord(row) as Record
            if (!CommonUtils2.isNotBlank(getRecordValue(rec))) return 0
            // A busy row gets the selected variant of the bubble. For example, ASK_MODE on a busy
            // row yields impact_bubble_ask_selected, and BID_MODE on an idle row yields
            // impact_bubble_bid.
            return if (column.expandedLevel == ImpactOptionChainFragment.ASK_MODE) {
                if (row.isBusy()) R.drawable.impact_bubble_ask_selected else R.drawable.impact_bubble_ask
            } else {
                if (row.isBusy()) R.drawable.impact_bubble_bid_selected else R.drawable.impact_bubble_bid
            }
        }

        override fun bind(idx: Int, row: BaseRow<Descriptor, Any>) {
            if (row is DisplayItem) {
                // The currency is cached before super.bind because getRecordValue reads it. For a
                // row that is not a DisplayItem, the currency of the previously bound row is kept.
                currency = (row.source as ImpactOptionChainSubscription.OptionContract).currency
            }
            super.bind(idx, row)
            val bubbleResource = getBubbleResource(row)
            if (bubbleResource != 0) {
                textView.setBackgroundResource(bubbleResource)
            } else {
                // Clearing the background removes any bubble left from an earlier row when this
                // view is reused for a row without a value.
                textView.setBackgroundDrawable(null)
            }
        }

        override fun getDefaultColor(row: BaseRow<*, *>) = when {
            // A busy row always takes the selected color, ahead of the ask or bid color.
            row.isBusy() -> selectedColor
            column.expandedLevel == ImpactOptionChainFragment.ASK_MODE -> askColor
            else -> bidColor
        }

        override fun useBackgroundColor(): Boolean {
            return false
        }

        override fun useDynamicColor(): Boolean {
            return false
        }
    }

}
