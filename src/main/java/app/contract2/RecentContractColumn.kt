/*
 * Provides a start-aligned symbol column for recent contracts, with the instrument name as its
 * header. createHolder gives each cell a RecentContractHolder. For a market data row, that holder
 * writes the symbol, adding exchange text through buildChangeText when the row's Record reports a
 * market data restriction. It then updates the extended position line. Rows that are not market
 * data rows, and selected rows, get an empty symbol.
 */
package app.contract2

import android.view.Gravity
import android.view.View
import android.widget.TextView
import atws.app.R
import app.instrument.InstrumentName
import app.model.BaseRow
import app.text.CommonUtils2
import atws.shared.ui.table.AbstractRecordColumn
import atws.shared.ui.table.ColumnHolder
import atws.shared.ui.table.MarketDataRow
import atws.shared.ui.table.SymbolExchangeViewHolder
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil
import control.Record

class RecentContractColumn(columnId: String, width: Int, columnName: String) :
    TableColumn<BaseRow<*, *>?>(
        columnId,
        width,
        Gravity.START,
        R.id.COLUMN_0,
        *arrayOf<String?>(columnName)
    ) {

    /**
     * The default title is the instrument name.
     */
    constructor(columnId: String, width: Int) : this(columnId, width, InstrumentName.getInstrument())

    init {
        setCellLayout(R.layout.impact_recent_contract_and_addinfo)
        setHeaderLayout(R.layout.impact_symbol_header_cell)
    }

    /**
     * Always reports the instrument name, whatever columnName was passed to the constructor.
     */
    override fun getName(): String {
        return InstrumentName.getInstrument()
    }

    override fun createHolder(view: View?): ColumnHolder<*, *>? {
        return RecentContractHolder(view)
    }

    override fun setupTextView(view: TextView?) {
        view?.apply {
            text = title
            gravity = this@RecentContractColumn.getGravity()
        }
    }

    class RecentContractHolder(view: View?) : SymbolExchangeViewHolder(view) {
        val cellView = view
        val extPosView = view?.findViewById<TextView>(R.id.ext_pos_holder)
        /**
         * Rows that are not market data rows, and selected rows, get an empty symbol only. The
         * extended position view is left as it was.
         */
        override fun bindRow(row: BaseRow<*, *>) {
            if (row !is MarketDataRow || row.isSelected) {
                setSymbolText("")
            } else {
                val mktDataRow: MarketDataRow = row
                val record = AbstractRecordColumn.getRecord(row)
                val symbol = mktDataRow.symbolOnlyString
                // The restriction check runs only when the record is a Record. Without one, the
                // plain symbol is shown.
                if (record is Record && QuoteFormatUtil.hasMarketDataRestriction(
                        record.isExchangeVisible(),
                        mktDataRow.exchange,
                        mktDataRow.securityType,
                        record.listingExchange,
                        record.paxosLabel,
                        record.primaryExchange,
                        mktDataRow.isRestricted
                    )
                ) {
                    // Under a restriction the symbol is combined with the row's symbol-exchange
                    // text.
                    setSymbolText(
                        QuoteFormatUtil.buildChangeText(
                            cellView?.context,
                            symbol,
                            mktDataRow.getSymbolExchangeText(getContext())
                        )
                    )
                } else {
                    // nullToEmpty prevents a null symbol from reaching the view.
                    setSymbolText(CommonUtils2.nullToEmpty(symbol))
                }
                // The extended position view is optional in the layout, so a missing view skips
                // the update. setTextIfChanged writes the extended position text.
                extPosView?.apply {
                    val extPositionText = mktDataRow.extPositionText
                    BaseUIUtil.setTextIfChanged(this, extPositionText)
                }
            }
        }
    }
}
