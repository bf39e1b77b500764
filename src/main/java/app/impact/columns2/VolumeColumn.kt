/*
 * Shows traded volume on the first line and average daily volume on the second line of one
 * right-aligned column. The column subscribes to both market fields. VolumeViewHolder fills the
 * first line through getCellText and the second line through the column's getVolumeValue, and both
 * values are read from the row's Record.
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
import app.resources.AndroidResources

class VolumeColumn(columnId: String, priority: Int) :
    AbstractRecordColumn(
        columnId, priority, Gravity.END, R.id.COLUMN_1,
        *arrayOf(AndroidResources.getString(R.string.VOL_AVG_VOL))
    ) {

    class VolumeViewHolder(
        view: View, private val column: VolumeColumn, data: Int
    ) : RecordCellHolder(view, R.id.text1, data) {
        private val volumeView: TextView = view.findViewById(R.id.text1)
        private val avgVolumeView: TextView = view.findViewById(R.id.text2)

        /**
         * A null volume becomes an empty string instead of null text.
         */
        override fun getRawValue(record: ColumnDataSource): String {
            return column.extractText(record) ?: ""
        }

        /**
         * Falls back to an empty string when the row has no record or the record has no average
         * volume, so bind always has a string to write.
         */
        private fun getSecondaryText(row: BaseRow<*, *>): String {
            val rec = AbstractRecordColumn.getRecord(row)
            var result = ""
            rec?.let {
                column.getVolumeValue(rec)?.let { result = it }
            }
            return result
        }

        /**
         * Both lines are written on every bind, so each value is set anew for each row.
         */
        override fun bind(position: Int, row: BaseRow<*, *>) {
            volumeView.text = getCellText(row)
            avgVolumeView.text = getSecondaryText(row)
        }
    }

    override fun setupTextView(text1: TextView?) {
        text1?.let {
            it.text = title
            it.gravity = gravity
        }
    }

    override fun getFieldIds(): Array<Int> {
        return arrayOf(MarketField.VOLUME, MarketField.AVG_DAILY_VOLUME)
    }

    /**
     * Despite its name, this supplies the second line, which is the record's average daily volume;
     * the cast assumes a Record.
     */
    private fun getVolumeValue(item: ColumnDataSource): String? {
        return (item as Record).avgDailyVolume()
    }

    /**
     * The first line is the record's volume, and the cast again assumes a Record.
     */
    override fun extractText(record: ColumnDataSource): String? {
        return (record as Record).volume
    }

    override fun createHolder(view: View): ColumnHolder<out BaseRow<*, *>, *> {
        return VolumeViewHolder(view, this, columnWidth)
    }

    init {
        setCellLayout(R.layout.impact_column_cell_double_noprivacy)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }
}
