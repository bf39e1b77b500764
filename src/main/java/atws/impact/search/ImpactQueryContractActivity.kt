/*
 * Runs a contract search screen: it binds a text editor, a type-ahead result list, a loading
 * indicator, a no-results view and a suggestions container, then leaves search, subscription and
 * result handling to BaseQueryContractActivity. Intent extras decide four things: whether tabs are
 * allowed, whether the quote list fragment gets the industry filter, which derivative type is
 * required, and whether queries send a wildcard group. The list view mode switches between the
 * suggestions container and the type-ahead list, and the loading, loaded and failed callbacks
 * choose between the list and the no-results view. A local broadcast receiver, registered from
 * onStart to onStop, and a company logo listener, registered from onCreateGuarded to onDestroy,
 * refresh the type-ahead adapter while that mode is shown.
 */
package atws.impact.search

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.selectcontract.BaseQueryContractActivity
import atws.activity.selectcontract.BaseQuoteListContainerFragment
import atws.activity.selectcontract.QueryContractAdapter
import atws.activity.selectcontract.QueryContractSubscription
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.impact.quotes.ImpactQuotesUtils
import atws.impact.search.scanner.ImpactQuoteListContainerFragment
import atws.shared.logos.CompanyLogoLoader
import atws.shared.selectcontract.RedirectTarget
import atws.shared.ui.table.ListDividerDecoration
import atws.shared.util.BaseUIUtil
import atws.ui.AsciiEditText
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import contract.ContractMessage
import contract.ContractSelector
import control.Control
import contract.item.QuotePersistentItem
import app.contract3.ContractMessage2
import app.contract3.SecType
import app.orders.Contract
import ixrivik.IxriVik
import app.resources.AndroidResources
import app.contract2.ImpactTypeAheadResultAdapter
import java.util.ArrayList

class ImpactQueryContractActivity : BaseQueryContractActivity(), ImpactQuotesPredefinedFragment.ContractExitListener {
    override fun loggerName() = "ImpactQueryContractActivity"
    override fun supportsTheming() = true
    override fun showFeedbackButton() = false
    override fun allowShowNavMenu() = false

    override fun customTitleLayoutId() = R.layout.window_title_impact_search

    lateinit var m_editor: AsciiEditText
    lateinit var m_typeAheadAdapter: ImpactTypeAheadResultAdapter
    lateinit var m_typeAheadLoading: View
    lateinit var m_instrumentSuggestionsContainer: View
    lateinit var m_typeAheadRecyclerView: RecyclerView
    lateinit var m_typeAheadNoResults: View

    override fun supportsWideScreen(): Boolean = true
    override fun toggleVisibilities(char: Editable?) { }
    override fun createSubscription() = super.createSubscription().apply { inlineSearchMode(false) }

    private val m_swapContractSearch: Boolean get() = intent.getBooleanExtra("atws.form.selectcontract.swap_contract_search", false)
    /**
     * True only when there is no required-derivative extra and no fund-family extra, and the
     * search is either a swap search or has a redirect. For example, a swap search with a fund
     * family extra gives false.
     */
    private val m_allowIndustryFilter: Boolean get() = intent.hasExtra("atws.selectcontract.required_derivative_sec_type").not() && (m_swapContractSearch || hasRedirect()) && intent.hasExtra("atws.form.selectcontract.fund_family_conidex").not()
    private val m_requiredDerivativeString: String? get() = intent.getStringExtra("atws.selectcontract.required_derivative_sec_type")
    private val m_hasRequiredDerivative: Boolean get() = intent.hasExtra("atws.selectcontract.required_derivative_sec_type")
    private val m_requiredDerivativeSecType: SecType get() = SecType.fromCode(m_requiredDerivativeString)

    override fun requiredDerivativeSecType() = m_requiredDerivativeSecType
    override fun requiredDerivativeString() = m_requiredDerivativeString

    /**
     * Since && binds tighter than ||, this reads hasRequiredDerivative || (!swap && !redirect). A
     * required derivative always allows tabs. Without one, a plain search with no redirect allows
     * them, and a swap search does not.
     */
    override fun allowTabs(): Boolean = m_hasRequiredDerivative || m_swapContractSearch.not() && hasRedirect().not()

    override fun editor(): AsciiEditText = m_editor

    override fun typeAheadAdapter() = m_typeAheadAdapter

    /**
     * The field is typed as View, so this cast throws if the layout's
     * instrumentSuggestionsContainer is not a ViewGroup.
     */
    override fun instrumentSuggestionContainer(): ViewGroup = m_instrumentSuggestionsContainer as ViewGroup


