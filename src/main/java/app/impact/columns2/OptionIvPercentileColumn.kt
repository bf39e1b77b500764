/*
 * Shows a record's implied volatility percentile as a right-aligned table column. The column
 * subscribes to one market field, reads the text from the Record, and gives each cell to
 * IvPercentileViewHolder, which fills only the first text view of a two-line cell layout.
 */
package app.impact.columns2

import android.view.Gravity
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.table.AbstractRecordColumn
import atws.shared.ui.table.ColumnHolder
import atws.shared.ui.table.RecordCellHolder
import app.columnids.MarketField
import control.ColumnDataSource
import control.Record
import app.model.BaseRow
import portfoliodata.Descriptor
import app.resources.AndroidResources

class OptionIvPercentileColumn(columnId: String, priority: Int) :
    AbstractRecordColumn(
        columnId, priority, Gravity.END, R.id.COLUMN_1,
        *arrayOf(AndroidResources.getString(R.string.OPTION_IV_PERCENTILE_))
    ) {

    class IvPercentileViewHolder(
        view: View, private val column: OptionIvPercentileColumn, data: Int
    ) : RecordCellHolder(view, R.id.text1, data) {
        init {
            // The shared double-line layout also has a second text view, so it is blanked once
            // when the holder is created because this column never fills it.
            view.findViewById<TextView>(R.id.text2).text = ""
        }

        /**
         * A null percentile becomes an empty string, so a record without one shows a blank cell.
         */
        override fun getRawValue(record: ColumnDataSource): String {
            return column.extractText(record) ?: ""
        }

        /**
         * Left empty, so binding a row adds nothing beyond what RecordCellHolder already does.
         */
        override fun bindRow(row: BaseRow<Descriptor, Any>) {}

        override fun useBackgroundColor(): Boolean {
            return false
        }
    }

    override fun setupTextView(text1: TextView?) {
        text1?.let {
            it.text = title
            it.gravity = gravity
        }
    }

    override fun getFieldIds(): Array<Int> {
        return arrayOf(MarketField.OPTION_IMPLIED_VOL)
    }

    /**
     * The cast assumes every data source given to this column is a Record; any other type throws
     * ClassCastException.
     */
    override fun extractText(record: ColumnDataSource): String? {
        return (record as Record).impliedVolPercentile()
    }

    override fun createHolder(view: View): ColumnHolder<out BaseRow<*, *>, *> {
        return IvPercentileViewHolder(view, this, columnWidth)
    }

    /**
     * Every instance uses the two-line cell layout and the shared header layout.
     */
    init {
        setCellLayout(R.layout.impact_column_cell_double_noprivacy)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }
}
