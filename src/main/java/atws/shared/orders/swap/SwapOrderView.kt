/*
 * Shows one contract slot of a swap order as a vertical layout: a title and subtitle sit above
 * four mutually exclusive panels (select prompt, loading, error, or the bound contract with its
 * price section). Callers switch panels with setSelectState, setLoadingState and setErrorState, or
 * fill the view through bindSwapState or bindRecordSummary. Both bind paths end in bindRecord,
 * which fills the contract panel and makes it the visible one. Title and subtitle are shared by
 * every state, so each later call overwrites the text and color left by an earlier one. The mode
 * attribute, read once at construction, picks the default title and subtitle texts.
 */
package atws.shared.orders.swap

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import account.AllocationAccount

import atws.shared.activity.orders.PriceCapCalculator
import atws.shared.logos.CompanyLogoLoader
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil

import app.contract3.SecType

import control.Control
import control.MarketDataAvailability

import app.ids.AttrIds
import app.ids.DrawableIds
import app.ids.LayoutIds2
import app.ids.StringIds
import app.ids.StyleableIds
import app.ids.ViewIds

import orders.OrderRulesResponse

import app.resources.AndroidResources

import app.snapshot.SnapshotDialog

import swap.SwapRecordData

import utils.CommonUtils2

import utils.inflate2

class SwapOrderView : LinearLayout {
    // Layout variant read from the styled attributes: 0 and 1 pick different titles and subtitles
    private var mode = 0
    /**
     * Like the other lateinit views below, assigned in initViews from the inflated layout; the
     * constructor runs initViews, so they are set before any other call.
     */
    private lateinit var m_selectContract: View
    private lateinit var m_selectContractLabel: View
    private lateinit var m_loadingContract: View
    private lateinit var m_errorState: View
    private lateinit var m_contract: View
    private lateinit var m_companyLogo: ImageView
    private lateinit var m_symbol: TextView
    private lateinit var m_companyName: TextView
    private lateinit var m_title: TextView
    private lateinit var m_subTitle: TextView
    private lateinit var m_vdrSection: View
    private lateinit var m_priceLabel: TextView
    private lateinit var m_snapshotIcon: ImageView
    private lateinit var m_nonTaxableContainer: View

    val views = mutableMapOf<Int, View>()

    /**
     * Only the attribute-set constructor exists, so this view is meant to be created from XML
     * layouts.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context, attrs)
    }

    /**
     * Sets title and subtitle from the purchase record and binds the target record. Without
     * purchase data, purchase rules or ready non-tax data, the title uses the amount format with
     * an empty argument, and the subtitle and non-taxable note are cleared.
     */
    fun bindSwapState(
        activity: Activity,
        forAlloc: AllocationAccount?,
        targetRecord: SwapRecordData,
        targetOrderRules: OrderRulesResponse,
        purchaseRecordData: SwapRecordData?,
        purchaseOrderRules: OrderRulesResponse?,
        isNonTaxDataReady: Boolean
    ) {
        val isNonTaxableVisible: Boolean
        if (purchaseRecordData == null || purchaseOrderRules == null || !isNonTaxDataReady) {
            isNonTaxableVisible = false
            m_title.text = AndroidResources.getFormattedString(StringIds.swap_title_with_amount, "")
            m_subTitle.text = ""
        } else {
            val isSwap = isSwap(purchaseRecordData)
            m_title.text =
                if (isSwap) AndroidResources.getString(StringIds.fund_swap_title) else AndroidResources.getFormattedString(StringIds.swap_title_with_amount, PriceCapCalculator.formatRuleValueText(purchaseRecordData, purchaseRecordData.independentPosition, purchaseOrderRules, forAlloc, false))
            // For a fund the subtitle is hidden here; setErrorState or a non-fund updateSubtitle
            // makes it visible again.
            if (isSwap) m_subTitle.visibility = GONE

            // The purchase position is parsed to a number and turned into a rule value under the
            // purchase rules. It is then formatted with the target record and rules, so the
            // subtitle states the sold amount in the target's terms.
            val swapSize = purchaseRecordData.independentPosition
            if (CommonUtils2.isNotEmpty(swapSize) && !isSwap) {
                val position = BaseUIUtil.parsePosition(swapSize).toDouble()
                val orderEUR = PriceCapCalculator.calculateRuleValue(
                    purchaseRecordData,
                    purchaseOrderRules,
                    forAlloc,
                    position,
                    false
                )
                m_subTitle.text = AndroidResources.getFormattedString(StringIds.swap_subtitle_with_amount, PriceCapCalculator.formatRuleValue(targetRecord, targetOrderRules, forAlloc, orderEUR, false))
            } else {
                m_subTitle.text = ""
            }
            // The non-taxable note appears only when the purchase and target records share the
            // same underlying.
            isNonTaxableVisible = SwapContractController.isSameUnderlying(purchaseRecordData, targetRecord)
        }
        BaseUIUtil.setVisible(m_nonTaxableContainer, isNonTaxableVisible)
        // Set only when the note is visible; the tooltip needs the purchase underlying and shows
        // nothing if it is null.
        if (isNonTaxableVisible) m_nonTaxableContainer.setOnClickListener {
            purchaseRecordData?.underlying?.let { underlying -> showNonTaxableInfo(underlying) }
        }
        // Runs last, so the contract panel becomes visible only after the title texts are set.
        bindRecord(activity, targetRecord, targetOrderRules)
    }

