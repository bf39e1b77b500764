/*
 * Shows the user's recent contract searches inside a child fragment, or a "no recent searches"
 * panel when there are none. Everything depends on the fetchSearchedRecords list of the
 * ImpactCompanySubscription: loadContracts checks it first, and displayContractListFragment checks
 * it again before building anything. The recent records are turned into Contract objects and
 * passed as Bundle arguments to a QuotesPredefinedFragment that is placed in the frame. That
 * fragment calls back into this one as its listener, and a tapped quote goes to the host activity
 * when it is a QueryContractActivity.
 */
package atws.activity.selectcontract

import android.os.Bundle
import android.view.View
import atws.activity.quotes.QuotesPredefinedFragment
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import app.contract2.ImpactCompanySubscription
import control.Record
import app.orders.Contract
import contract.item.QuotePersistentItem
import app.resources.AndroidResources

class QuoteListContainerFragment : BaseQuoteListContainerFragment() {

    override fun layoutRes() = R.layout.quote_list_container_fragment

    /**
     * Recent searches are shown without the industry filter.
     */
    override fun allowIndustryFilter(): Boolean {
        return false
    }

    /**
     * Recent searches have no extra pages, so this callback is left empty.
     */
    override fun loadMore(query: String?, listener: ImpactQuotesPredefinedFragment.LoadMoreCallback) {}

    override fun onQuoteSelected(record: Record) {
        // Selection is ignored unless the host activity is a QueryContractActivity.
        activity.let {
            if (it is QueryContractActivity) {
                it.searchForContract(record)
            }
        }
    }

    /**
     * Removes the old list fragment first so stale rows do not remain behind the empty-state
     * panel.
     */
    override fun onAllQuotesInvalidated() {
        removeContractListFragment()
        showNoRecents()
    }

    fun showNoRecents() {
        m_noResults.visibility = View.VISIBLE
        m_listLoading.visibility = View.GONE
        m_recentHeader.visibility = View.GONE
        m_noResultsText.text = AndroidResources.getString(R.string.NO_RECENT_SEARCHES)
        m_noResultsMessage.text = AndroidResources.getString(R.string.SEARCH_BY_SYMBOL_COMPANY_NAME_OR_ISIN)
        // Clears any click handler left from an earlier state, so the hint text cannot be tapped
        // here.
        m_noResultsMessage.setOnClickListener(null)
    }

    override fun displayContractListFragment(items: List<Record>, fromCache: Boolean) {
        val contractSubscription = getOrCreateSubscription() as ImpactCompanySubscription
        // Returns without changing any view when there are no stored searches, so whatever was on
        // screen stays.
        if (contractSubscription.fetchSearchedRecords.isEmpty()) {
            return
        }
        (activity as? BaseQueryContractActivity)?.let { activity ->
            if (!activity.isFinishing) {
                m_listLoading.visibility = View.GONE
                m_noResults.visibility = View.GONE
                val quotesPredefinedFragment = QuotesPredefinedFragment()
                val args = Bundle()
                // Each record becomes a QuotePersistentItem keyed by its conidEx and filled from
                // the record, then is wrapped in a Contract so it can be passed as a Parcelable.
                val cons = items.map { rec -> Contract(QuotePersistentItem(rec?.conidEx).also { it.updateFrom(rec) }) }
                args.putParcelableArray("atws.quotes.contracts", cons.toTypedArray())
                args.putString("atws.quotes.pageName", "")
                args.putString("atws.layout_id", "RECENT_CONTRACTS")
                // Selecting a quote redirects when the activity either returns on exit or has its
                // own redirect.
                args.putBoolean("atws.selectcontract.redirect", activity.returnOnExit || activity.hasRedirect())
                args.putBoolean("atws.show_logos", true)
                args.putString(
                    "impact.search.industry_code",
                    (subscription!! as ImpactCompanySubscription).currentQuery
                )
                quotesPredefinedFragment.arguments = args
                quotesPredefinedFragment.setOnImpactQuotesPredefinedFragmentListener(this)

                val transaction = childFragmentManager.beginTransaction()
                transaction.replace(R.id.contract_list_fragment_frame, quotesPredefinedFragment)
                // commitNow applies the replacement at once, so the new list is attached before
                // this method returns.
                transaction.commitNow()
            }
        }
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
    }

    override fun loadContracts(view: View) {
        val contractSubscription = getOrCreateSubscription() as ImpactCompanySubscription
        if (contractSubscription.fetchSearchedRecords.isNotEmpty()) {
            showRecents()
            // Shows the recent header, then lists the companies from refreshCompanies with
            // fromCache set to true.
            displayContractListFragment(contractSubscription.refreshCompanies(), true)
        } else {
            onAllQuotesInvalidated()
        }
    }
}
