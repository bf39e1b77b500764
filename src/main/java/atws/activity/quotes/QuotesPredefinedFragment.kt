/*
 * A quotes list fragment whose layout, header and subscription come from its fragment arguments
 * and a QuotesLogoHelper, with several base-class hooks switched off. The helper is started on
 * attach and stopped on detach. It supplies the one subscription and decides whether an item click
 * reaches the base handling. It may also finish the activity after contract details open. Row
 * clicks go to an attached listener when one is set and fall back to the base contract details
 * otherwise.
 */
package atws.activity.quotes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.fenlemex.WatchlistToCcpStorageMgr
import control.Control
import app.quotes2.QuoteItem
import app.quotes2.QuotesAdapter
import app.quotes2.QuotesLogoHelper
import app.quotes.QuotePage
import app.quotes.QuotesTableRow
import utils.CommonUtils2

open class QuotesPredefinedFragment : SimpleQuotesFragment<QuoteItem>() {

    private val m_logic = QuotesLogoHelper(this)
    private var m_fragmentListener: ImpactQuotesPredefinedFragment.FragmentListener? = null

    /**
     * Falls back to RECENT_CONTRACTS when the arguments lack atws.layout_id; requireArguments
     * throws if the fragment has no arguments at all.
     */
    override fun layoutType(): String = requireArguments().getString("atws.layout_id", "RECENT_CONTRACTS")

    /**
     * Forwards to the listener given to setOnImpactQuotesPredefinedFragmentListener and does
     * nothing when none is set.
     */
    fun onAllQuotesInvalidated() {
        m_fragmentListener?.onAllQuotesInvalidated()
    }

    override fun createSpecificSubscriptionKey(): Boolean {
        return false
    }

    override fun onAttachGuarded(context: Context?) {
        // The helper is started before the base attach and stopped in onDetach, so the two calls
        // bracket the attached lifetime.
        m_logic.startLogos()
        super.onAttachGuarded(context)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.quotes_predefined, container, false)
        return view
    }

    override fun onDetach() {
        m_logic.stopLogos()
        super.onDetach()
    }

    override fun onListItemClick(i: Int, adapter: RecyclerView.Adapter<*>) {
        // The helper decides whether to run the lambda; when it does, onListItemClickInt reaches
        // the base click handling without re-entering this override.
        m_logic.invokeUnlessHidden(i, adapter) { position, adapter -> onListItemClickInt(position, adapter) }
    }

    override fun openContractDetails(quotesAdapter: QuotesAdapter?, row: QuotesTableRow?, isSelected: Boolean) {
        super.openContractDetails(quotesAdapter, row, isSelected)
        // Runs only after the base has opened the details.
        m_logic.finishIfNotKeepActivity()
    }

    fun onListItemClickInt(i: Int, adapter: RecyclerView.Adapter<*>) {
        super.onListItemClick(i, adapter)
    }

    fun setOnImpactQuotesPredefinedFragmentListener(listener: ImpactQuotesPredefinedFragment.FragmentListener?) {
        m_fragmentListener = listener
    }

    override fun includeAllContractsInQd() = false

    override fun quotePageScrollListener(): Nothing? = null

    override fun getTitle(): String = ""

    override fun openWatchlistLibrary(tab: WatchlistToCcpStorageMgr.LibraryTab?) {
        //do nothing
    }

    /**
     * Pushes the fragment arguments into the current subscription, if there is one, before the
     * adapter is built; the adapter's layout id may be null here, unlike in layoutType.
     */
    override fun createQuotesAdapter(page: QuotePage, checksz: Boolean): QuotesAdapter {
        (getSubscription() as QuoteItem?)?.applyArguments(arguments)
        return object : QuotesAdapter(this, page, checksz, m_tableRowListener,
                quotesSubscription(), R.layout.predefined_quote_row,
                R.layout.predefined_quote_row_fake,
                R.layout.table_header_row, arguments?.getString("atws.layout_id")) {
            override fun getDefaultViewType(row: QuotesTableRow?): Int {
                // Every row gets view type 3.
                return 3
            }

            // The header shows only when the arguments hold atws.quoes.showHeader as true; missing
            // arguments give false.
            override fun hasHeader() = this@QuotesPredefinedFragment.arguments?.getBoolean("atws.quoes.showHeader", false) ?: false

            override fun refreshTable() {
                // Table refreshes are skipped until the allowed features report ready.
                if (Control.getInstance().allowedFeatures.isReady()) super.refreshTable()
            }
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): QuoteItem {
        // The key and extra data are ignored because the helper owns the subscription.
        return m_logic.getOrCreateSubscription()
    }

    override fun contractRowClicked(row: QuotesTableRow, quotesAdapter: QuotesAdapter?, position: Int) {
        val record = row.record
        // A row without a record cannot open details, so the click is logged and dropped.
        if (record == null) {
            CommonUtils2.logErrorMessage("QuotesPredefinedFragment.contractRowClicked. Attempt to open Contract Details: " +
                    "record is not set into the Row.")
            return
        }
        // The base handling runs when no listener is set, or when onQuoteSelected returns null.
        m_fragmentListener?.onQuoteSelected(record) ?: super.contractRowClicked(row, quotesAdapter, position)
    }

    /**
     * Progress display from the base class is suppressed here and in hideProgressBar.
     */
    override fun showProgressBar() {
        //do nothing
    }

    override fun hideProgressBar() {
        //do nothing
    }
}
