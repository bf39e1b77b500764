/*
 * Drives an impact company search screen that puts a selectable industry list above a child
 * contract list fragment. Start-up flags and swap details come from fragment arguments in
 * onCreateGuarded. loadContracts then builds the industry adapter, wires its selection listener to
 * the company subscription and restores any earlier query. The subscription answers through
 * industriesReceived or industriesError. displayContractListFragment turns the returned records
 * into contracts for a fresh ImpactQuotesPredefinedFragment. Several methods cast subscription to
 * ImpactCompanySubscription without a check, so another subscription type throws there.
 */
package atws.impact.search.scanner

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import atws.activity.selectcontract.BaseQueryContractActivity
import atws.activity.selectcontract.BaseQuoteListContainerFragment
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.impact.search.ImpactSearchDisclaimerBottomSheetDialog
import atws.shared.app.Analytics
import atws.shared.util.BaseUIUtil

import app.resources.AndroidResources

import control.AllowedFeatures
import control.Record

import app.contract2.ImpactCompanySubscription
import app.contract2.IndustryAdapter
import app.contract2.TopImpactCompaniesSwapRequest

import app.orders.Contract
import contract.item.QuotePersistentItem


import java.util.ArrayList

import utils.CommonUtils2

class ImpactQuoteListContainerFragment : BaseQuoteListContainerFragment() {

    /**
     * The industry list and its adapter are rebuilt on every loadContracts call and are null until
     * the first call.
     */
    private var m_industryRecyclerView: RecyclerView? = null
    private var m_industryAdapter: IndustryAdapter? = null

    /**
     * Shown by showLoading, and a click on it opens the disclaimer sheet for the selected
     * industry.
     */
    private var m_industriesFooterHolder: View? = null
    private var m_industriesFooter: TextView? = null

    /**
     * When false, loadContracts hides the industries header, and allowIndustryFilter reports false
     * to the base class.
     */
    private var m_allowIndustryFilter = false
    private var m_isSwapContractSearch = false
    /**
     * When this is non-empty, loadContracts replaces the header with a swap-origin message and
     * shows an empty-state prompt instead of a loading indicator.
     */
    private var m_fundFamilyConidex: String? = null

    /**
     * Zero means no swap contract, since getInt returns 0 for a missing key. Any other value adds
     * a "similar" industry entry and creates the adapter with mode 1.
     */
    private var m_swapConid: Int = 0
    private var m_swapSymbol: String? = null

    /**
     * The fields are read before calling super, so they are already set when the base class setup
     * runs. A missing industry filter key keeps the field's current value, which starts as false.
     */
    override fun onCreateGuarded(bundle: Bundle?) {
        arguments?.apply {
            m_allowIndustryFilter = getBoolean("atws.impact.search.scanner.industry_filter", m_allowIndustryFilter)
            m_isSwapContractSearch = getBoolean("atws.form.selectcontract.swap_contract_search", false)
            m_swapConid = getInt("atws.form.selectcontract.swap_conid")
            m_swapSymbol = getString("atws.form.selectcontract.swap_symbol")
            m_fundFamilyConidex = getString("atws.form.selectcontract.fund_family_conidex")
        }
        super.onCreateGuarded(bundle)
    }

    /**
     * The base teardown runs first, and then the adapter's selections are cleared.
     */
    override fun onDestroyViewGuarded() {
        super.onDestroyViewGuarded()
        m_industryAdapter?.clearAllSelections()
    }

