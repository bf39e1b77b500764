/*
 * Builds a scanner column whose text changes with the column's expanded level. At level 0 it shows
 * market cap. At level 1 it shows the P/E ratio with the dividend as a coloured second line.
 * MarketCapPeCell holds its column and asks it for both texts at each bind, so a level change
 * shows on the next bind.
 */
package scanners.quotes

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.columnids.MarketField
import app.model.BaseRow
import app.resources.AndroidResources
import utils.CommonUtils2
import atws.app.R
import atws.shared.ui.table.AbstractRecordColumn
import atws.shared.ui.table.ColumnHolder
import atws.shared.ui.table.RecordCellHolder
import atws.shared.util.BaseUIUtil
import control.ColumnDataSource
import control.Record
import portfoliodata.Descriptor

class MarketCapPeColumn(name: String?, width: Int) : AbstractRecordColumn(
    name,
    width,
    Gravity.END,
    R.id.COLUMN_2,
    *arrayOf<String>(AndroidResources.getString(R.string.MARKET_CAP), AndroidResources.getString(R.string.P_E_DIVIDEND))
) {
    init {
        setCellLayout(R.layout.column_cell_double_noprivacy)
        setHeaderLayout(R.layout.table_header_cell_scanner)
    }

    override fun setupTextView(textView: TextView?) {
        if (textView != null) {
            textView.text = getTitle()
            textView.gravity = getGravity()
        }
    }

    override fun getFieldIds(): Array<Int?>? {
        return arrayOf<Int?>(MarketField.MARKET_CAP, MarketField.PE, MarketField.DIVIDEND)
    }

    override fun extractText(record: ColumnDataSource): String? {
        // Level 0 gives marketCap and level 1 gives peRatio; any other level gives an empty
        // string. Each branch casts the record to Record.
        return when (getExpandedLevel()) {
            0 -> (record as Record).marketCap
            1 -> (record as Record).peRatio
            else -> {
                ""
            }
        }
    }

    /**
     * The dividend is returned only at level 1; every other level yields an empty string.
     */
    fun formatSecondaryText(record: ColumnDataSource): String? {
        return if (getExpandedLevel() == 1) {
            val dividend: String? = (record as Record).dividend
            dividend
        } else ""
    }

    override fun createHolder(view: View?): ColumnHolder<*, *>? {
        return MarketCapPeCell(view, this, getColumnWidth())
    }

    /**
     * Returning true lets this column take part in sorting.
     */
    override fun isSortable(): Boolean {
        return true
    }
}

class MarketCapPeCell(rootView: View?, column: MarketCapPeColumn, width: Int) :
    RecordCellHolder(rootView, R.id.text1, width) {
    /**
     * The column is kept so text extraction follows its current expanded level.
     */
    private val m_column: MarketCapPeColumn
    private val m_rootView: View?
    private val m_primaryText: TextView?
    private val m_secondaryText: TextView?
    override fun getRawValue(record: ColumnDataSource?): String? {
        // A null record gives an empty string rather than calling into the column.
        return if (record != null) m_column.extractText(record) else ""
    }

    fun formatSecondaryValue(record: ColumnDataSource?): String? {
        return if (record != null) m_column.formatSecondaryText(record) else ""
    }

    override fun setClickListener(listener: View.OnClickListener?) {
        if (m_rootView != null) {
            m_rootView.setOnClickListener(listener)
        }
    }

    /**
     * The primary view gets the level-dependent value, and the secondary view gets the dividend.
     * Non-numeric secondary text takes the theme's secondary text colour. Numeric text is coloured
     * by its value, with a flag set when the row's value state is 6.
     */
    override fun bind(pos: Int, row: BaseRow<Descriptor?, Any?>) {
        val rec: ColumnDataSource? = AbstractRecordColumn.getRecord(row)
        if (m_primaryText != null) {
            m_primaryText.text = CommonUtils2.nullToEmpty(getRawValue(rec))
        }
        if (m_secondaryText != null) {
            val text: String? = formatSecondaryValue(rec)
            m_secondaryText.text = CommonUtils2.nullToEmpty(text)
            m_secondaryText.setTextColor(
                if (BaseUIUtil.isNonNumeric(text)) BaseUIUtil.getThemeColor(
                    context,
                    R.attr.secondary_text
                ) else BaseUIUtil.getColorForValue(text, getValueState(row) == 6, context)
            )
        }
    }

    init {
        m_column = column
        m_rootView = rootView
        // Either text view may be absent or the root null; bind then skips that view.
        m_primaryText = if (m_rootView != null) m_rootView.findViewById<TextView?>(R.id.text1) else null
        m_secondaryText = if (m_rootView != null) m_rootView.findViewById<TextView?>(R.id.text2) else null
    }
}
