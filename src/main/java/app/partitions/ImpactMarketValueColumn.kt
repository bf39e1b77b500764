/*
 * Defines a centered market value column for the partitioned portfolio table and its cell holder.
 * The column takes values from a position's owner or a record's market value. The nested cell
 * formats its text through the column and renders favourite rows in italic.
 */
package app.partitions

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.TextView
import atws.app.R
import app.columns.PortfolioColumn
import control.Record
import app.model.BaseRow
import portfolio.Position
import portfoliodata.Descriptor
import app.resources.AndroidResources
import app.text.CommonUtils2

class ImpactMarketValueColumn(id: String?, width: Int) : PortfolioColumn(id, -1, width, Gravity.CENTER, R.id.COLUMN_2, *arrayOf(AndroidResources.getString(R.string.MKT_VALUE))) {

    init {
        setCellLayout(R.layout.impact_privacy_column_cell)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }

    override fun setupTextView(view: TextView?) {
        if (view != null) {
            view.text = title
            view.gravity = gravity
        }
    }

    override fun createPortfolioHolder(rowView: View?): PortfolioCellHolder = ImpactMarketValueCell(rowView, this, getFixedWidth())

    override fun getPortfolioValue(position: Position): String? = position.getOwner()

    override fun getRecordValue(record: Record): String? = record.getMarketValue()

    override fun getFieldIds(): Array<Int> = emptyArray()

    class ImpactMarketValueCell(rowView: View?, private val column: ImpactMarketValueColumn, extraWidth: Int) : PortfolioCellHolder(rowView, R.id.TEXT, extraWidth) {

        override fun formatCell(h: Position?): String? {
            // A null position yields an empty string rather than null.
            return if (h != null) column.getPortfolioValue(h) else ""
        }

        override fun bind(i: Int, tableRow: BaseRow<Descriptor, Any>) {
            val s = getCellText(tableRow)
            // The text and italic style for favourites are applied only when isNotEmpty returns true
            // for the cell text; otherwise the cell is cleared.
            if (CommonUtils2.isNotEmpty(s)) {
                textView.text = s
                // A row reaching this branch must resolve to a position through getPortfolioRow,
                // since the result is asserted non-null; favourites render italic, other rows
                // normal.
                textView.setTypeface(textView.typeface, if (PortfolioColumn.getPortfolioRow(tableRow)!!.isFavorite) Typeface.ITALIC else Typeface.NORMAL)
            } else {
                textView.text = ""
            }

        }
    }
}