    /**
     * There are four disclaimer texts. The choice depends on whether the industry id contains the
     * swap marker and on the global trader flag.
     */
    private fun showDisclaimerBottomSheet(industry: IndustryAdapter.Industry) {
        val bottomSheetDialog = ImpactSearchDisclaimerBottomSheetDialog()
        val fragmentArgs = Bundle()
        fragmentArgs.putString("atws.activity.title", industry.name)

        var disclaimer = AndroidResources.getString(
            if (industry.id.contains(TopImpactCompaniesSwapRequest.swapMarker())) {
                if (AllowedFeatures.isGlobalTrader()) R.string.GLOBAL_DISCLAIMER_TEXT_SIMILAR_ else R.string.IMPACT_DISCLAIMER_TEXT_SIMILAR
            } else {
                if (AllowedFeatures.isGlobalTrader()) R.string.GLOBAL_DISCLAIMER_TEXT_INDUSTRY_ else R.string.IMPACT_DISCLAIMER_TEXT_INDUSTRY
            }
        )

        // A plain replace is used instead of formatting, so a text without a placeholder is left
        // as it is. "%1$s" becomes the industry name and "%2$s" becomes the swap symbol, or empty
        // when there is none.
        if (disclaimer.contains("%1\$s", true)) {
            disclaimer = disclaimer.replace("%1\$s", industry.name)
        }
        if (disclaimer.contains("%2\$s", true)) {
            disclaimer = disclaimer.replace("%2\$s", m_swapSymbol ?: "")
        }
        fragmentArgs.putString("atws.activity.text", disclaimer)

        bottomSheetDialog.arguments = fragmentArgs
        bottomSheetDialog.show(parentFragmentManager, "DISCLAIMER")
    }

    override fun allowIndustryFilter(): Boolean {
        return m_allowIndustryFilter
    }

    override fun layoutRes(): Int {
        return R.layout.impact_quote_list_container_fragment
    }

    /**
     * Selecting a quote has no effect in this fragment.
     */
    override fun onQuoteSelected(conid: Record) {}

    /**
     * This works only with an ImpactCompanySubscription. With any other subscription,
     * requestCompanies is not called and the callback is never passed on.
     */
    override fun loadMore(query: String?, callback: ImpactQuotesPredefinedFragment.LoadMoreCallback) {
        (subscription as? ImpactCompanySubscription)?.let { subscription ->
            subscription.requestCompanies(requireContext(), query, callback)
        }
    }

