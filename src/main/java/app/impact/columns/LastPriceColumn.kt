/*
 * Defines the last-price table column, aligned to the end and sorted with the double comparator.
 * LastPriceCell reads the record's last price through the column and adds pip decoration, dynamic
 * colouring and a spoken label.
 */
package app.impact.columns

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.columnids.MarketField
import app.model.BaseRow
import app.resources.AndroidResources
import app.sorting.ValueComparator
import utils.CommonUtils2
import atws.app.R
import atws.shared.ui.table.AbstractRecordColumn
import atws.shared.ui.table.ColoredTextViewHolder
import atws.shared.ui.table.ColumnDecorations
import atws.shared.ui.table.RecordCellHolder
import control.ColumnDataSource
import control.Record

class LastPriceColumn(name: String?, width: Int) : AbstractRecordColumn(name, width, Gravity.END, R.id.COLUMN_1,
        *arrayOf(AndroidResources.getString(R.string.LAST_PRICE))) {

    init {
        setCellLayout(R.layout.impact_column_cell)
        setHeaderLayout(R.layout.impact_table_header_cell)
        setComparator(ValueComparator.doubleComparator)
    }

    override fun setupTextView(textView: TextView?) {
        if (textView != null) {
            textView.text = title
            textView.gravity = gravity
        }
    }

    override fun getFieldIds() = arrayOf(MarketField.LAST_PRICE)

    /**
     * Casts to Record; any other data source fails the cast.
     */
    override fun extractText(record: ColumnDataSource) = (record as Record).lastPrice

    override fun createHolder(view: View?) = LastPriceCell(view, this, columnWidth)

    class LastPriceCell(view: View?, val column: LastPriceColumn, width: Int) : RecordCellHolder(view, R.id.TEXT, width) {

        override fun bindValue(row: BaseRow<*, *>?, pos: Int) {
            // Pip decoration is applied to the text view before the parent's bindValue runs; the
            // cell text is then read again to build the description.
            ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), textView, getCellText(row))
            super.bindValue(row, pos)
            val text = getCellText(row)
            // The description pairs the last-price label with the value; an empty value clears it.
            textView.contentDescription = if (CommonUtils2.isNotEmpty(text)) AndroidResources.getString(R.string.LAST_PRICE) + " $text" else null
        }

        // A null record gives an empty string instead of null.
        override fun getRawValue(record: ColumnDataSource?) = if (record != null) column.extractText(record) else ""

        override fun useBackgroundColor() = false

        // Colouring is dynamic, and the background colour is turned off above.
        override fun useDynamicColor() = true
    }
}
