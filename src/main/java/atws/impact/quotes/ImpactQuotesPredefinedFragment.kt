/*
 * Shows a predefined quotes list whose layout id comes from the arguments, with a fallback chosen
 * by the global-trader feature, and appends it to the subscription key. A row click either gets
 * the default handling or, in redirect mode, passes the chosen contract to the host activity.
 * Scrolling to the last row asks the FragmentListener for another page and hands it a
 * RecordPageLoader, which turns the records into rows and clears the pending marker. Logo loading
 * runs from attach to detach, and an add-to-watchlist receiver is registered from view creation to
 * view destruction.
 */
package atws.impact.quotes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.logos.CompanyLogoLoader
import atws.shared.ui.table.FixedColumnTableLayoutManager
import contract.item.QuotePersistentItem
import control.AllowedFeatures
import control.Control
import control.Record
import app.orders.Contract
import app.quotes2.QuoteItem
import com.google.android.material.snackbar.Snackbar
import app.quotes2.QuotesAdapter
import app.quotes2.QuotesSubscription
import app.quotes2.QuotesLogoHelper
import app.quotes.QuotePage
import app.quotes.QuotesTableRow
import app.resources.AndroidResources

class ImpactQuotesPredefinedFragment : ImpactQuotesFragment<QuoteItem>() {

    /**
     * Set through setOnImpactQuotesPredefinedFragmentListener; loadMore receives the industry code
     * from the arguments and the callback that must report the page.
     */
    interface FragmentListener {
        fun onAllQuotesInvalidated();
        fun onQuoteSelected(record: Record)
        fun loadMore(industryCode: String?, listener: LoadMoreCallback)
    }

    /**
     * The host activity implementing this enables both redirect exit on row click and paging on
     * scroll.
     */
    interface ContractExitListener {
        fun exitActivity(contract: Contract)
    }

    // Handles company logo loading and the quotes subscription for this page
    internal val m_logic = QuotesLogoHelper(this)
    /**
     * While null, scroll-triggered page requests and invalidation forwarding are skipped.
     */
    private var m_fragmentListener: FragmentListener? = null
    /**
     * Non-null from the moment a page is requested until RecordPageLoader.onRecordsLoaded resets
     * it.
     */
    internal var m_loadMoreListener: LoadMoreCallback? = null

    override fun onListItemClick(position: Int, adapter: RecyclerView.Adapter<*>) {
        // m_logic decides whether the click runs at all; the lambda leads to the base-class
        // handling through onListItemClickInt.
        m_logic.invokeUnlessHidden(position, adapter) { originalPosition, originalAdapter ->
            onListItemClickInt(originalPosition, originalAdapter)
        }
    }

    /**
     * Reaches the base-class click handling, bypassing this class's override.
     */
    private fun onListItemClickInt(position: Int, adapter: RecyclerView.Adapter<*>) {
        super.onListItemClick(position, adapter)
    }

    override fun contractRowClicked(row: QuotesTableRow?, cell: QuotesAdapter?, columnIndex: Int) {
        // In redirect mode a row click returns the chosen contract to the calling activity instead
        // of the default row handling; if the activity lacks ContractExitListener the click does
        // nothing.
        if (requireArguments().getBoolean("atws.selectcontract.redirect", false)) {
            if (activity is ContractExitListener) {
                // A null row yields a Contract built from a null source and a null symbol.
                val contractSource: QuotePersistentItem? = row?.source
                val rec: Record? = row?.record
                (activity as ContractExitListener).exitActivity(Contract(contractSource, rec?.symbol))
            }
        } else {
            super.contractRowClicked(row, cell, columnIndex)
        }


    }

    override fun createSubscriptionKeyImpl(prefix: String, guid: BaseSubscription.SubscriptionKey?, fragmentId: Int): BaseSubscription.SubscriptionKey {
        // Appending the layout type keeps keys apart per layout, e.g. prefix "Q" with
        // "MOST_ACTIVE_OPTIONS" gives "QMOST_ACTIVE_OPTIONS", with no separator.
        val key = super.createSubscriptionKeyImpl(prefix + layoutType(), guid, fragmentId)
        return key

    }

    override fun layoutType(): String {
        // The fallback applies only when the argument is missing or null.
        val layoutId = requireArguments().getString("atws.layout_id",
            if (AllowedFeatures.isGlobalTrader()) "GLOBAL_SEARCH_CONTRACTS_RECENT" else "IMPACT_SEARCH_CONTRACTS_RECENT"
        )
        return layoutId
    }

    override fun onAttachGuarded(activity: Context?) {
        // Logos are started before the base attach runs.
        m_logic.startLogos()
        super.onAttachGuarded(activity)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val res = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        return res
    }

