/*
 * Builds the price column of a scanner table, with the last price on top and the change with its
 * percent below. PriceCell puts a rounded shape drawable behind the price text. At each bind it
 * recolours that fill with the change colour, or shows placeholders for certain value states. The
 * column formats the texts, and the cell decides the colours and placeholders.
 */
package scanners.quotes

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.columnids.MarketField
import app.model.BaseRow
import app.resources.AndroidResources
import app.sorting.ValueComparator
import utils.CommonUtils2
import atws.app.R
import atws.shared.ui.table.AbstractRecordColumn
import atws.shared.ui.table.ColumnDecorations
import atws.shared.ui.table.ColumnHolder
import atws.shared.ui.table.ColoredTextViewHolder
import atws.shared.ui.table.RecordCellHolder
import atws.shared.util.BaseUIUtil
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import control.ColumnDataSource
import control.Record
import portfoliodata.Descriptor

class PriceColumn(name: String?, width: Int) : AbstractRecordColumn(
    name,
    width,
    Gravity.END,
    R.id.COLUMN_3,
    *arrayOf<String>(AndroidResources.getString(R.string.PRICE))
) {
    init {
        setCellLayout(R.layout.column_cell_double_noprivacy)
        setHeaderLayout(R.layout.table_header_cell_scanner)
        // A double comparator makes sorting compare prices as numbers rather than as strings.
        comparator = ValueComparator.doubleComparator
    }

    override fun setupTextView(textView: TextView?) {
        if (textView != null) {
            textView.text = getTitle()
            textView.gravity = getGravity()
        }
    }

    override fun getFieldIds(): Array<Int?>? {
        // The last price, change and change percent fields are requested for this column.
        return arrayOf<Int?>(MarketField.LAST_PRICE, MarketField.CHANGE, MarketField.CHANGE_PERCENT)
    }

    override fun extractText(record: ColumnDataSource): String? {
        return (record as Record).lastPrice
    }

    /**
     * For change "1.25" and changePercent "0.5%" the result is "1.25 (0.5%)". An empty percent
     * gives "1.25 " with a trailing space, and a null change gives " (0.5%)".
     */
    fun formatPriceAndChange(record: ColumnDataSource): String? {
        val r: Record = record as Record
        val last: String? = r.change
        val change: String? = r.changePercent
        val percent = if (CommonUtils2.isNotEmpty(change)) "($change)" else ""
        return CommonUtils2.nullToEmpty(last) + " " + percent
    }

    override fun createHolder(view: View?): ColumnHolder<*, *>? {
        return PriceCell(view, this, getColumnWidth())
    }
}

class PriceCell(view: View?, column: PriceColumn, width: Int) :
    RecordCellHolder(view, R.id.text1, width) {
    private val m_column: PriceColumn
    private val m_backgroundDrawable: MaterialShapeDrawable
    private val m_primaryText: TextView?
    private val m_secondaryText: TextView?
    override fun getRawValue(record: ColumnDataSource?): String? {
        return if (record != null) m_column.extractText(record) else ""
    }

    /**
     * A row without a record yields an empty string, which bind then replaces with the
     * placeholder.
     */
    fun getRowText(row: BaseRow<*, *>?): String? {
        val r: ColumnDataSource? = AbstractRecordColumn.getRecord(row)
        return if (r != null) m_column.formatPriceAndChange(r) else ""
    }

    override fun bind(pos: Int, row: BaseRow<Descriptor?, Any?>) {
        // The value state is read once and drives both the colour flag and the branch below.
        val state: Int = getValueState(row)
        val text1: String? = getCellText(row)
        val text2: String? = getRowText(row)
        // One colour, taken from the change text, serves both the price fill and the change text.
        val fgColor = if (BaseUIUtil.isNonNumeric(text2)) BaseUIUtil.getThemeColor(context, R.attr.secondary_text) else BaseUIUtil.getColorForValue(
            text2, state == 6, context
        )
        // Value state 2 with invalid cell text shows "???" and the change placeholder on a
        // transparent black fill.
        if (state == 2 && !isTextValid) {
            if (m_primaryText != null) {
                m_primaryText.text = "???"
            }
            if (m_secondaryText != null) {
                m_secondaryText.text = "-.--(-.--%)"
            }
            m_backgroundDrawable.setFillColor(ColorStateList.valueOf(AndroidResources.getColor(R.color.transparent_black)))
        } else if (state == 4) {
            if (m_primaryText != null) {
                m_primaryText.text = "-"
            }
            if (m_secondaryText != null) {
                m_secondaryText.text = "-.--(-.--%)"
            }
            m_backgroundDrawable.setFillColor(ColorStateList.valueOf(AndroidResources.getColor(R.color.transparent_black)))
        } else {
            ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), m_primaryText, text1)
            // The fill uses the change colour only when text1 has text; otherwise it stays
            // transparent black.
            if (CommonUtils2.isNotEmpty(text1)) {
                m_backgroundDrawable.setFillColor(ColorStateList.valueOf(fgColor))
            } else {
                m_backgroundDrawable.setFillColor(ColorStateList.valueOf(AndroidResources.getColor(R.color.transparent_black)))
            }
            if (m_secondaryText != null) {
                m_secondaryText.setTextColor(fgColor)
            }
            if (m_primaryText != null) {
                // Empty price or change text falls back to "-" or "-.--(-.--%)" so the cell never
                // shows blank.
                m_primaryText.text = if (CommonUtils2.hasText(text1)) text1 else "-"
            }
            if (m_secondaryText != null) {
                m_secondaryText.text = if (CommonUtils2.hasText(text2)) text2 else "-.--(-.--%)"
            }
        }
    }

    init {
        m_column = column
        // Each cell has its own drawable, with all corners rounded by the tooltip_corner
        // dimension.
        m_backgroundDrawable = MaterialShapeDrawable(
            ShapeAppearanceModel().toBuilder()
                .setAllCorners(0, AndroidResources.getDimension2(R.dimen.tooltip_corner)).build()
        )
        m_primaryText = if (view != null) view.findViewById<TextView?>(R.id.text1) else null
        m_secondaryText = if (view != null) view.findViewById<TextView?>(R.id.text2) else null
        if (m_primaryText != null) {
            // The drawable is attached once here, so bind only needs to change its fill colour.
            ViewCompat.setBackground(m_primaryText, m_backgroundDrawable)
            // The price text is fixed to the inverse foreground colour, which sits on top of the
            // coloured fill.
            m_primaryText.setTextColor(BaseUIUtil.getThemeColorForView(m_primaryText, R.attr.fg_inverse))
        }
    }
}
