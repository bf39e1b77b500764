/*
 * Defines the symbol table column and its cell. The column picks a global or impact cell layout
 * from the feature check at construction. It sorts rows by symbol string and gives null for empty
 * or non-symbol rows. SymbolCell shows the symbol, or, when the record has a market data
 * restriction, change text built with the display exchange. It also fills position text and shows
 * the portfolio identifier when the record has a portfolio.
 */
package app.impact.columns

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.columnids.MarketField
import app.instrument.InstrumentName
import app.model.BaseRow
import app.sorting.ValueComparator
import app.text.CommonUtils2
import atws.app.R
import atws.shared.ui.table.AbstractRecordColumn
import atws.shared.ui.table.SymbolExchangeViewHolder
import atws.shared.ui.table.SymbolRow
import atws.shared.ui.table.TableAdapterListener
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil
import control.AllowedFeatures
import control.Record

class SymbolColumn(name: String?, width: Int) : TableColumn<BaseRow<*, *>>(name, width, Gravity.START, R.id.COLUMN_0,
        InstrumentName.getInstrument()), TableAdapterListener {

    init {
        // The layout is chosen once per column instance; later changes to the global trader check
        // do not affect an existing column.
        setCellLayout(if (AllowedFeatures.isGlobalTrader()) R.layout.global_market_data_contract_and_addinfo else R.layout.impact_market_data_contract_and_addinfo)
        setHeaderLayout(R.layout.impact_symbol_header_cell)
        setComparator(ValueComparator.stringComparator)
    }

    override fun setupTextView(textView: TextView?) {
        if (textView != null) {
            textView.text = title
            textView.gravity = gravity
        }
    }

    override fun getFieldIds() = arrayOf(MarketField.CONTRACT_DESCRIPTION, MarketField.POSITION)
    override fun getName(): String = InstrumentName.getInstrument()

    override fun createHolder(view: View?) = SymbolCell(view)

    /**
     * Gives null for empty or non-symbol rows; a null symbol becomes an empty string.
     */
    override fun getValue(tableRow: BaseRow<*, *>): Any? = if (tableRow is SymbolRow && !tableRow.isEmptyRow()) StringBuilder(CommonUtils2.nullToEmpty(tableRow.symbol())).toString() else null

    class SymbolCell(view: View?) : SymbolExchangeViewHolder(view) {

        val cellView = view
        val extPosHolder = view?.findViewById<TextView>(R.id.ext_pos_holder)
        val posText = view?.findViewById<TextView>(R.id.pos_text)

        override fun bindRow(row: BaseRow<*, *>) {
            if (row is SymbolRow && !row.isEmptyRow()) {
                val symbolText = row.symbol()
                val rec = AbstractRecordColumn.getRecord(row)
                // The restriction check combines the record's market data flags, delayed state,
                // labels and trading class with the row's security type, listing exchange and
                // restricted flag.
                if (rec is Record && QuoteFormatUtil.hasMarketDataRestriction(rec.marketDataFlags(), row.secType(), row.listingExchange(),
                                rec.delayedState(), rec.paxosLabel, rec.tradingClass, row.isRestricted)) {
                    setSymbolText(QuoteFormatUtil.buildChangeText(cellView?.context, symbolText, row.exchangeForDisplay(getContext())))
                } else {
                    setSymbolText(CommonUtils2.nullToEmpty(symbolText))
                }
                val posTxt = row.positionText()
                extPosHolder?.let { BaseUIUtil.setTextIfChanged(it, posTxt) }
                // The identifier line is visible only when the record has a portfolio; without a
                // Record it is hidden.
                posText?.apply {
                    if (rec is Record) {
                        BaseUIUtil.setVisible(this, rec.hasPortfolio())
                        text = rec.identifier
                    } else {
                        visibility = View.GONE
                    }
                }
                // The symbol view takes the full width when there is no position holder or no
                // position text.
                BaseUIUtil.setMatchParentWidth(symbolView, extPosHolder == null || CommonUtils2.isEmptyText(posTxt))
            } else {
                // Empty or non-symbol rows blank the symbol but leave the position views as they
                // were.
                setSymbolText("")
            }
        }
    }
}
