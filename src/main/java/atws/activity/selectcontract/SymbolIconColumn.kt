/*
 * Builds a table column that shows an instrument symbol with exchange text, a company logo and an
 * external position holder label. The init block fixes the cell and header layouts, and
 * `createHolder` gives each cell a `SymbolIconHolder`. Unlike `AbstractSymbolColumn`, the exchange
 * is always appended to the symbol, with no restriction check. For forex records the display name
 * stands in for the symbol. Logos load asynchronously by contract id, and a placeholder is used
 * whenever no logo is available.
 */
package atws.activity.selectcontract

import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.columnids.MarketField
import app.contract3.ComboContract
import app.contract3.SecType
import app.instrument.InstrumentName
import app.model.BaseRow
import app.model.Recordable
import utils.NumberUtils
import app.resources.AndroidResources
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

class SymbolIconColumn(title: String, width: Int) : AbstractRecordColumn(
        title, width, Gravity.LEFT or Gravity.START, R.id.COLUMN_0,
        *arrayOf(InstrumentName.getInstrument())
) {
    init {
        // The cell layout must contain the `icon` and `ext_pos_holder` views, or the holder's
        // lookups yield null and those parts are skipped.
        setCellLayout(R.layout.contract_and_addinfo_with_icon)
        setHeaderLayout(R.layout.table_header_cell)
    }

    override fun setupTextView(cell: TextView?) {
        if (cell != null) {
            cell.text = title
            cell.gravity = gravity
        }
    }

    class SymbolIconHolder(private val rootView: View?) :
            SymbolExchangeViewHolder(rootView) {
        private val iconView = rootView?.findViewById<ImageView>(R.id.icon)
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
                    // The record's combo contract is preferred for the logo, and the row's
                    // contract is used when the record has none.
                    contract = record.comboContract ?: row.contract
                    val formatTemp =
                        if (SecType.isForex(SecType.fromCode(record.secType))) record.displayName else record.symbolText
                    // The exchange text is appended in both branches.
                    symbol = QuoteFormatUtil.buildChangeText(
                        rootView?.context,
                        formatTemp ?: row.symbolOnlyString,
                        row.displayExchange(context)
                    )
                } else {
                    // Without a `Record`, the contract and symbol come straight from the row.
                    contract = row.contract
                    symbol = QuoteFormatUtil.buildChangeText(
                        rootView?.context,
                        row.symbolOnlyString,
                        row.displayExchange(context)
                    )
                }
                loadLogo(contract, row.companyName)
                // `nullToEmpty` guards `setSymbolText` against a null result from
                // `buildChangeText`.
                setSymbolText(CommonUtils2.nullToEmpty(symbol))
                extPosHolderView?.apply { BaseUIUtil.setTextIfChanged(this, row.extPositionText) }
            } else setSymbolText("")
        }

        private fun loadLogo(contract: ComboContract?, companyName: String?) {
            // A logo is fetched only for a non-null contract with a present, positive `conId`;
            // otherwise the empty-company drawable is shown right away.
            if (contract != null && !NumberUtils.isNullOrNotPositive(contract.conId)) {
                CompanyLogoLoader.getInstance().requestLogoByConid(contract.conId,
                    CompanyLogoType.WHITE, iconView?.hashCode()
                        ?: 0) {
                    // The callback may run after the request returns and sets the bitmap on this
                    // holder's icon.
                    applyBitmap(this, it)
                }
            } else iconView?.setImageResource(R.drawable.logo_empty_company)
        }

        companion object {
            /**
             * A null bitmap falls back to the empty-company drawable, so the icon is never left
             * blank by a failed lookup.
             */
            fun applyBitmap(holder: SymbolIconHolder, bitmap: Bitmap?) {
                if (bitmap != null)
                    holder.iconView?.setImageBitmap(bitmap)
                else holder.iconView?.setImageResource(R.drawable.logo_empty_company)
            }
        }
    }

    override fun getFieldIds(): Array<Int> = arrayOf(MarketField.SYMBOL,
            MarketField.SEC_TYPE, MarketField.EXTERNAL_POSITION_HOLDER)

    /**
     * The name comes from the localized `INSTRUMENT` string, while the constructor passes
     * `InstrumentName.getInstrument()` to the base class.
     */
    override fun getName(): String = AndroidResources.getString(R.string.INSTRUMENT)

    override fun createHolder(view: View): ColumnHolder<*, *> {
        return SymbolIconHolder(view)
    }
}
