/*
 * Defines the symbol column of the impact portfolio table and its row holder. The column builds on
 * the contract details column, with a layout chosen by whether global trading is allowed. When a
 * row is bound, the holder fills the description, the position holder tag and the icon area. It
 * also rebuilds the title through a change notice when market data is restricted. Descriptions are
 * posted to the UI thread through the holder's context, so they are applied only when that context
 * is an Activity.
 */
package app.partitions

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import atws.activity.portfolio.PortfolioContractDetailsColumn
import atws.app.R
import atws.shared.ui.table.ColumnHolder
import atws.shared.ui.table.ContractAddInfoCellLayout
import atws.shared.ui.table.TableAdapterListener
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil
import app.columnids.MarketField
import app.contract3.ComboContract
import control.AllowedFeatures
import app.instrument.InstrumentName
import portfolio.AccountSummary
import app.sorting.ValueComparator
import app.text.CommonUtils2

open class ImpactSymbolRow(id: String?, width: Int) : PortfolioContractDetailsColumn(id, width, R.layout.impact_symbol_header_cell,
        if (AllowedFeatures.isGlobalTrader()) R.layout.global_market_data_contract_and_addinfo else R.layout.impact_market_data_contract_and_addinfo,
        InstrumentName.getInstrument()), TableAdapterListener {

    init {
        // Rows sort by string comparison of their values.
        setComparator(ValueComparator.stringComparator)
    }

    override fun setupTextView(view: TextView?) {
        if (view != null) {
            view.text = title
            view.gravity = gravity
        }
    }

    override fun getFieldIds(): Array<Int> = arrayOf(MarketField.SYMBOL)

    override fun createHolder(view: View) : ColumnHolder<*, *> {
        return ImpactSymbolHolder(view)
    }

    /**
     * Open so subclasses can override updateIcons and bindDescription.
     */
    open inner class ImpactSymbolHolder(private val rowView: View) : ContractDetailsHolder(rowView) {
        private val positionHolderText = rowView.findViewById(R.id.ext_pos_holder) as TextView?
        val iconLayout = rowView.findViewById(R.id.icon) as ContractAddInfoCellLayout?
        val currencyFlag = rowView.findViewById(R.id.currency_flag) as ImageView?

        open fun updateIcons(pRow: AccountSummary) {
            // By default the add-info icon layout is shown and the currency flag is hidden.
            iconLayout?.let { BaseUIUtil.setVisible(it, true) }
            BaseUIUtil.setVisible(currencyFlag, false)
        }

        fun runDescriptionOnUi(s: String?, descriptionTf: TextView, shouldBeSingleLined: Boolean) {
            // A context that is not an Activity makes this a no-op, leaving the description view
            // unchanged.
            val activity = context as? Activity
            activity?.runOnUiThread { setDescription(s, descriptionTf, shouldBeSingleLined) }
        }

        override fun getTitleText(pRow: AccountSummary): CharSequence {
            val valueText = super.getTitleText(pRow)
            val tradingCode = pRow.target?.tradingCode
            // A row counts as a combo when its trading code parses to a contract with legs; a
            // missing trading code means it is not a combo.
            val isCombo = if (tradingCode != null) ComboContract(tradingCode).hasLegs() else false

            // When the restriction check reports a restriction, the title is rebuilt by
            // buildChangeText from the original title and the row's description.
            return if (QuoteFormatUtil.hasMarketDataRestriction(pRow.target?.shortable, pRow.getLegacyName(), pRow.source?.code, pRow.target?.spread, pRow.getTag(), pRow.getKey(), isCombo))
                QuoteFormatUtil.buildChangeText(rowView.context, valueText, pRow.describe(context))
            else valueText
        }

        override fun onRowBound(pRow: AccountSummary) {
            getDescriptionView()?.let { bindDescription(pRow, it) }
            val tag = pRow.getTag()
            positionHolderText?.let { BaseUIUtil.setTextIfChanged(it, tag) }
            // Content takes full width when there is no holder view or the tag is empty, so the
            // tag takes space only when it has text.
            BaseUIUtil.setMatchParentWidth(getContentView(), positionHolderText == null || CommonUtils2.isEmptyText(tag))
            updateIcons(pRow)
        }

        open fun  bindDescription(pRow: AccountSummary, descriptionTf: TextView) {
            val description = pRow.description
            // An empty description falls back to the target's unit, shown on one line; a real
            // description may wrap.
            if (CommonUtils2.isEmptyText(description)) {
                runDescriptionOnUi(pRow.target?.unit, descriptionTf, true)
            } else
                runDescriptionOnUi(description, descriptionTf, false)
        }

        private fun setDescription(s: String?, descriptionTf: TextView, shouldBeSingleLined: Boolean) {
            // Text is shown only when isNotEmpty returns true for it, and the view is hidden
            // otherwise; the single-line flag is applied only while visible.
            if (CommonUtils2.isNotEmpty(s)) {
                descriptionTf.visibility = View.VISIBLE
                descriptionTf.isSingleLine = shouldBeSingleLined
                descriptionTf.text = s
            } else {
                descriptionTf.visibility = View.GONE
            }
        }
    }

}
