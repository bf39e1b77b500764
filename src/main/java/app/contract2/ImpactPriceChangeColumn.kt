/*
 * Builds an end-aligned record column whose cell shows a contract description above its price
 * change. The column reads both strings from a Record, using extractText for the description and
 * getPriceChangeText for the change. It declares the DESCRIPTION and CHANGE market fields and
 * sorts with a string comparator. createHolder gives each cell a PriceChangeHolder. That holder
 * fetches both strings back through its column, then colours and writes them in bind according to
 * the row's value state.
 */
package app.contract2

import android.view.Gravity
import android.view.View
import android.widget.TextView
import atws.app.R
import app.columnids.MarketField
import app.model.BaseRow
import app.navigation.AppPlatformHolder
import app.resources.AndroidResources
import app.sorting.ValueComparator
import app.text.CommonUtils2
import atws.shared.ui.table.AbstractRecordColumn
import atws.shared.ui.table.ColoredTextViewHolder
import atws.shared.ui.table.ColumnDecorations
import atws.shared.ui.table.ColumnHolder
import atws.shared.ui.table.RecordCellHolder
import control.ColumnDataSource
import control.Record
import portfoliodata.Descriptor

class ImpactPriceChangeColumn(id: String?, width: Int, vararg titles: String) :
    AbstractRecordColumn(id, width, Gravity.END, R.id.COLUMN_1, *titles) {


    /**
     * Uses the localized impact price change string as the only header title.
     */
    constructor(id: String?, width: Int) : this(
        id,
        width,
        AndroidResources.getString(R.string.IMPACT_PRICE_CHANGE)
    )

    /**
     * Sets the two-line cell layout, the impact header layout and string-based sorting once, for
     * every constructor.
     */
    init {
        setCellLayout(R.layout.impact_column_cell_double_noprivacy)
        setHeaderLayout(R.layout.impact_table_header_cell)
        setComparator(ValueComparator.stringComparator)
    }

    override fun getFieldIds(): Array<Int?> {
        return arrayOf(MarketField.DESCRIPTION, MarketField.CHANGE)
    }

    /**
     * The unchecked cast means any ColumnDataSource that is not a Record throws ClassCastException
     * here. The same holds in getPriceChangeText.
     */
    override fun extractText(record: ColumnDataSource): String? {
        return (record as Record).contractDescription
    }

    fun getPriceChangeText(record: ColumnDataSource): String? {
        return (record as Record).change
    }

    override fun createHolder(view: View?): ColumnHolder<*, *>? {
        return PriceChangeHolder(
            view,
            this,
            columnWidth
        )
    }

    /**
     * The header text view gets the column title and the column's END gravity.
     */
    override fun setupTextView(view: TextView?) {
        view?.apply {
            text = title
            gravity = this@ImpactPriceChangeColumn.getGravity()
        }
    }

    class PriceChangeHolder(itemView: View?, val column: ImpactPriceChangeColumn, width: Int) :
        RecordCellHolder(
            itemView, R.id.text1,
            width
        ) {
        val primaryText = itemView?.findViewById<TextView>(R.id.text1) // description
        val secondaryText = itemView?.findViewById<TextView>(R.id.text2) // price change

        /**
         * A null source gives "" instead of null, so the cell text is never null from this path.
         */
        override fun getRawValue(cds: ColumnDataSource?): String? {
            return if (cds != null) {
                column.extractText(
                    cds
                )
            } else ""
        }

        /**
         * Returns "" when the row has no record. Otherwise it returns the record's change, which
         * may still be null.
         */
        fun getChangeText(row: BaseRow<*, *>?): String? {
            val record = AbstractRecordColumn.getRecord(row)
            return if (record != null) column.getPriceChangeText(record) else ""
        }

        /**
         * State 2 with invalid text shows "???" and state 4 clears both lines. Every other state
         * draws pips, colours and text. The colour from computeColor is worked out before the
         * branch and is used only in that last case.
         */
        override fun bind(index: Int, row: BaseRow<Descriptor, Any?>) {
            val valueState = getValueState(row)
            var color = computeColor(row, valueState)
            when {
                valueState == 2 && !isTextValid() -> {
                    primaryText?.text = "???"
                    secondaryText?.text = ""
                }

                valueState == 4 -> {
                    primaryText?.text = ""
                    secondaryText?.text = ""
                }

                else -> {
                    ColumnDecorations.setPips(
                        ColoredTextViewHolder.asRecordWrapper(
                            row
                        ), primaryText, getCellText(row)
                    )
                    primaryText?.setTextColor(color)
                    // In state 6 the change line takes the same colour as the description.
                    // Otherwise the settings provider picks a colour from the change string
                    // itself, so the text it receives must match what is then shown.
                    secondaryText?.setTextColor(
                        if (valueState == 6) {
                            color
                        } else {
                            AppPlatformHolder.getSettingsProvider()
                                .getValueColor(getChangeText(row), getContext())
                        }
                    )

                    // nullToEmpty makes missing values show as blank lines instead of stale text.
                    primaryText?.text = CommonUtils2.nullToEmpty(getCellText(row))
                    secondaryText?.text = CommonUtils2.nullToEmpty(getChangeText(row))
                }
            }
        }
    }

}
