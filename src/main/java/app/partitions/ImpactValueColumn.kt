/*
 * Defines the value column of the impact portfolio table. Its double-line cell shows a position
 * value above a quantity, both in the same state colour. getPortfolioValue builds the value text
 * from the position owner: it is prefixed by the common portfolio's row id when that exists, and
 * otherwise suffixed by the spread. The cell also applies pips decoration and, while a screen
 * reader is active, a spoken description pairing value and quantity.
 */
package app.partitions

import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.table.AdjustableTextView
import atws.shared.ui.table.ColoredTextViewHolder
import atws.shared.ui.table.ColumnDecorations
import atws.shared.util.AccessibilityUtils
import app.columnids.MarketField
import app.columns.PortfolioColumn
import control.Control
import control.Record
import app.model.BaseRow
import portfolio.Position
import portfoliodata.Descriptor
import app.resources.AndroidResources
import utils.CommonUtils2
import uportfolio.UPortfolioType

class ImpactValueColumn(id: String?, width: Int) : PortfolioColumn(id, width, R.id.COLUMN_1, *arrayOf(AndroidResources.getString(R.string.IMPACT_VALUE_POS))) {

    init {
        setCellLayout(R.layout.impact_column_cell_double)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }

    override fun setupTextView(view: TextView?) {
        if (view != null) {
            view.text = title
            view.gravity = gravity
            setupAccessibility(view)
        }
    }

    private fun setupAccessibility(view: TextView) {
        AccessibilityUtils.postColumnDelegate(view)
        // The header description joins both labels with a slash because the column shows two
        // values.
        view.contentDescription = AndroidResources.getString(R.string.POSITION_VALUE) + "/" + AndroidResources.getString(R.string.POSITION_QUANTITY)
    }

    override fun createPortfolioHolder(view: View?): PortfolioCellHolder = ImpactValueCell(view, this, getFixedWidth())

    override fun getPortfolioValue(position: Position): String {
        // A position without an owner yields an empty value.
        var valueText = position.getOwner() ?: return ""
        val rowPrefix = Control.getInstance().getPortfolio(UPortfolioType.COMMON)?.getPortfolioRowId()
        // Example: owner "100" with row id "A-" gives "A-100"; with no row id and spread "5" it
        // gives "100 5". The spread is added only when there is no prefix.
        if (rowPrefix != null) {
            valueText = rowPrefix + valueText
        } else {
            val spread = position.getSpread()
            if (spread != null) {
                valueText += " $spread"
            }
        }
        return valueText
    }

    fun getQuantity(position: Position): String? = position.getAlternateId()

    override fun getFieldIds(): Array<Int> = arrayOf(MarketField.MARKET_VALUE, MarketField.POSITION, MarketField.CURRENCY)

    override fun getRecordValue(record: Record): String? = record.getMarketValue()

    class ImpactValueCell(private val rowView: View?, private val column: ImpactValueColumn, extraWidth: Int) : PortfolioCellHolder(rowView, R.id.text1, extraWidth) {
        // Both views are looked up from the row view; a null row view leaves them null, and the ?.
        // calls below then skip them.
        private val valueText = rowView?.findViewById<AdjustableTextView>(R.id.text1)
        private val quantityText = rowView?.findViewById<AdjustableTextView>(R.id.text2)

        override fun formatCell(h: Position?): String? {
            return if (h != null) column.getPortfolioValue(h) else ""
        }

        fun buildContentDescription(e: BaseRow<*, *>?): String {
            return AndroidResources.getString(R.string.POSITION_VALUE) + " " + getCellText(e) + " " +
                    AndroidResources.getString(R.string.POSITION_QUANTITY) + " " + getQuantityText(e)
        }

        fun getQuantityText(e: BaseRow<*, *>?): String? {
            val h = PortfolioColumn.getPortfolioRow(e)
            return if (h != null) column.getQuantity(h) else ""
        }

        override fun bind(i: Int, tableRow: BaseRow<Descriptor, Any>) {
            val state = getValueState(tableRow)
            // One colour, derived from the row's value state, is applied to both lines.
            val color = computeColor(tableRow, state)
            val wrapper = ColoredTextViewHolder.asRecordWrapper(tableRow)
            ColumnDecorations.setPips(wrapper, valueText, getCellText(tableRow))

            valueText?.setTextColor(color)
            quantityText?.setTextColor(color)

            // Null texts become empty, so each bind overwrites both lines.
            valueText?.text = CommonUtils2.nullToEmpty(getCellText(tableRow))
            quantityText?.text = CommonUtils2.nullToEmpty(getQuantityText(tableRow))

            // The content description is rebuilt on each bind only while a screen reader is
            // active, reading as the value label, the value, the quantity label and the quantity.
            if (AccessibilityUtils.isScreenReaderActive(rowView?.context)) {
                rowView?.contentDescription = buildContentDescription(tableRow)
            }
        }
    }
}
