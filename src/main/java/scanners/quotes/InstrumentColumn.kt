/*
 * Defines the instrument column of a scanner quote table. The column declares the market fields it
 * needs and creates one ExtPositionCell per cell view. The cell shows the symbol with its display
 * exchange in the main text and the row's exchange in an optional second view.
 */
package scanners.quotes

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.columnids.MarketField
import app.instrument.InstrumentName
import app.model.BaseRow
import app.model.Recordable
import app.resources.AndroidResources
import atws.app.R
import atws.shared.ui.table.AbstractRecordColumn
import atws.shared.ui.table.ColumnHolder
import atws.shared.ui.table.SymbolExchangeViewHolder
import atws.shared.ui.table.SymbolRow
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil
import control.Record
import utils.CommonUtils2

/**
 * The spread array gives the column a single header title.
 */
class InstrumentColumn(name: String?, width: Int) : AbstractRecordColumn(
    name, width, Gravity.START, R.id.COLUMN_1,
    *arrayOf<String?>(InstrumentName.getInstrument())
) {
    init {
        setCellLayout(R.layout.scanner_symbol_column)
        setHeaderLayout(R.layout.table_header_cell)
    }

    override fun setupTextView(textView: TextView?) {
        if (textView != null) {
            textView.text = getTitle()
            textView.gravity = getGravity()
        }
    }

    /**
     * The symbol, security type and external position holder fields are requested for this column.
     */
    override fun getFieldIds(): Array<Int?>? {
        return arrayOf<Int?>(MarketField.SYMBOL, MarketField.SEC_TYPE, MarketField.EXTERNAL_POSITION_HOLDER)
    }

    override fun getName(): String? {
        return AndroidResources.getString(R.string.INSTRUMENT)
    }

    override fun createHolder(view: View?): ColumnHolder<*, *>? {
        return ExtPositionCell(view)
    }
}

class ExtPositionCell(rootView: View?) : SymbolExchangeViewHolder(rootView) {
    private val m_rootView: View?
    private val m_tvExtPositionHolder: TextView?
    override fun bindRow(row: BaseRow<*, *>) {
        // Selected rows and rows that are not SymbolRow get an empty symbol text instead of a
        // label.
        if (row is SymbolRow && !row.isSelected()) {
            bindSymbolRow(row)
        } else {
            setSymbolText("")
        }
    }

    private fun bindSymbolRow(row: SymbolRow) {
        // A record is only read when the row also implements Recordable; otherwise the row's own
        // symbol is used.
        val data = if (row is Recordable) (row as Recordable).record() else null
        val label: CharSequence
        // The context comes from the root view, so it is null when the holder was built without a
        // view.
        val context: Context? = if (m_rootView != null) m_rootView.context else null
        // The record's symbol wins when it is non-null; otherwise the row's symbol is used, with
        // the same exchange text in both branches.
        label = if (data != null && data is Record) {
            val rec = data as Record
            QuoteFormatUtil.buildChangeText(
                context,
                if (rec.symbol != null) rec.symbol else row.symbol(),
                row.exchangeForDisplay(getContext())
            )
        } else {
            QuoteFormatUtil.buildChangeText(context, row.symbol(), row.exchangeForDisplay(getContext()))
        }
        setSymbolText(CommonUtils2.nullToEmpty(label))
        if (m_tvExtPositionHolder != null) {
            // setTextIfChanged is given the row's exchange for the second view.
            BaseUIUtil.setTextIfChanged(m_tvExtPositionHolder, row.exchange)
        }
    }

    init {
        m_rootView = rootView
        // The layout may lack ext_pos_holder, in which case binding skips that view.
        m_tvExtPositionHolder = if (m_rootView != null) m_rootView.findViewById<TextView?>(R.id.ext_pos_holder) else null
    }
}