    private val m_quotePageScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val layoutManager = recyclerView.layoutManager
            if (layoutManager is FixedColumnTableLayoutManager) {
                val lastRowVisiblePostion: Int = layoutManager.lastVisibleRow
                val quotesAdapter = currentAdapter
                val totalRows = quotesAdapter?.rows
                // Lists the last row when the last visible index plus one equals the row count,
                // e.g. index 19 of 20 rows gives 19 + 1 == 20.
                val isLastPosition: Boolean = quotesAdapter != null && totalRows != null && lastRowVisiblePostion + 1 == totalRows.size
                // A non-null m_loadMoreListener marks a page request in flight, so repeated scroll
                // events at the bottom start one request. Only an activity implementing
                // ContractExitListener gets paging.
                if (isLastPosition && m_loadMoreListener == null && activity is ContractExitListener) {
                    m_loadMoreListener = RecordPageLoader(this@ImpactQuotesPredefinedFragment)
                    if (m_fragmentListener != null) {
                        // Null when the arguments carry no industry code; it is passed on as is.
                        val industryCode = arguments?.getString("impact.search.industry_code")
                        m_fragmentListener!!.loadMore(industryCode, m_loadMoreListener!!)
                    }
                }
            }
        }
    }

    fun onAllQuotesInvalidated() {
        if (m_fragmentListener != null) m_fragmentListener!!.onAllQuotesInvalidated()
    }

    override fun onDestroyViewGuarded() {
        // Undoes the registration made in onViewCreatedGuarded, so each view lifetime holds one
        // registration.
        m_broadcastReceiver.unregister(LocalBroadcastManager.getInstance(requireActivity()))
        super.onDestroyViewGuarded()
    }

    override fun onDetach() {
        m_logic.stopLogos()
        super.onDetach()
    }

    override fun quotePageScrollListener(): RecyclerView.OnScrollListener? {
        return m_quotePageScrollListener

    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        m_broadcastReceiver.register(LocalBroadcastManager.getInstance(requireActivity()))

    }

    private val m_broadcastReceiver: ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver = object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
        override fun showMessage(message: String) {
            // With no view, no snackbar is shown, but the adapter is still refreshed.
            view?.let { Snackbar.make(it, message, Snackbar.LENGTH_SHORT).show() }
            val adapter = currentAdapter
            adapter?.notifyDataSetChanged()
        }

        fun onStatusText(text: String) {
            // Status text is ignored here
        }
    }


    fun setOnImpactQuotesPredefinedFragmentListener(tragmentListener: FragmentListener?) {
        m_fragmentListener = tragmentListener
    }

    override fun openContractDetails(cell: QuotesAdapter?, row: QuotesTableRow?, excludeIcContracts: Boolean) {
        super.openContractDetails(cell, row, excludeIcContracts)
        // Runs after the details are opened; m_logic may then finish the hosting activity.
        m_logic.finishIfNotKeepActivity()
    }

    private class RecordPageLoader(private val m_fragment: ImpactQuotesPredefinedFragment) : LoadMoreCallback {
        override fun onRecordsLoaded(recList: List<Record>) {
            val newItems = ArrayList<QuotePersistentItem>()
            for (respHist in recList) {
                // Each record becomes a quote item keyed by its conidEx and filled from the
                // record.
                val item = QuotePersistentItem(respHist.conidEx)
                item.updateFrom(respHist)
                if (m_fragment.m_logic.isShowLogos()) {
                    // White logos are prefetched only while logos are shown.
                    CompanyLogoLoader.getInstance().prefetchLogo(respHist, CompanyLogoLoader.CompanyLogoType.WHITE)
                }
                newItems.add(item)
            }
            val adapter = m_fragment.currentAdapter
            // Without an adapter the page is dropped, yet the marker below is still cleared, so
            // the next bottom scroll requests again.
            adapter?.insertRows(newItems)
            m_fragment.m_loadMoreListener = null

        }
    }

    interface LoadMoreCallback {
        /** Receives the next page of loaded records */
        fun onRecordsLoaded(moreRecords: List<Record>)
    }

    override fun createQuotesAdapter(quotePage: QuotePage, showContractIcon: Boolean): QuotesAdapter? {

        // Read with requireArguments, so a missing arguments bundle throws here; getRowPadding
        // compares against this value.
        val layoutId = requireArguments().getString("atws.layout_id")
        return object : QuotesAdapter(this@ImpactQuotesPredefinedFragment, quotePage, showContractIcon, m_tableRowListener, quotesSubscription(), R.layout.predefined_quote_row, R.layout.predefined_quote_row_fake, R.layout.impact_table_header_row, arguments?.getString("atws.layout_id")) {

            override fun getRowPadding(): Int {
                // The two options layouts get impact_m padding; any other id, including null,
                // keeps the base padding.
                return when (layoutId) {
                    "IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS",
                    "MOST_ACTIVE_OPTIONS",
                    -> {
                        AndroidResources.getDimensionPixels(R.dimen.impact_m)
                    }
                    else -> super.getRowPadding()
                }
            }

            override fun refreshTable() {
                // Refreshes are skipped while disconnected.
                if (Control.getInstance().allowedFeatures.isConnected()) {
                    super.refreshTable()
                }
            }

            override fun getDefaultViewType(row: QuotesTableRow?): Int {
                // Every row gets view type 3, whatever the row.
                return 3
            }
        }
    }

    /**
     * Contracts are not all included in the quote-details data.
     */
    override fun includeAllContractsInQd() = false

    override fun createSpecificSubscriptionKey() = false

    /**
     * The key and extraData are ignored; m_logic supplies its existing subscription or creates
     * one.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): QuoteItem {
        return m_logic.getOrCreateSubscription()
    }

    override fun layoutId(): Int = R.layout.impact_quotes_predefined

    /**
     * Adds nothing to the toolbar.
     */
    override fun addConfigureToToolbar() = Unit

}