    /**
     * The steps run in this order: set up the header, bind the views, create the adapter and its
     * listener, and then restore the state from the subscription's currentQuery or its search
     * history.
     */
    override fun loadContracts(rootView: View) {

        rootView.findViewById<TextView>(R.id.industries_header).let { textView ->
            if (!m_allowIndustryFilter) {
                textView.visibility = View.GONE
            } else {
                textView.setText(if (AllowedFeatures.isGlobalTrader()) R.string.GLOBAL_TOP_SCORES_BY_INDUSTRY else R.string.IMPACT_TOP_SCORES_BY_INDUSTRY)
            }

                // This check runs whatever the industry filter flag is. For a fund family search
                // it overwrites the header text and makes the header visible again, even if it was
                // hidden above.
                if (CommonUtils2.isNotEmpty(m_fundFamilyConidex)) {
                    textView.text = AndroidResources.getFormattedString(R.string.HSBC_SWAP_ORDER_DESCRIPTION_ORIGIN_SELECTED_FUND, m_swapSymbol)
                    textView.visibility = View.VISIBLE
                    m_noResultsText.visibility = View.INVISIBLE
                    m_noResultsMessage.visibility = View.VISIBLE
                    m_noResultsMessage.setText(R.string.HSBC_PLEASE_ENTER_SEARCH_CRITERIA)
                    m_listLoading.visibility = View.INVISIBLE
                    m_recentHeader.visibility = View.INVISIBLE
                }
        }

        m_industryRecyclerView = rootView.findViewById(R.id.industry_list)
        m_industriesFooterHolder = rootView.findViewById(R.id.industries_footer_holder)
        m_industriesFooter = rootView.findViewById(R.id.industries_footer)
        m_industryRecyclerView?.visibility = View.GONE
        m_industryAdapter = IndustryAdapter(rootView.context, if (m_swapConid != 0) 1 else 0)
        m_industryRecyclerView?.adapter = m_industryAdapter
        // Every selection change first removes the current list. With no selection, the recents
        // are shown if there is search history, and the popular companies otherwise. With a
        // selection, the top companies for that industry id are loaded.
        m_industryAdapter?.setSelectionListener { selectable, selected, _ ->
            val item = (selectable as IndustryAdapter).getSelectedItem()
            // The non-null assertion and the cast throw if the subscription is missing or is not
            // an ImpactCompanySubscription.
            val companySubscription = subscription!! as ImpactCompanySubscription
            companySubscription.let {
                //always remove current records before they will be reloaded or new fetched
                removeContractListFragment()

                if (null == item) {
                    //no item was selected
                    if (it.fetchSearchedRecords.isNotEmpty()) {
                        //recently queried companies exist, display them
                        showRecents()
                        //reset industry
                        it.currentQuery = null
                        // currentQuery is cleared first, so a later loadContracts does not
                        // reselect the industry that was just deselected.
                        displayContractListFragment(it.refreshCompanies(), true)
                    } else {
                        //no companies were queries in history, display popular companies
                        showPopular()
                        it.loadPopularCompanies()
                    }
                } else {
                    //a selection was made - show top companies for the selected industry
                    showLoading(item)
                    it.loadTopCompanies(requireContext(), item.id)
                }
            }
        }
        // A click before any industry is selected does not crash. It logs the problem and reports
        // a synthetic exception to analytics.
        m_industriesFooterHolder?.setOnClickListener {
            val disclaimerData = m_industryAdapter?.getSelectedItem()
            if (disclaimerData != null) {
                showDisclaimerBottomSheet(disclaimerData)
            } else {
                val message = "At Search screen IndustriesFooter is clicked before any Industry is selected (Industries data didn't arrived yet.)."
                CommonUtils2.logErrorMessage(message)
                Analytics.logException(Analytics.Event.EXCEPTION, NullPointerException(), message)
            }
        }
        // If a query was stored, it is reselected and reloaded. If no adapter item matches, for
        // example because the industries have not arrived yet, the list only scrolls to the top.
        val impactSubscription = getOrCreateSubscription() as ImpactCompanySubscription
        if (impactSubscription.currentQuery != null) {
            //a search was performed - pre-select it from before, update UI and results
            m_industryAdapter?.selectIndustry(impactSubscription.currentQuery!!)
            m_industryAdapter?.getSelectedItem()?.let { industry ->
                showLoading(industry)
                impactSubscription.loadTopCompanies(rootView.context, industry.id)
            } ?: (m_industryRecyclerView?.layoutManager as LinearLayoutManager).scrollToPosition(0)
        } else {
            // For a swap search nothing is loaded here, because industriesReceived later selects
            // the "similar" entry and loads it.
            if (m_swapConid == 0) {
                if (impactSubscription.fetchSearchedRecords.isNotEmpty()) {
                    m_industryAdapter?.clearAllSelections()
                    showRecents()
                    (m_industryRecyclerView?.layoutManager as LinearLayoutManager).scrollToPosition(0)
                    displayContractListFragment(impactSubscription.refreshCompanies(), true)
                } else {
                    // When a derivative sec type is required, the app bar is hidden and no popular
                    // companies are requested.
                    if (arguments?.containsKey("atws.selectcontract.required_derivative_sec_type") == true) {
                        rootView.findViewById<View>(R.id.appBarLayout).visibility = View.GONE
                    } else {
                        m_industryAdapter?.clearAllSelections()
                        showPopular()
                        impactSubscription.loadPopularCompanies()
                    }
                }
            }
        }
    }

    /**
     * After invalidation, the stale list is dropped, the popular header is shown with its loading
     * indicator, and the popular companies are fetched again.
     */
    override fun onAllQuotesInvalidated() {
        removeContractListFragment()
        showPopular()
        (subscription as? ImpactCompanySubscription)?.reloadPopularCompanies()
    }