    private fun bindRecord(activity: Activity, rd: SwapRecordData, orderRules: OrderRulesResponse) {
        // A fund shows its bare underlying. Other types with a market-data restriction get change
        // text that combines the underlying with the formatted security type and exchange.
        val symbols =
            if (isSwap(rd)) rd.underlying
            else if (QuoteFormatUtil.hasMarketDataRestriction(
                    true, rd.exchangeOrListingExchange, rd.secTypeValue?.code, orderRules.amountLabel, null,
                    rd.listingExchange, rd.conidExchObj?.hasLegs() == true
                )
            ) {
                QuoteFormatUtil.buildChangeText(m_symbol.context, rd.underlying, BaseUIUtil.getFormattedText(activity, rd.secTypeValue, rd.conidExchObj, rd.exchangeOrListingExchange, rd.listingExchange))
            } else rd.underlying

        this.m_symbol.text = symbols
        m_companyName.text = rd.companyName
        if (SecType.isStock(rd.secTypeValue)) {
            m_companyLogo.visibility = VISIBLE
            // The request is keyed by the logo view's hash code; post queues the result on the UI
            // thread, and a null bitmap falls back to the placeholder drawable.
            CompanyLogoLoader.getInstance().requestLogo(
                rd,
                SwapContractController.logoType,
                m_companyLogo.hashCode()
            ) {
                post {
                    if (it != null) m_companyLogo.setImageBitmap(
                        BaseUIUtil.scaleLogo(
                            it,
                            m_companyLogo
                        )
                    ) else m_companyLogo.setImageResource(DrawableIds.company_logo_placeholder)
                }
            }
        } else m_companyLogo.visibility =
            GONE
        // The status code lets formatDisplayPrice replace or mark the price when data is
        // unavailable or halted.
        val statusCode = BaseUIUtil.getStatusCode(rd.mktDataAvailability, rd.secTypeValue?.code, rd.exchangeOrListingExchange, rd.halted, false)
        val amountLabel = orderRules.amountLabel
        // The last price is used when present; otherwise the mark price is shown, passed through
        // nullToEmpty.
        var price: String? = if (CommonUtils2.isEmptyText(rd.lastPrice)) CommonUtils2.nullToEmpty(rd.markPrice) else rd.lastPrice
        // With price 12.5, label "USD" gives "$12.5", label "EUR" gives "12.5 EUR", and an empty
        // label leaves "12.5".
        if (CommonUtils2.equalStrings("USD", amountLabel)) {
            price = "$$price"
        } else if (CommonUtils2.isNotEmpty(amountLabel)) {
            price = "$price $amountLabel"
        }
        m_priceLabel.text = TextUtils.concat(AndroidResources.getString(StringIds.price_prefix), " ", BaseUIUtil.applyBidi(BaseUIUtil.formatDisplayPrice(statusCode, price)))
        // The snapshot icon appears only for primary-only or primary-or-pending data; a tap opens
        // a snapshot dialog for the record looked up by conidExch.
        if (MarketDataAvailability.isPrimaryOnly(rd.mktDataAvailability) ||
            MarketDataAvailability.isPrimaryOrPending(rd.mktDataAvailability)
        ) {
            m_snapshotIcon.setOnClickListener {
                SnapshotDialog.show(activity, Control.getInstance().getRecordByConidEx(rd.conidExch))
            }
            m_snapshotIcon.visibility = VISIBLE
            m_snapshotIcon.contentDescription = AndroidResources.getFormattedString(StringIds.snapshot_content_description, rd.underlying)
        } else m_snapshotIcon.visibility = GONE
        // Switches the view to the contract panel, hiding the select, loading and error panels.
        m_selectContract.visibility = GONE
        m_loadingContract.visibility = GONE
        m_errorState.visibility = GONE
        m_contract.visibility = VISIBLE
        m_vdrSection.visibility = VISIBLE
    }