    override fun handleRedirect(redirectTarget: RedirectTarget?) = RedirectTarget.isSupported(redirectTarget)

    override fun quoteListContainerFragment(): BaseQuoteListContainerFragment =
        ImpactQuoteListContainerFragment().apply {
            arguments = ImpactQuoteListContainerFragment.createArguments(intent.extras,
                m_allowIndustryFilter)
        }

    override fun onStart() {
        super.onStart()
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // The receiver is paired with the unregister in onStop, so watchlist results only reach
        // this screen while it is started.
        m_broadcastReceiver.register(localBroadcastManager)
    }

    override fun onStop() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        m_broadcastReceiver.unregister(localBroadcastManager)
        super.onStop()
    }

    override fun onDestroy() {
        // Removes the listener added at the end of onCreateGuarded, so the logo loader stops
        // calling back into a destroyed activity.
        CompanyLogoLoader.getInstance().removeListener(m_companyLogoCallback)
        super.onDestroy()
    }

    fun onCompanyLogoUpdate() {
        // Logos only show in type-ahead rows, so the adapter is redrawn only in that mode.
        if (listViewMode() == QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH) {
            typeAheadAdapter().notifyDataSetChanged()
        }
    }

    private val m_broadcastReceiver = object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
        override fun showMessage(text: String) = makeSnackbar(text)

        // After the base handling of a watchlist change, visible type-ahead rows are redrawn so
        // they reflect the new watchlist state.
        override fun onChanged(message: String) {
            super.onChanged(message)
            if (listViewMode() == QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH) {
                typeAheadAdapter().notifyDataSetChanged()
            }
        }
    }

    private val m_companyLogoCallback = IxriVik.FileLoadListener { _, _ -> onCompanyLogoUpdate() }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // A null type group is reset each time the screen resumes, so later queries never run
        // without one.
        if (subscription.typeGroup() == null) {
            subscription.resetTypeGroup()
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // These views are bound before super.onCreateGuarded, so the lateinit-backed accessors
        // such as editor() and instrumentSuggestionContainer() are ready if the base setup calls
        // them.
        setContentView(R.layout.impact_search)
        m_typeAheadRecyclerView = findViewById<View>(R.id.type_ahead_result_list) as RecyclerView
        m_typeAheadLoading = findViewById<View>(R.id.type_ahead_loading)
        m_instrumentSuggestionsContainer = findViewById<View>(R.id.instrumentSuggestionsContainer)
        m_editor = findViewById<View>(R.id.EditTextContractSelect) as AsciiEditText
        m_editor.setInvalidCharacterListener(object : AsciiEditText.InvalidCharacterListener {
            override fun onInvalidChar(ch: Char) {
                Toast.makeText(this@ImpactQueryContractActivity, AndroidResources.getString(R.string.INVALID_CHARACTER_WARNING), Toast.LENGTH_LONG).show()
            }
        })
        (findViewById<View>(R.id.search_symbols) as TextInputLayout).setEndIconOnClickListener {
            m_editor.setText("")
            BaseUIUtil.hideKeyboardFromBinder(this, m_editor.windowToken)
        }

        m_editor.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                BaseUIUtil.hideKeyboardFromBinder(this, m_editor.windowToken)
            }
        }
        m_typeAheadNoResults = findViewById<View>(R.id.type_ahead_no_results)
        super.onCreateGuarded(savedInstanceState)

        // The adapter is created after the base setup. Its show-all action sets the subscription's
        // cached flag to true.
        m_typeAheadAdapter = ImpactTypeAheadResultAdapter(this@ImpactQueryContractActivity, QueryContractAdapter.OnShowAllListener { subscription.setCachedFlag(true) })
        m_typeAheadRecyclerView.adapter = m_typeAheadAdapter
        m_typeAheadRecyclerView.addItemDecoration(ListDividerDecoration(this))
        // The screen starts in recent-search mode, showing the suggestions container rather than
        // the type-ahead list.
        setListViewMode(QueryContractSubscription.ListViewMode.RECENT_SEARCH)
        CompanyLogoLoader.getInstance().addListener(m_companyLogoCallback)
        m_editor.requestFocus()
    }


    override fun makeSnackbar(text: String?) {
        // The !! throws a NullPointerException if a null text is passed.
        Snackbar.make(contentView(), text!!, Snackbar.LENGTH_SHORT).show()
    }


    override fun setListViewModeUi(mode: QueryContractSubscription.ListViewMode) {
        when (mode) {
            QueryContractSubscription.ListViewMode.RECENT_SEARCH -> {
                // Visibility changes only when the requested mode differs from listViewMode(), so
                // repeating the current mode leaves the views untouched.
                if (listViewMode() != mode) {
                    setTypeAheadLoading(false)

                    m_typeAheadRecyclerView.visibility = View.GONE
                    m_typeAheadNoResults.visibility = View.GONE
                    m_instrumentSuggestionsContainer.visibility = View.VISIBLE
                }
            }
            QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH -> {
                if (listViewMode() != mode) {
                    // The no-results view is shown only when the adapter is empty and no load is
                    // running. An empty adapter with the spinner visible still shows the list,
                    // because results are pending.
                    if (m_typeAheadAdapter.isEmpty() && m_typeAheadLoading.visibility == View.GONE) {
                        m_typeAheadRecyclerView.visibility = View.GONE
                        m_typeAheadNoResults.visibility = View.VISIBLE
                    } else {
                        m_typeAheadRecyclerView.visibility = View.VISIBLE
                        m_typeAheadNoResults.visibility = View.GONE
                    }
                    m_instrumentSuggestionsContainer.visibility = View.GONE
                }
            }
            else -> {
                logger().warning("Unsupported ListViewMode arrived. $mode")
            }
        }
    }

    override fun quickAddToWatchlist(contractList: List<QuotePersistentItem>, quickAddToWatchlist: ContractSelector.QuickAddToWatchlist) {
        ImpactQuotesUtils.addContractsToWatchlist(contractList, quickAddToWatchlist, LocalBroadcastManager.getInstance(this))
    }

    override fun setTypeAheadLoading(isLoading: Boolean) {
        // Turning loading off only hides the spinner. The list and no-results visibility stay as
        // the loaded or failed callbacks set them.
        m_typeAheadLoading.setVisibility(if (isLoading) View.VISIBLE else View.GONE)
        if (isLoading) {
            m_typeAheadRecyclerView.visibility = View.VISIBLE
            m_typeAheadNoResults.visibility = View.GONE
        }
    }

    fun typeAheadFailed() {
        // The view changes are posted to the UI thread, so this method can be called from any
        // thread.
        runOnUiThread {
            m_typeAheadRecyclerView.visibility = View.GONE
            m_typeAheadNoResults.visibility = View.VISIBLE
            editor().announceForAccessibility(AndroidResources.getString(R.string.IMPACT_NO_RESULTS_FOUND))
        }
    }

    override fun typeAheadLoaded(contractList: ArrayList<ContractMessage2>?) {
        // A null list scrolls the type-ahead list back to the top before the base class handles
        // the result.
        if (contractList == null) {
            m_typeAheadRecyclerView.layoutManager!!.scrollToPosition(0)
        }
        super.typeAheadLoaded(contractList)
        // Only a non-empty result shows the list and announces the row count for accessibility. An
        // empty result leaves visibility as it was.
        if (m_typeAheadAdapter.isEmpty().not()) {
            m_typeAheadRecyclerView.visibility = View.VISIBLE
            m_typeAheadNoResults.visibility = View.GONE
            editor().announceForAccessibility(AndroidResources.getFormattedString(R.string.X_RESULTS_FOUND, typeAheadAdapter().itemCount))
        }
    }

    override fun exitActivity(contractSelectedParcelable: Contract) {
        exitActivity(contractSelectedParcelable, null)
    }

    override fun redirect(intent: Intent, contract: Contract?, redirectTarget: RedirectTarget?) {
        // An unsupported redirect target does nothing. A supported one redirects in place when the
        // allowed features permit it. Otherwise the activity exits through finishExit, passing
        // returnOnExit.
        if (handleRedirect(redirectTarget)) {
            if (Control.getInstance().allowedFeatures.allowsInPlaceRedirect()) {
                subscription.redirectInPlace()
            } else {
                finishExit(intent, redirectTarget, returnOnExit)
            }
        }
    }

    override fun executeSearch() {
    }

    override fun query(text: String, searchBy: ContractMessage.SearchBy?, exchange: String?, type: ContractMessage.SearchType?, group: String?, patternOrSearchText: String?) {
        // Only the group can be replaced; every other argument goes to the base query unchanged.
        var td: String? = group
        // swap contract searches pass the wildcard instead of the given group
        if (m_swapContractSearch) {
            td = "*"
        }
        super.query(text, searchBy, exchange, type, td, patternOrSearchText)
    }
}
