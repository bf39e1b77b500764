/*
 * Shows a contract's dividend adjustments as a fixed-column table, backed by a
 * DividendsSubscription. The subscription is created in onCreateGuarded from the conidExchange
 * string in the fragment's arguments. The adapter and list are built later, in
 * onViewCreatedGuarded. displayLoading and displayDividends swap visibility between the progress
 * bar and the list. Both rely on lateinit fields set in onViewCreatedGuarded, so calling either
 * before the view exists throws.
 */
package atws.impact.dividends

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.impact.dividends.DividendItem
import app.impact.dividends.DividendsSubscription
import app.resources.AndroidResources
import atws.activity.base.BaseActivityDelegate
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.table.ActivityHost
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter
import atws.shared.ui.table.BaseLayoutManager
import atws.shared.ui.table.FixedColumnTableLayoutManager
import atws.shared.ui.table.ListDividerDecoration
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView
import dividends.ContractAdjustment

/*
    Must have bundle parameter: atws.activity.conidExchange
 */
class DividendsFragment : BaseFragment<DividendsSubscription>() {

    private lateinit var m_adapter: DividendsAdapter
    private lateinit var m_dividendList: RecyclerView
    private lateinit var m_progressBar: ProgressBar

    companion object {
        fun create(bundle: Bundle) =
            DividendsFragment().apply {
                // Copies the given extras into a fresh Bundle, so later puts into the caller's
                // bundle don't reach the arguments.
                arguments = Bundle().apply { putAll(bundle) }
            }
    }

    /**
     * Each row wraps one ContractAdjustment in a DividendItem; the column layout is fetched or
     * created under the IMPACT_DIVIDENDS key.
     */
    class DividendsAdapter(
        fragment: BaseActivityDelegate<*>
    ) : BaseFixedColumnTableRowAdapter<DividendItem>(
        ActivityHost.FragmentHost(fragment), R.layout.impact_dividend_row, R.layout.predefined_quote_row_fake, R.layout.impact_table_header_row,
        BaseLayoutManager.getInstance().getOrCreateLayout<DividendItem>("IMPACT_DIVIDENDS", "IMPACT_DIVIDENDS")
    ) {
        override fun getScrollableRowId() = R.id.row_scrollable

        /**
         * Replaces every row rather than merging: an empty list clears the table, and duplicate
         * adjustments stay as separate rows.
         */
        fun setDividends(dividends: List<ContractAdjustment>) {
            rows.clear()
            rows.addAll(dividends.map { DividendItem(it) })
            notifyChange()
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The subscription exists before any view, so its display calls need the view checks
        // described for displayLoading and displayDividends.
        getOrCreateSubscription()
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dividends_fragment, container, false)

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        m_progressBar = view.findViewById(R.id.progressBar)
        m_adapter = DividendsAdapter(this)

        m_dividendList = (view.findViewById<OneWayScrollPaceableRecyclerView>(R.id.dividend_list)).apply {
            layoutManager = FixedColumnTableLayoutManager(context, AndroidResources.getDimensionPixels(R.dimen.max_scroll), 0)
            addItemDecoration(ListDividerDecoration(context))
            // No item animator, so each full replacement in setDividends redraws without change
            // animations.
            itemAnimator = null
            allowHorizontalScroll(false)
            adapter = m_adapter
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): DividendsSubscription {
        // A missing conidExchange argument becomes a NullPointerException here, when the
        // subscription is created.
        val conidExchange: String = requireArguments().getString("atws.activity.conidExchange")!!
        return DividendsSubscription(conidExchange, createSubscriptionKey())
    }

    fun displayDividends(dividends: List<ContractAdjustment>) {
        m_dividendList.visibility = View.VISIBLE
        m_progressBar.visibility = View.GONE
        m_adapter.setDividends(dividends)
    }

    fun displayLoading() {
        m_dividendList.visibility = View.GONE
        m_progressBar.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
