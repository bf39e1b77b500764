/*
 * Shows an option row's price with a second line of adjustment text colored by sign. The column
 * supplies values from a Record or a Position, and its cell holder binds the price into text1 and
 * the adjustment into text2. Record rows show the last price, while position rows show the
 * position's base code in the price view.
 */
package atws.impact.options

import android.view.View
import android.widget.TextView
import app.columnids.MarketField
import app.model.BaseRow
import app.resources.AndroidResources
import app.text.CommonUtils2
import atws.app.R
import atws.shared.ui.table.AdjustableTextView
import atws.shared.ui.table.ColoredTextViewHolder
import atws.shared.ui.table.ColumnDecorations
import atws.shared.util.BaseUIUtil
import app.columns.PortfolioColumn
import control.Record
import portfolio.Position
import portfoliodata.Descriptor

/**
 * The column has a single header title, the last-price label.
 */
class LastPriceColumn(name: String?, num: Int) : PortfolioColumn(name, num, R.id.COLUMN_1, *arrayOf(AndroidResources.getString(R.string.LAST))) {

    init {
        setCellLayout(R.layout.impact_column_cell_double)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }

    override fun setupTextView(view: TextView?) {
        view?.run {
            text = this@LastPriceColumn.title
            gravity = this@LastPriceColumn.gravity
        }
    }

    override fun createPortfolioHolder(v: View?): PortfolioColumn.PortfolioCellHolder? {
        return LastPriceCellHolder(v, this, columnWidth)
    }

    override fun getPortfolioValue(pos: Position): String? {
        return pos.getBaseCode()
    }

    /**
     * The last price and moneyness fields are the two market fields this column lists.
     */
    override fun getFieldIds(): Array<Int?> = arrayOf(MarketField.LAST_PRICE, MarketField.MONEYNESS)

    override fun getRecordValue(rec: Record): String = rec.lastPrice

    fun getPositionDisplayText(pos: Position): String = pos.getAdjustment()

    class LastPriceCellHolder(v: View?, val column: LastPriceColumn, i: Int) : PortfolioColumn.PortfolioCellHolder(v, R.id.text1, i) {
        val priceView: AdjustableTextView? = v?.findViewById<AdjustableTextView?>(R.id.text1)
        val changeView: AdjustableTextView? = v?.findViewById<AdjustableTextView?>(R.id.text2)

        override fun formatCell(pos: Position?): String? {
            if (pos == null) return ""
            return column.getPortfolioValue(pos)
        }

        fun getChangeText(row: BaseRow<*, *>?) : String {
            // A row without a position gives an empty second line.
            val pos = PortfolioColumn.getPortfolioRow(row) ?: return ""
            return column.getPositionDisplayText(pos)
        }

        override fun bind(i: Int, row: BaseRow<Descriptor, Any>) {
            // The pips decoration is applied to the price view from the same cell text that is
            // written on the next line.
            ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), priceView, getCellText(row))
            priceView?.text = CommonUtils2.nullToEmpty(getCellText(row))

            // Adjustment text equal to "ITM" is passed as "1" and anything else as "-1". ITM
            // therefore gets the positive sign color, and every other value, blank included, gets
            // the negative one.
            changeView?.setTextColor(BaseUIUtil.getSignColor(if (getChangeText(row).equals("ITM")) "1" else "-1", getDefaultTextColor()))
            changeView?.text = CommonUtils2.nullToEmpty(getChangeText(row))
        }

    }
}
