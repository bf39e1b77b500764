/*
 * Provides a start-aligned symbol column whose header and name are both the instrument name.
 * createHolder gives each cell a SymbolHolder. For a market data row, the holder builds the symbol
 * text by one of two routes. With a Record it prefers the record's impact backend symbol and
 * checks market data restriction with record fields. Without one it checks with the row's own
 * fields. A restriction adds exchange text through buildChangeText. The extended position line is
 * updated before the symbol is written.
 */
package app.contract2

import utils.CommonUtils2
import android.view.Gravity
import android.view.View
import android.widget.TextView
import atws.app.R
import app.instrument.InstrumentName
import app.model.BaseRow
import app.model.Recordable
import atws.shared.ui.table.ColumnHolder
import atws.shared.ui.table.MarketDataRow
import atws.shared.ui.table.SymbolExchangeViewHolder
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil
import control.Record

class SymbolColumn(columnId: String?, width: Int) :
    TableColumn<BaseRow<*, *>?>(columnId, width, Gravity.START, R.id.COLUMN_0, InstrumentName.getInstrument()) {
    init {
        setCellLayout(R.layout.impact_contract_and_addinfo)
        setHeaderLayout(R.layout.impact_symbol_header_cell)
    }

    /**
     * Reports the instrument name as the column name.
     */
    override fun getName(): String {
        return InstrumentName.getInstrument()
    }

    override fun createHolder(view: View?): ColumnHolder<*, *>? {
        return SymbolHolder(view)
    }

    override fun setupTextView(view: TextView?) {
        view?.apply {
            text = title
            gravity = this@SymbolColumn.getGravity()
        }

    }

    class SymbolHolder(val cellView: View?) : SymbolExchangeViewHolder(cellView) {
        val extPosView = cellView?.findViewById<TextView>(R.id.ext_pos_holder)

        /**
         * Rows that are not market data rows, and selected rows, get an empty symbol and leave the
         * extended position view untouched.
         */
        override fun bindRow(row: BaseRow<*, *>) {

            if (row !is MarketDataRow || row.isSelected) {
                setSymbolText("")
            } else {
                val mktDataRow: MarketDataRow = row
                // A record is looked up only for Recordable rows. Any other row uses the row-only
                // branch below.
                val record = if (row is Recordable) row.record() else null
                val symbolText = if (record != null && record is Record) {
                    // impactBackendSymbol wins when it is non-null, even if empty. Only null falls
                    // back to symbolOnlyString.
                    val symbol = if (record.impactBackendSymbol() != null) record.impactBackendSymbol()
                    else mktDataRow.symbolOnlyString
                    // The restriction check draws exchange visibility, listing exchange, paxos
                    // label and primary exchange from the Record, and the exchange, security type
                    // and restricted flag from the row.
                    if (QuoteFormatUtil.hasMarketDataRestriction(
                            record.isExchangeVisible(),
                            mktDataRow.exchange,
                            mktDataRow.securityType,
                            record.listingExchange,
                            record.paxosLabel,
                            record.primaryExchange,
                            row.isRestricted
                        )
                    ) {
                        QuoteFormatUtil.buildChangeText(
                            cellView?.context,
                            symbol,
                            mktDataRow.getSymbolExchangeText(getContext())
                        )
                    } else symbol
                } else {
                    // With no Record, the check uses row fields only. Exchange visibility is
                    // passed as true and the fourth argument as null.
                    val symbol = mktDataRow.symbolOnlyString
                    if (QuoteFormatUtil.hasMarketDataRestriction(
                            true,
                            mktDataRow.exchange,
                            mktDataRow.securityType,
                            null,
                            mktDataRow.extPositionText,
                            mktDataRow.primaryExchange,
                            row.isRestricted
                        )
                    ) {
                        QuoteFormatUtil.buildChangeText(
                            cellView?.context,
                            symbol,
                            mktDataRow.getSymbolExchangeText(getContext())
                        )
                    } else symbol
                }

                // The extended position view is optional in the layout, so a missing view skips
                // this update. setTextIfChanged writes the extended position text.
                extPosView?.apply {
                    val extPositionText = mktDataRow.extPositionText
                    BaseUIUtil.setTextIfChanged(this, extPositionText)
                }

                // nullToEmpty turns a null symbol into an empty string.
                setSymbolText(CommonUtils2.nullToEmpty(symbolText))
            }

        }
    }
}
