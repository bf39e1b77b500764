/*
 * Shows an option's break-even price with its break-even percent under it, taking the ask-side or
 * bid-side values according to the column's expandedLevel. The column extracts the raw strings
 * from the Record. Its cell holder formats the price with the row's currency and writes the price
 * and the percent into two separate text views. Levels other than ASK_MODE and BID_MODE give empty
 * text in both views.
 */
package atws.impact.options

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.columnids.MarketField
import app.model.BaseRow
import app.model.DisplayItem
import app.resources.AndroidResources
import utils.CommonUtils2
import atws.app.R
import atws.shared.ui.table.AbstractRecordColumn
import atws.shared.ui.table.CellHolderInterface
import atws.shared.ui.table.RecordCellHolder
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil
import control.ColumnDataSource
import control.Record
import portfoliodata.Descriptor

class BreakEvenColumn(columnName: String?, orderNumber: Int) : AbstractRecordColumn(
        columnName,
        orderNumber,
        Gravity.START,
        R.id.COLUMN_1,
        *arrayOf(AndroidResources.getString(R.string.BREAK_EVEN), AndroidResources.getString(R.string.BREAK_EVEN))
) {
    init {
        setCellLayout(R.layout.impact_column_cell_break_even)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }

    override fun setupTextView(view: TextView?) {
        view?.run {
            text = this@BreakEvenColumn.title
            gravity = this@BreakEvenColumn.gravity
        }
    }

    override fun getFieldIds(): Array<Int?> {
        return arrayOf(MarketField.BREAK_EVEN,
                MarketField.ASK_BREAK_EVEN, MarketField.BID_BREAK_EVEN,
                MarketField.BREAK_EVEN_PERCENT, MarketField.MARK_PRICE)
    }

    override fun extractText(rec: ColumnDataSource): String {
        rec as Record
        return when (expandedLevel) {
            ImpactOptionChainFragment.ASK_MODE -> rec.askBreakEven.orEmpty() // ask
            ImpactOptionChainFragment.BID_MODE -> rec.bidBreakEven.orEmpty() // bid
            else -> ""
        }
    }

    /**
     * Supplies the percent shown under the price, using the same mode choice as extractText:
     * ASK_MODE reads askBreakEvenPercent and BID_MODE reads bidBreakEvenPercent.
     */
    fun getSecondaryBreakEvenText(rec: ColumnDataSource): String {
        rec as Record
        return when (expandedLevel) {
            ImpactOptionChainFragment.ASK_MODE -> rec.askBreakEvenPercent.orEmpty()
            ImpactOptionChainFragment.BID_MODE -> rec.bidBreakEvenPercent.orEmpty()
            else -> ""
        }
    }

    override fun createHolder(v: View?): CellHolderInterface<*, *> {
        return BreakEvenCellHolder(v, this, columnWidth)
    }

    class BreakEvenCellHolder(v: View?, val column: BreakEvenColumn, i: Int) : RecordCellHolder(v, R.id.text1, i) {
        val primaryView: TextView? = v?.findViewById<TextView?>(R.id.text1)
        val secondaryView: TextView? = v?.findViewById<TextView?>(R.id.text2)
        var currency: String? = null

        override fun getRawValue(rec: ColumnDataSource?): String? {
            if (rec == null) return ""
            // Formats the mode's break-even value with the currency cached by bind; a null record
            // yields an empty string.
            return QuoteFormatUtil.formatQuotePrice(column.extractText(rec), currency)
        }

        fun getSecondaryText(row: BaseRow<*, *>?): String? {
            val rec = AbstractRecordColumn.getRecord(row)
            // A row with no record gives an empty string rather than null.
            return rec?.let { column.getSecondaryBreakEvenText(it) } ?: ""
        }

        override fun bind(i: Int, row: BaseRow<Descriptor, Any>) {
            if (row is DisplayItem) {
                // The currency is cached before getCellText runs because getRawValue formats with
                // it. Rows that are not a DisplayItem keep the earlier currency.
                currency = (row.source as ImpactOptionChainSubscription.OptionContract).currency
            }

            val breakEvenText = getCellText(row)
            val secondaryText = getSecondaryText(row)

            primaryView?.text = CommonUtils2.nullToEmpty(breakEvenText)
            secondaryView?.text = CommonUtils2.nullToEmpty(secondaryText)

            // The visibility of both views follows the primary break-even text, so the percent
            // shows only alongside a non-blank price.
            BaseUIUtil.setVisible(primaryView, CommonUtils2.isNotBlank(breakEvenText))
            BaseUIUtil.setVisible(secondaryView, CommonUtils2.isNotBlank(breakEvenText))
        }
    }

}