    /**
     * The order of precedence is the derivative key, then swap search, then return-on-exit, then
     * the default. True picks the RECENT variants and false picks the INDUSTRY variants. For
     * example, a non-global user with return-on-exit and true gets
     * "IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD".
     */
    fun layoutId(groupedByIndustry: Boolean): String {
        val extras = arguments
        var layoutId = if (extras?.containsKey("atws.selectcontract.required_derivative_sec_type") == true) {
            "IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS"
        } else {
            when {
                m_isSwapContractSearch -> {
                    if (AllowedFeatures.isGlobalTrader()) {
                        "GLOBAL_SEARCH_CONTRACTS_FOR_SWAP"
                    } else {
                        "IMPACT_SEARCH_CONTRACTS_FOR_SWAP"
                    }
                }
                (activity as BaseQueryContractActivity).getReturnOnExit() -> {
                    if (groupedByIndustry) {
                        if (AllowedFeatures.isGlobalTrader()) "GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD" else "IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD"
                    } else {
                        if (AllowedFeatures.isGlobalTrader()) "GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD" else "IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD"
                    }
                }
                else -> {
                    if (groupedByIndustry) {
                        if (AllowedFeatures.isGlobalTrader()) "GLOBAL_SEARCH_CONTRACTS_RECENT" else "IMPACT_SEARCH_CONTRACTS_RECENT"
                    } else {
                        if (AllowedFeatures.isGlobalTrader()) "GLOBAL_SEARCH_CONTRACTS_INDUSTRY" else "IMPACT_SEARCH_CONTRACTS_INDUSTRY"
                    }
                }
            }
        }
        return layoutId
    }

    override fun industriesError() {
        CommonUtils2.logErrorMessage("QuoteListContainerFragment - Could not load industries.")
        // The error can be reported off the main thread, so the snackbar is posted to the UI
        // thread.
        runOnUiThread {
            makeSnackbar(AndroidResources.getString(R.string.IMPACT_COULD_NOT_LOAD_INDUSTRIES))
        }
    }

    /**
     * This runs on the UI thread and changes the list it receives. For a swap search it inserts
     * the "similar" entry at index 0, unless an equal entry is already present.
     */
    override fun industriesReceived(industries: ArrayList<IndustryAdapter.Industry>, industryCode: String?) {
        runOnUiThread {
            if (m_swapConid != 0) {
                val similar = IndustryAdapter.Industry(
                    TopImpactCompaniesSwapRequest.similarKey(m_swapConid), AndroidResources.getString(R.string.IMPACT_SIMILAR_TO) + " " + m_swapSymbol, "ind_similar"
                )
                if (!industries.contains(similar)) {
                    industries.add(0, similar)
                }
            }
            m_industryAdapter?.setIndustries(industries)
            m_industryRecyclerView?.visibility = View.VISIBLE

            val impactSubscription = subscription as ImpactCompanySubscription
            // A given industry code takes priority and is only selected. Only the swap path starts
            // a load here.
            if (industryCode != null) {
                m_industryAdapter?.selectIndustry(industryCode)
            } else if (m_swapConid != 0) {
                m_industryAdapter?.selectIndustry(TopImpactCompaniesSwapRequest.similarKey(m_swapConid))
                showLoading(
                    IndustryAdapter.Industry(
                        TopImpactCompaniesSwapRequest.similarKey(m_swapConid), AndroidResources.getString(R.string.IMPACT_SIMILAR_TO) + " " + m_swapSymbol, "ind_similar"
                    )
                )
                impactSubscription.loadTopCompanies(requireContext(), TopImpactCompaniesSwapRequest.similarKey(m_swapConid))
            }

            // The first selected position is scrolled into view, 35dp from the top of the list.
            val selected: IntArray? = m_industryAdapter?.getSelectedPositionsArray()
            if (selected != null && selected.isNotEmpty()) {
                val linearLayoutManager = m_industryRecyclerView?.layoutManager as LinearLayoutManager
                linearLayoutManager.scrollToPositionWithOffset(selected[0], BaseUIUtil.dpToPx(35))
            }
        }
    }

