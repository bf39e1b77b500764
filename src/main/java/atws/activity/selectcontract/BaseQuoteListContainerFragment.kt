/*
 * Base fragment for contract-picking screens that list companies and show loading and empty
 * states. On create, it builds an ImpactCompanySubscription from its arguments. Once the view
 * exists, it finds the status views, and on every resume it asks the subclass to reload contracts
 * through loadContracts. Result callbacks either hand non-empty lists to
 * displayContractListFragment or show the no-results panel with a message, and the error callbacks
 * hide the spinner. The lateinit view fields are only valid after onViewCreatedGuarded, so these
 * callbacks must not run before it.
 */
package atws.activity.selectcontract

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.CallSuper
import atws.activity.base.BaseFragment
import atws.activity.base.FragmentLogic
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import atws.shared.util.RequestCodes
import com.google.android.material.snackbar.Snackbar
import control.Record
import app.contract2.ImpactCompanySubscription
import app.contract2.IndustryAdapter
import app.navigation.AppPlatformHolder
import app.resources.AndroidResources
import utils.CommonUtils2

abstract class BaseQuoteListContainerFragment : BaseFragment<ImpactCompanySubscription>(), ImpactQuotesPredefinedFragment.FragmentListener {
    /**
     * Assigned in onViewCreatedGuarded; reading this or the other lateinit views earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var m_noResults: View
    lateinit var m_listLoading: View
    lateinit var m_noResultsText: TextView
    lateinit var m_noResultsMessage: TextView
    lateinit var m_recentHeader: TextView
    /**
     * Stays magenta until onAttachGuarded reads the theme accent; it colors the tappable part of
     * the preferences message.
     */
    private var m_accentColor = Color.MAGENTA

    override fun createFragmentLogic(): FragmentLogic {
        // The fragment logic is always told to save state.
        val shouldSaveState = true
        return object : FragmentLogic(this) {
            override fun shouldSaveState(): Boolean {
                return shouldSaveState
            }
        }
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ) = with(arguments) {
        // The subscription receives the subclass's industry-filter flag and an optional derivative
        // sec type from the arguments; with null arguments the sec type is null.
        ImpactCompanySubscription(
            key,
            allowIndustryFilter(),
            this?.getString("atws.selectcontract.required_derivative_sec_type")
        )
    }

    abstract fun allowIndustryFilter(): Boolean

    abstract fun layoutRes(): Int

    @CallSuper
    override fun onDestroyView() {
        super.onDestroyView()
    }

    abstract override fun loadMore(query: String?, callback: ImpactQuotesPredefinedFragment.LoadMoreCallback)

    override fun onAttachGuarded(context: Context) {
        super.onAttachGuarded(context)
        m_accentColor = BaseUIUtil.getThemeColor(context, R.attr.colorAccent)
    }

