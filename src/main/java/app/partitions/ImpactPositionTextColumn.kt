/*
 * Defines the leading text column of position rows and its cell. The cell feeds a position's ISIN,
 * its SEDOL and a portfolio status code into the impact cell's effect, flag and indicator slots.
 * The column requests the ISIN and SEDOL fields and creates its cell through createHolder, while
 * the portfolio holder factory returns null.
 */
package app.partitions

import android.view.Gravity
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.table.CellHolderInterface
import atws.shared.util.BaseUIUtil
import app.columnids.MarketField
import app.columns.PortfolioColumn
import control.Record
import app.impact.columns.ImpactColumn
import app.model.BaseRow
import portfolio.Position
import portfoliodata.Descriptor
import rows.PortfolioRow

class ImpactPositionTextColumn : PortfolioColumn("no", -1, 95, Gravity.START, R.id.COLUMN_0, *arrayOf("")) {

    override fun setupTextView(view: TextView?) {
        if (view != null) {
            view.text = title
            view.gravity = gravity
        }
    }

    override fun getPortfolioValue(position: Position): String? = position.getIsin()

    override fun getFieldIds(): Array<Int> = arrayOf(MarketField.ISIN, MarketField.SEDOL)

    override fun getRecordValue(record: Record): String? = record.getProviderStatus()

    fun getSedolValue(position: Position): String? = position.getSedol()

    /**
     * No portfolio cell holder is produced; this column's cells come from createHolder.
     */
    override fun createPortfolioHolder(view: View?): PortfolioCellHolder? = null

    override fun createHolder(view: View?): CellHolderInterface<*, *>? = ImpactPositionTextCell(view, this)

    class ImpactPositionTextCell(rowView: View?, column: ImpactPositionTextColumn) : ImpactColumn.ImpactCell(rowView, column) {

        override fun bindRow(e: BaseRow<Descriptor, Any>?) {
            // The row must be a PortfolioRow, or the cast throws.
            val h = (e as PortfolioRow).getTarget()
            if (h != null) {
                val col = column as ImpactPositionTextColumn
                val p = updateEffect(col.getPortfolioValue(h))
                val s = col.getSedolValue(h)

                // Short-circuit: updateFlag runs only when updateEffect reported no change.
                val hasAlternative = p || updateFlag(s)
                val i = BaseUIUtil.getPortfolioStatusCode(h, true)
                // Likewise, the indicator is updated only when neither earlier update reported a
                // change; any reported change invalidates the indicator parent's measure cache.
                if (hasAlternative || updateIndicator(i)) {
                    val cache = indicatorParent
                    cache?.invalidateMeasureCache()
                }

            }
        }
    }
}
