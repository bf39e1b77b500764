/*
 * Shows a list of contracts as a collapsing header above a loading indicator, an empty-state
 * message or a child quotes fragment. Each new view starts in the loading state. Other code then
 * calls companiesReceived or companiesError with the outcome. That hides the indicator and shows
 * the empty state, a snackbar or an ImpactQuotesPredefinedFragment built from the records. A local
 * broadcast receiver reports add-to-watchlist results as snackbars while the view exists, and the
 * app bar offset toggles a target view in the header.
 */
package atws.impact.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.base.BaseFragment
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.impact.quotes.ImpactQuotesUtils
import impact.list.ImpactListDataModel
import impact.list.ImpactListHeader
import impact.list.ImpactListSubscription
import atws.shared.activity.base.BaseSubscription
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import app.orders.Contract
import app.resources.AndroidResources
import contract.item.QuotePersistentItem
import control.Record
import kotlin.math.abs
import utils.CommonUtils2

class ImpactListFragment : BaseFragment<ImpactListSubscription>(), AppBarLayout.OnOffsetChangedListener {

    /**
     * These are set in onCreateViewGuarded; because they are lateinit, calling companiesReceived,
     * companiesError, makeSnackbar or updateTitle before then throws.
     */
    lateinit var m_contractListFragmentContainer : View
    lateinit var m_listLoading : View
    lateinit var m_noResultsView : View
    lateinit var m_titleViewModel: ImpactListHeader
    lateinit var m_titleView: View

    /**
     * Registered in onViewCreatedGuarded and unregistered in onDestroyViewGuarded; every message
     * it gets is shown through makeSnackbar.
     */
    private val m_broadcastReceiver = object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
        override fun showMessage(message: String) = makeSnackbar(message)
    }


    private fun displayContractListFragment(records: List<Record>) {
        // Results that arrive after the activity starts finishing are dropped, leaving the frame
        // empty with the loading indicator already hidden.
        if (requireActivity().isFinishing) return
        val fragment: Fragment = ImpactQuotesPredefinedFragment()
        val predefinedQuotesFragmentArguments = Bundle().apply {
            // Each record becomes a QuotePersistentItem for its contract, refreshed from the
            // record by updateFrom, then wrapped in a Contract; the array keeps the records'
            // order.
            putParcelableArray(
                "atws.quotes.contracts",
                records.map { record ->
                    QuotePersistentItem(record.contract).also {
                        it.updateFrom(record)
                    }
                }.map { Contract(it) }.toTypedArray()
            )
            putString("atws.quotes.pageName", "")
            putString("atws.layout_id", "IMPACT_LIST_QUOTES")
            putBoolean("atws.show_logos", true)
            putBoolean("atws.quotes.KEEP_ACTIVITY", true)
        }
        fragment.arguments = predefinedQuotesFragmentArguments
        // replace swaps out any list from an earlier call, and commitNow runs the transaction
        // synchronously so the child exists when this method returns.
        childFragmentManager.beginTransaction().apply {
            replace(R.id.contract_list_fragment_frame, fragment)
            commitNow()
        }
    }

    private fun showLoading() {
        m_listLoading.visibility = View.VISIBLE
        m_noResultsView.visibility = View.GONE
    }

    /**
     * Only the loading indicator is hidden here; the empty-state view is not touched, so the
     * content area stays blank apart from the snackbar.
     */
    fun companiesError() {
        CommonUtils2.logErrorMessage("ImpactQueryContractActivity - Could not load top movers.")
        m_listLoading.visibility = View.GONE
        makeSnackbar(AndroidResources.getString(R.string.IMPACT_COULD_NOT_LOAD_CONTRACTS))
    }

    fun companiesReceived(topContracts: List<Record>) {
        m_listLoading.visibility = View.GONE
        // For example, zero records make no_results visible and add no child fragment, while three
        // records produce a child list of three contracts.
        if (topContracts.isEmpty()) {
            m_noResultsView.visibility = View.VISIBLE
        } else {
            displayContractListFragment(topContracts)
        }
    }

    /**
     * The snackbar is anchored to the contract list container, so the view must already have been
     * created.
     */
    fun makeSnackbar(str: String) =
        Snackbar.make(m_contractListFragmentContainer, str, Snackbar.LENGTH_SHORT).show()

    /**
     * Only makes sure the subscription exists; all views are created later in onCreateViewGuarded.
     */
    override fun onCreateGuarded(state: Bundle?) {
        getOrCreateSubscription()
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = layoutInflater.inflate(R.layout.impact_list_quotes, container, false)
        m_contractListFragmentContainer = view.findViewById<View>(R.id.contract_list_view)
        m_listLoading = view.findViewById<View>(R.id.list_loading)
        m_noResultsView = view.findViewById<View>(R.id.no_results)
        m_titleView = view.findViewById<View>(R.id.toolbarPanel)
        m_titleViewModel = ImpactListHeader(m_titleView).apply {
            setBackClickListener { activity?.onBackPressed() }
        }

        // Every change in the app bar's collapse offset reaches onOffsetChanged on this fragment.
        view.findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(this)

        view.findViewById<TextView>(R.id.no_result_message).text =
            AndroidResources.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_)
        view.findViewById<TextView>(R.id.no_result_details).text =
            AndroidResources.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_DESCRIPTION_)

        // Every new view starts loading until companiesReceived or companiesError is called.
        showLoading()
        return view
    }

    override fun onDestroyViewGuarded() {
        m_broadcastReceiver.unregister(LocalBroadcastManager.getInstance(requireActivity()))
        super.onDestroyViewGuarded()
    }

    override fun createSubscription(
        subsKey: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ) : ImpactListSubscription = ImpactListSubscription(subsKey)

    /**
     * The header's target view shows only when the bar is fully collapsed. AppBarLayout offsets
     * run from 0 down to minus totalScrollRange. With a range of 120, an offset of -120 shows it,
     * while -119 or 0 hides it.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, scrollOffset: Int) {
        val targetView = m_titleView.findViewById<View>(R.id.target)
        val scrollDist = abs(scrollOffset)
        if (scrollDist == appBarLayout.totalScrollRange) {
            targetView.visibility = View.VISIBLE
        } else {
            targetView.visibility = View.GONE
        }
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        m_broadcastReceiver.register(LocalBroadcastManager.getInstance(requireActivity()))
    }

    /**
     * Pushes header data into the ImpactListHeader created in onCreateViewGuarded.
     */
    fun updateTitle(dataModel: ImpactListDataModel) {
        m_titleViewModel.bindData(dataModel)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
