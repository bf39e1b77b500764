/*
 * Defines the change-percent table column. Its cells show the record's change percent, sort with
 * the double comparator and tint their background by sign. The column supplies the text
 * extraction, and ChangePercentCell reuses it on each bind to pick a positive or negative drawable
 * and to set a spoken label.
 */
package app.impact.columns

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.columnids.MarketField
import app.model.BaseRow
import portfoliodata.Descriptor
import app.resources.AndroidResources
import app.sorting.ValueComparator
import utils.CommonUtils2
import atws.app.R
import atws.shared.ui.table.AbstractRecordColumn
import atws.shared.ui.table.RecordTextColumnBase
import atws.shared.util.BaseUIUtil
import control.ColumnDataSource
import control.Record

class ChangePercentColumn(name: String?, width: Int) : AbstractRecordColumn(name, width, Gravity.CENTER, R.id.COLUMN_1,
        AndroidResources.getString(R.string.GLOBAL_CHANGE_PCT)) {

    init {
        setCellLayout(R.layout.impact_change_column_cell)
        setHeaderLayout(R.layout.impact_table_header_cell)
        setComparator(ValueComparator.doubleComparator)
    }

    override fun setupTextView(textView: TextView?) {
        if (textView != null) {
            textView.text = title
            textView.gravity = gravity
        }
    }

    override fun getFieldIds() = arrayOf(MarketField.CHANGE_PERCENT)

    /**
     * Assumes every data source passed in is a Record; any other type fails the cast.
     */
    override fun extractText(record: ColumnDataSource) = (record as Record).changePercent

    override fun createHolder(view: View?) = ChangePercentCell(view, this, columnWidth)

    class ChangePercentCell(view: View?, val column: ChangePercentColumn, width: Int) : RecordTextColumnBase(view, R.id.TEXT, width) {
        // A null record gives an empty string, which getBackgroundResource treats like any other
        // text.
        override fun getRecordValue(record: Record?) = if (record != null) column.extractText(record) else ""

        // Returns 0 when the text is null or non-numeric, meaning no background. Example: a value
        // that isNegative accepts, such as "-1.25", picks the negative drawable, while "0.50"
        // picks the positive one.
        fun getBackgroundResource(text: String?): Int = when {
            text == null || BaseUIUtil.isNonNumeric(text) -> 0
            BaseUIUtil.isNegative(text) -> R.drawable.impact_quotes_negative
            else -> R.drawable.impact_quotes_positive
        }

        override fun bind(position: Int, tableRow: BaseRow<Descriptor, Any>) {
            super.bind(position, tableRow)
            val value = getCellText(tableRow)
            val backgroundResource = getBackgroundResource(value)
            // The background is cleared explicitly when there is no resource, so a reused cell
            // drops the previous row's tint.
            if (backgroundResource != 0) {
                textView.setBackgroundResource(backgroundResource)
            } else {
                textView.setBackgroundDrawable(null)
            }
            // Screen readers hear the change-percent label followed by the value; an empty value
            // sets no description.
            textView.contentDescription = if (CommonUtils2.isNotEmpty(value)) AndroidResources.getString(R.string.CHANGE_PERCENT) + " $value" else null
        }

        override fun useBackgroundColor() = false
    }
}