    /**
     * Applies the same title rule as the ready branch of bindSwapState, without touching the
     * subtitle or contract panel.
     */
    fun updateTitle(soldRecord: SwapRecordData, soldOrderRules: OrderRulesResponse, forAlloc: AllocationAccount?) {
        m_title.text =
            if (isSwap(soldRecord)) AndroidResources.getString(StringIds.fund_swap_title)
            else AndroidResources.getFormattedString(StringIds.swap_title_with_amount, PriceCapCalculator.formatRuleValueText(soldRecord, soldRecord.independentPosition, soldOrderRules, forAlloc, false))
    }

    /**
     * A non-fund record gets the summary title. A fund keeps its current title and has the
     * subtitle hidden, though the subtitle text below is still assigned.
     */
    fun bindRecordSummary(activity: Activity, recordData: SwapRecordData, orderRules: OrderRulesResponse) {
        val isSwap = isSwap(recordData)
        if (!isSwap) m_title.setText(StringIds.swap_summary_title)
        else m_subTitle.visibility = GONE

        val quantity = recordData.formattedIndependentPosition
        m_subTitle.text =
            if (CommonUtils2.isNotEmpty(quantity)) AndroidResources.getFormattedString(StringIds.swap_subtitle_with_amount, quantity) else ""
        bindRecord(activity, recordData, orderRules)
    }

    /**
     * mode defaults to 0 when the attribute is absent; the styled attributes are recycled in
     * finally, even if reading fails.
     */
    private fun initViews(context: Context, attrs: AttributeSet?) {
        mode = context.theme.obtainStyledAttributes(attrs, StyleableIds.swap_order_view_attrs, 0, 0)
            .let { try { it.getInt(StyleableIds.swap_order_view_mode, 0) } finally { it.recycle() } }
        // Inflates the layout with attach set to true, so the inflated children are added to this
        // view before the lookups below.
        this.inflate2(LayoutIds2.swap_order_view, true)
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        m_selectContract = findViewById(ViewIds.select_contract)
        m_selectContractLabel = findViewById(ViewIds.select_contract_label)
        m_loadingContract = findViewById(ViewIds.loading_contract)
        m_errorState = findViewById(ViewIds.error_state)
        m_contract = findViewById(ViewIds.contract_container)
        m_companyLogo = findViewById(ViewIds.company_logo)
        m_symbol = findViewById(ViewIds.symbol)
        m_companyName = findViewById(ViewIds.company_name)
        m_title = findViewById(ViewIds.title)
        m_subTitle = findViewById(ViewIds.subtitle)
        m_vdrSection = findViewById(ViewIds.vdr_section)
        // The price label and snapshot icon are looked up inside the price section rather than the
        // whole view.
        m_priceLabel = m_vdrSection.findViewById(ViewIds.price_label)
        m_snapshotIcon = m_vdrSection.findViewById(ViewIds.swap_snapshot_icon)
        m_nonTaxableContainer = findViewById(ViewIds.non_taxable_container)
        // Must follow the mode read and the title lookup, since it depends on both.
        showDefaultTitle()
    }