    override fun displayContractListFragment(records: List<Record>, selectCurrentCompany: Boolean) {
        val activity = activity
        // Nothing is shown if the host is not a BaseQueryContractActivity or is already finishing.
        if (activity !is BaseQueryContractActivity || activity.isFinishing) return

        m_listLoading.visibility = View.GONE
        m_noResults.visibility = View.GONE

        val frag = ImpactQuotesPredefinedFragment()

        val extras = Bundle()
        // Records keep their order.
        val contracts = arrayOfNulls<Contract>(records.size)

        // Each record becomes a QuotePersistentItem updated from that record and is then wrapped
        // as a Contract at the same index. Three records give a three-element array in the same
        // order.
        records.map { QuotePersistentItem(it.contract).apply { updateFrom(it) } }
            .forEachIndexed { index, quotePersistentItem ->
                contracts[index] = Contract(quotePersistentItem)
            }
        extras.putParcelableArray("atws.quotes.contracts", contracts)
        extras.putString("atws.quotes.pageName", "")
        extras.putString("atws.layout_id", layoutId(selectCurrentCompany))
        extras.putBoolean("atws.selectcontract.redirect", activity.getReturnOnExit() || activity.hasRedirect())
        // Logos are shown for swap searches and for industry results, that is, whenever
        // selectCurrentCompany is false.
        extras.putBoolean("atws.show_logos", m_isSwapContractSearch || !selectCurrentCompany)
        extras.putString("impact.search.industry_code", (subscription as ImpactCompanySubscription).currentQuery)

        frag.arguments = extras
        frag.setOnImpactQuotesPredefinedFragmentListener(this)
        childFragmentManager.beginTransaction().apply {
            replace(R.id.contract_list_fragment_frame, frag)
            // commitNow replaces the list fragment at once instead of queuing the transaction.
            commitNow()
        }
    }

    /**
     * The footer is set up before the base loading state is shown. For a non-global, non-swap
     * item, the name or swap symbol is formatted into the text and its first occurrence is bolded.
     * For example, formatting "Energy" into the template bolds the span from indexOf("Energy") to
     * that index plus 6.
     */
    override fun showLoading(item: IndustryAdapter.Industry) {
        m_industriesFooterHolder?.visibility = View.VISIBLE
        if (item.id.contains(TopImpactCompaniesSwapRequest.swapMarker())) {
            if (AllowedFeatures.isGlobalTrader()) {
                m_industriesFooter?.setText(R.string.GLOBAL_SEARCH_DISCLAIMER)
            } else {
                m_industriesFooter?.setText(R.string.IMPACT_SIMILAR_DISCLAIMER)
            }
        } else {
            if (AllowedFeatures.isGlobalTrader()) {
                m_industriesFooter?.setText(R.string.GLOBAL_SEARCH_DISCLAIMER)
            } else {
                val str: String
                val substring: String
                if (m_swapConid == 0 || m_swapSymbol == null) {
                    str = AndroidResources.getString(R.string.IMPACT_INDUSTRY_DISCLAIMER)
                    substring = item.name.toString()
                } else {
                    str = AndroidResources.getString(R.string.IMPACT_INDUSTRY_DISCLAIMER_TICKER)
                    substring = m_swapSymbol!!
                }
                val industryDisclaimer = String.format(str, substring)
                val spannableText = SpannableString(industryDisclaimer)
                val startIn: Int = industryDisclaimer.indexOf(substring)
                spannableText.setSpan(StyleSpan(Typeface.BOLD), startIn, startIn + substring.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                m_industriesFooter?.text = spannableText
            }
        }
        super.showLoading(item)
    }

    /**
     * The list itself is not cleared here. The header changes to popular and the loading indicator
     * stays visible until a list is displayed.
     */
    fun showPopular() {
        m_recentHeader.visibility = View.VISIBLE
        m_recentHeader.setText(R.string.IMPACT_POPULAR)
        m_noResults.visibility = View.GONE
        m_listLoading.visibility = View.VISIBLE
    }

    companion object {
        @JvmStatic
        fun createArguments(arguments: Bundle?, industryGroups: Boolean): Bundle? {
            arguments?.let {
                val extras = Bundle()
                extras.putBoolean("atws.impact.search.scanner.industry_filter", industryGroups)
                extras.putBoolean("atws.form.selectcontract.swap_contract_search", it.getBoolean("atws.form.selectcontract.swap_contract_search", false))
                extras.putInt("atws.form.selectcontract.swap_conid", it.getInt("atws.form.selectcontract.swap_conid"))
                extras.putString("atws.form.selectcontract.swap_symbol", it.getString("atws.form.selectcontract.swap_symbol"))
                extras.putString("atws.form.selectcontract.fund_family_conidex", it.getString("atws.form.selectcontract.fund_family_conidex"))
                if (it.containsKey("atws.selectcontract.required_derivative_sec_type")) {
                    extras.putString("atws.selectcontract.required_derivative_sec_type", it.getString("atws.selectcontract.required_derivative_sec_type"))
                }
                return extras
            }
            return null
        }
    }
}