    abstract override fun onQuoteSelected(record: Record)

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(layoutRes(), container, false)
    }

    abstract fun loadContracts(view: View)

    @CallSuper
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Ensures the subscription exists from creation onwards, which getSubscription in
        // onActivityResultGuarded relies on.
        this.getOrCreateSubscription()
    }

    @CallSuper
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        m_recentHeader = view.findViewById(R.id.recent_header)
        m_listLoading = view.findViewById(R.id.list_loading)

        m_noResults = view.findViewById(R.id.no_results)
        // The message and details views are looked up inside the no-results panel, not the whole
        // layout.
        m_noResultsText = m_noResults.findViewById(R.id.no_result_message)
        m_noResultsMessage = m_noResults.findViewById(R.id.no_result_details)
    }

    abstract override fun onAllQuotesInvalidated()

    @CallSuper
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Runs on every resume, so returning from another screen reloads the list.
        loadContracts(requireView())
    }

    @CallSuper
    override fun onActivityResultGuarded(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResultGuarded(requestCode, resultCode, data)
        if (requestCode == RequestCodes.IMPACT_LENS) {
            // On return from the summary screen that topImpactCompaniesReceived launches, marks a
            // request as pending, whatever the resultCode.
            this.getSubscription()?.requestPending = true
        }
    }

    abstract fun displayContractListFragment(contracts: List<Record>, showIndustryHeader: Boolean)

    @CallSuper
    open fun industriesReceived(industries: ArrayList<IndustryAdapter.Industry>, error: String?) {
        // do nothing
    }

    @CallSuper
    open fun industriesError() {
        // do nothing
    }

    @CallSuper
    fun popularImpactCompaniesReceived(topContracts: List<Record>, error: String?) {
        // A non-null error changes no views here.
        if (error == null) {
            if (topContracts.isEmpty()) {
                m_noResults.visibility = View.VISIBLE
                m_listLoading.visibility = View.GONE

                // Clears any text and click handler left over from the preferences-link message.
                m_noResultsMessage.text = ""
                m_noResultsMessage.setOnClickListener(null)
            } else {
                displayContractListFragment(topContracts, false)
            }
        }
    }

    @CallSuper
    fun popularImpactCompaniesError(error: String?) {
        // Only acts when error is null; a non-null error leaves the views as they are.
        if (error == null) {
            CommonUtils2.logErrorMessage("ImpactQueryContractActivity - Could not load popular.")

            m_listLoading.visibility = View.GONE

            m_noResults.visibility = View.VISIBLE
            m_noResultsMessage.text = ""
            m_noResultsMessage.setOnClickListener(null)
        }
    }

    @CallSuper
    open fun showLoading(industry: IndustryAdapter.Industry) {
        // Hides the header and the empty panel so that only the spinner shows while loading.
        m_recentHeader.visibility = View.GONE
        m_noResults.visibility = View.GONE
        m_listLoading.visibility = View.VISIBLE
    }

    fun removeContractListFragment() {
        // Removes the current list child immediately with commitNow; does nothing when there is
        // none.
        getChildFragmentManager().findFragmentById(R.id.contract_list_fragment_frame)?.let {
            getChildFragmentManager().beginTransaction().apply {
                remove(it)
                commitNow()
            }
        }
    }

    @CallSuper
    fun showRecents() {
        m_recentHeader.visibility = View.VISIBLE
        m_recentHeader.setText(R.string.IMPACT_RECENTLY_SEARCHED)
    }


    fun makeSnackbar(message: String?) {
        view?.let {
            // Does nothing without a view; with a view, a null message throws because of the !!.
            Snackbar.make(it, message!!, Snackbar.LENGTH_SHORT).show()
        }
    }

    @CallSuper
    fun topImpactCompaniesReceived(topContracts: List<Record>, hasImpactPreferences: Boolean) {
        if (topContracts.isEmpty()) {
            m_listLoading.visibility = View.GONE
            m_noResults.visibility = View.VISIBLE
            if (hasImpactPreferences) {
                val message = AndroidResources.getString(R.string.IMPACT_PREFERENCE_NOT_SET_1)
                // The text is built as "part1 part2", and the span runs from the end of part1 to
                // the end; for example, with part1 of length 10 and a total of 25, the span covers
                // 10..25, which is the space plus part2.
                val messageWithLink = SpannableString("$message ${AndroidResources.getString(R.string.IMPACT_PREFERENCE_NOT_SET_2)}")
                messageWithLink.setSpan(ForegroundColorSpan(m_accentColor), message.length, messageWithLink.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                m_noResultsMessage.text = messageWithLink
                m_noResultsMessage.setOnClickListener {
                    // Uses the IMPACT_LENS request code, which onActivityResultGuarded checks in
                    // order to mark the subscription pending.
                    val intent = AppPlatformHolder.getIntentFactories().createSummaryIntent(m_noResultsMessage.context)
                    startActivityForResult(intent, RequestCodes.IMPACT_LENS)
                }
            } else {
                m_noResultsMessage.text = AndroidResources.getString(R.string.IMPACT_TRY_DIFFERENT_FILTER)
                m_noResultsMessage.setOnClickListener(null)
            }
        } else {
            // false means no industry header above the list.
            displayContractListFragment(topContracts, false)
        }
    }

    @CallSuper
    fun topImpactCompaniesError() {
        // Unlike popularImpactCompaniesError, this always shows the try-different-filter text
        // instead of a blank message.
        CommonUtils2.logErrorMessage("QuoteListContainerFragment - Could not load top movers.")

        m_listLoading.visibility = View.GONE

        m_noResults.visibility = View.VISIBLE
        m_noResultsMessage.text = AndroidResources.getString(R.string.IMPACT_TRY_DIFFERENT_FILTER)
        m_noResultsMessage.setOnClickListener(null)
    }
}