    /**
     * True only for the FUND security type; every other type, including null, counts as a
     * non-fund.
     */
    private fun isSwap(rd: SwapRecordData): Boolean {
        return rd.secTypeValue == SecType.FUND
    }

    /**
     * In mode 0 a non-fund gets the default contract subtitle, in mode 1 the default fund
     * subtitle, and a fund hides it in either mode. Any other mode leaves text and visibility
     * unchanged. The color is reset every time, undoing the error color set by setErrorState.
     */
    private fun updateSubtitle(secType: SecType?) {
        if (mode == 0) {
            if (secType == SecType.FUND) {
                m_subTitle.visibility = GONE
            } else {
                m_subTitle.setText(StringIds.default_contract_subtitle)
                m_subTitle.visibility = VISIBLE
            }
        } else if (1 == mode) {
            if (secType == SecType.FUND) {
                m_subTitle.visibility = GONE
            } else {
                m_subTitle.setText(StringIds.default_fund_subtitle)
                m_subTitle.visibility = VISIBLE
            }
        }
        m_subTitle.setTextColor(BaseUIUtil.getThemeColorForView(m_subTitle, AttrIds.subtitle_text_color))
    }

    /**
     * Any mode other than 0 or 1 leaves the title text as it was.
     */
    private fun showDefaultTitle() {
        if (mode == 0) {
            m_title.setText(StringIds.default_contract_title)
        } else if (1 == mode) {
            m_title.setText(StringIds.fund_swap_title)
        }
    }

    private fun showNonTaxableInfo(symbol: String) {
        BaseUIUtil.showTooltip(m_nonTaxableContainer, AndroidResources.getFormattedString(StringIds.non_taxable_tooltip, symbol))
    }

    /**
     * Passes the enabled flag to the title, subtitle, symbol, company name and the select and
     * contract panels; logo, price, snapshot, loading and error views keep their own state.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        m_title.isEnabled = enabled
        m_subTitle.isEnabled = enabled
        m_symbol.isEnabled = enabled
        m_companyName.isEnabled = enabled
        m_selectContract.isEnabled = enabled
        m_contract.isEnabled = enabled
        m_selectContractLabel.isEnabled = enabled
    }

    /**
     * The error text goes into the subtitle in the theme's error color; the title keeps whatever
     * text it had.
     */
    fun setErrorState(errorMessage: String?) {
        m_selectContract.visibility = GONE
        m_loadingContract.visibility = GONE
        m_errorState.visibility = VISIBLE
        m_contract.visibility = GONE
        m_vdrSection.visibility = GONE
        m_nonTaxableContainer.visibility = GONE
        m_subTitle.text = errorMessage
        m_subTitle.setTextColor(BaseUIUtil.getThemeColorForView(m_subTitle, AttrIds.error_text_color))
        m_subTitle.visibility = VISIBLE
    }

    /**
     * Shows the loading panel and resets the subtitle for the given type; the title is left
     * unchanged.
     */
    fun setLoadingState(secType: SecType) {
        m_selectContract.visibility = GONE
        m_loadingContract.visibility = VISIBLE
        m_errorState.visibility = GONE
        m_contract.visibility = GONE
        m_vdrSection.visibility = GONE
        m_nonTaxableContainer.visibility = GONE
        updateSubtitle(secType)
    }

    /**
     * Does not call super, so the root view itself gets no listener; the select, contract and
     * error panels share the one listener.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        m_selectContract.setOnClickListener(listener)
        m_contract.setOnClickListener(listener)
        m_errorState.setOnClickListener(listener)
    }

    /**
     * Unlike the loading state, this also resets the title to the default for the current mode.
     */
    fun setSelectState(secType: SecType) {
        m_selectContract.visibility = VISIBLE
        m_loadingContract.visibility = GONE
        m_errorState.visibility = GONE
        m_contract.visibility = GONE
        m_vdrSection.visibility = GONE
        m_nonTaxableContainer.visibility = GONE
        updateSubtitle(secType)
        showDefaultTitle()
    }

    companion object
}
