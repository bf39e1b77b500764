/*
 * Renders the instrument symbol cell for market data tables, together with a company logo and an
 * external position holder label. Concrete subclasses provide `setUpColumns`, which runs during
 * base construction. `createHolder` gives each cell a `SymbolCellHolder`. That holder reads the
 * symbol and contract from the row's `Record` when one exists and from the row itself otherwise.
 * It appends exchange text only when `QuoteFormatUtil` reports a market data restriction. The logo
 * is requested asynchronously by contract id, and a placeholder is shown whenever no logo is
 * available.
 */
package atws.activity.selectcontract

import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.columnids.MarketField
import app.contract3.ComboContract
import app.instrument.InstrumentName
import app.model.BaseRow
import app.model.Recordable
import utils.NumberUtils
import atws.app.R
import atws.shared.logos.CompanyLogoLoader
import atws.shared.logos.CompanyLogoLoader.CompanyLogoType
import atws.shared.ui.table.AbstractRecordColumn
import atws.shared.ui.table.ColumnHolder
import atws.shared.ui.table.MarketDataRow
import atws.shared.ui.table.SymbolExchangeViewHolder
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil
import control.Record
import utils.CommonUtils2

abstract class AbstractSymbolColumn(title: String, width: Int) : AbstractRecordColumn(
    title, width, Gravity.LEFT or Gravity.START, R.id.COLUMN_0,
    *arrayOf(InstrumentName.getInstrument())
) {
    /**
     * This init block belongs to the base class, so an override of `setUpColumns` runs before the
     * subclass's own property initializers and constructor body; the override must not read them.
     */
    init {
        setUpColumns()
    }

    abstract fun setUpColumns()
    override fun setupTextView(cell: TextView?) {
        if (cell != null) {
            cell.text = title
            cell.gravity = gravity
        }
    }

    class SymbolCellHolder(private val rootView: View?) :
        SymbolExchangeViewHolder(rootView) {
        private val iconView = rootView?.findViewById<ImageView?>(R.id.icon)
        private val extPosHolderView: TextView? = rootView?.findViewById(R.id.ext_pos_holder)

        override fun bindRow(row: BaseRow<*, *>) {
            // Only unselected `MarketDataRow` rows are rendered; any other row gets an empty
            // symbol.
            if (row is MarketDataRow && !row.isSelected) {
                var symbol: CharSequence
                var contract: ComboContract?

                val recordable = row as? Recordable
                val record = recordable?.record()
                if (record is Record) {
                    // The backend symbol from the record takes priority, and the row's plain
                    // symbol is used only when the record has none.
                    symbol = record.impactBackendSymbol() ?: row.symbolOnlyString
                    contract = record.comboContract ?: row.contract
                    // When the restriction check passes, the symbol is rebuilt with the row's
                    // display exchange appended; otherwise the bare symbol stays.
                    if (
                        QuoteFormatUtil.hasMarketDataRestriction(
                            record.isExchangeVisible(),
                            row.exchange, row.companyName,
                            record.exchangeDetails, record.paxosLabel, record.tradingClass, row.isRestricted
                        )
                    )
                        symbol =
                            QuoteFormatUtil.buildChangeText(
                                rootView?.context,
                                symbol,
                                row.displayExchange(context)
                            )
                } else {
                    // Without a `Record`, every input comes from the row, exchange visibility is
                    // forced to `true`, and no exchange details are passed.
                    symbol = row.symbolOnlyString
                    contract = row.contract
                    if (
                        QuoteFormatUtil.hasMarketDataRestriction(
                            true, row.exchange, row.companyName,
                            null, row.extPositionText, row.tradingClass, row.isRestricted
                        )
                    )
                        symbol =
                            QuoteFormatUtil.buildChangeText(
                                rootView?.context,
                                symbol,
                                row.displayExchange(context)
                            )
                }
                // The logo is requested before the text is set; the bitmap may arrive later
                // through `applyBitmap`.
                loadLogo(contract, row.companyName)
                // `nullToEmpty` guards `setSymbolText` against a null result from
                // `buildChangeText`.
                setSymbolText(CommonUtils2.nullToEmpty(symbol))
                extPosHolderView?.apply {
                    BaseUIUtil.setTextIfChanged(this, row.extPositionText)
                }
            } else setSymbolText("")
        }

        private fun loadLogo(contract: ComboContract?, companyName: String?) {
            // A logo is fetched only for a non-null contract whose `conId` is present and
            // positive. For example, a `conId` of 0 goes straight to the placeholder.
            if (contract != null && !NumberUtils.isNullOrNotPositive(contract.conId))
                CompanyLogoLoader.getInstance().requestLogoByConid(
                    contract.conId,
                    CompanyLogoType.WHITE, iconView?.hashCode() ?: 0
                ) {
                    // The icon view's hash, or 0 when there is no icon view, is passed with the
                    // request; the callback hands the bitmap back to this same holder.
                    applyBitmap(this, it)
                }
            else iconView?.setImageResource(R.drawable.logo_empty_company)
        }

        companion object {
            /**
             * A null bitmap means no logo was found, so the empty-company drawable is shown
             * instead.
             */
            fun applyBitmap(holder: SymbolCellHolder, bitmap: Bitmap?) {
                if (bitmap != null)
                    holder.iconView?.setImageBitmap(bitmap)
                else holder.iconView?.setImageResource(R.drawable.logo_empty_company)
            }
        }
    }

    /**
     * These three market fields feed `bindRow`: the symbol, the security type and the external
     * position holder text.
     */
    override fun getFieldIds(): Array<Int> = arrayOf(
        MarketField.SYMBOL,
        MarketField.SEC_TYPE, MarketField.EXTERNAL_POSITION_HOLDER
    )

    override fun getName(): String = InstrumentName.getInstrument()

    override fun createHolder(view: View): ColumnHolder<*, *> =
        SymbolCellHolder(view)

}
