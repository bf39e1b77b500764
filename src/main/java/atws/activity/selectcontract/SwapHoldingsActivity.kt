/*
 * Lists the user's swappable stock holdings and returns the contract the user picks to the calling
 * activity as a result. On creation it shows a loading state and waits for
 * SwapHoldingsSubscription. That subscription calls companiesReceived with the records, or
 * companiesError if the request fails. Records are wrapped as Contracts and shown in an
 * ImpactQuotesPredefinedFragment. When the user picks one, the fragment calls exitActivity, which
 * puts the contract and its details into a result intent with RESULT_OK and closes the activity.
 */
package atws.activity.selectcontract

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import atws.activity.base.BaseActivity
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.shared.util.BaseUIUtil
import com.google.android.material.snackbar.Snackbar
import app.contract3.SecType
import control.AllowedFeatures
import control.Control
import control.Record
import app.orders.Contract
import contract.item.QuotePersistentItem
import app.resources.AndroidResources
import utils.CommonUtils2

class SwapHoldingsActivity : BaseActivity<SwapHoldingsSubscription>(), ImpactQuotesPredefinedFragment.ContractExitListener {

    lateinit var m_contractListFragmentContainer: View
    lateinit var m_listLoading: View
    lateinit var m_noResultsView: View
    var m_subscription: SwapHoldingsSubscription? = null

    /**
     * Gets the subscription lazily: it reuses one found by locateSubscription, otherwise creates
     * one with a new key, and caches the result in m_subscription for later calls.
     */
    override fun getSubscription(): SwapHoldingsSubscription {
        if (m_subscription == null) {
            m_subscription = (locateSubscription() ?: SwapHoldingsSubscription(createSubscriptionKey()))
        }
        return m_subscription!!
    }

    /**
     * Loading is hidden in both cases; an empty list shows the no-positions view instead of an
     * empty fragment.
     */
    fun companiesReceived(topContracts: List<Record>) {
        m_listLoading.visibility = View.GONE
        if (topContracts.isEmpty()) {
            m_noResultsView.visibility = View.VISIBLE
        } else {
            displayContractListFragment(topContracts)
        }
    }

    /**
     * Only hides the spinner and shows a snackbar; the no-results view stays hidden, so a failure
     * looks different from having no holdings.
     */
    fun companiesError() {
        CommonUtils2.logErrorMessage("ImpactQueryContractActivity - Could not load top movers.")
        m_listLoading.visibility = View.GONE
        makeSnackbar(AndroidResources.getString(R.string.IMPACT_COULD_NOT_LOAD_CONTRACTS))
    }

    override fun onCreateGuarded(paramBundle: Bundle?) {
        // The title depends on whether allocation data says swaps are available; otherwise the
        // portfolio title is used.
        setTitle(
            if (Control.getInstance().allocationDataHolder.isSwapAvailable()) {
                R.string.IMPACT_SWAP_HOLDINGS
            } else {
                R.string.IMPACT_PORTFOLIO_LISTTITLE_MULTIACCOUNT
            }
        )

        setContentView(R.layout.swap_holdings)
        m_contractListFragmentContainer = findViewById(R.id.contract_list_view)
        m_listLoading = findViewById(R.id.list_loading)
        m_noResultsView = findViewById(R.id.no_results)

        findViewById<TextView>(R.id.no_result_message).text = AndroidResources.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_)
        findViewById<TextView>(R.id.no_result_details).text = AndroidResources.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_DESCRIPTION_)
        val twsToolbar = getTwsToolbar()
        if (twsToolbar != null) {
            val navigationView = twsToolbar.navigationView
            if (navigationView != null) {
                // The toolbar back arrow works like the system back button.
                navigationView.setOnClickListener {
                    onBackPressed()
                }
            }
        }
        // The screen starts in the loading state until the subscription delivers the data.
        showLoading()
    }

    private fun showLoading() {
        m_listLoading.visibility = View.VISIBLE
        m_noResultsView.visibility = View.GONE
    }

    private fun displayContractListFragment(contracts: List<Record?>) {
        // No transaction is started when the activity is already finishing.
        if (isFinishing) {
            return
        }
        val quotesPredefinedFragment = ImpactQuotesPredefinedFragment()
        val args = Bundle()
        val cons = contracts.map { rec -> Contract(QuotePersistentItem(rec?.conidEx).also { it.updateFrom(rec) }) }
        args.putParcelableArray("atws.quotes.contracts", cons.toTypedArray())
        args.putString("atws.quotes.pageName", "")
        // Global trader builds use their own column layout id; all other builds use the Impact
        // one.
        val layoutId = if (AllowedFeatures.isGlobalTrader()) "GLOBAL_SWAP_HOLDINGS_CONTRACTS" else "IMPACT_SWAP_HOLDINGS_CONTRACTS"
        args.putString("atws.layout_id", layoutId)
        // Redirect is always set, so a selection leads to exitActivity and the chosen contract is
        // returned.
        args.putBoolean("atws.selectcontract.redirect", true)
        quotesPredefinedFragment.arguments = args

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.contract_list_fragment_frame, quotesPredefinedFragment)
        transaction.commitNow()
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    private fun removeContractListFragment() {
        val fragment = supportFragmentManager.findFragmentById(R.id.contract_list_fragment_frame)
        if (fragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(fragment)
            transaction.commitNow()
        }
    }

    fun makeSnackbar(message: String?) {
        val view = findViewById<View>(R.id.contract_list_view)
        // The snackbar is attached to the contract list container.
        val bar = Snackbar.make(view, message!!, Snackbar.LENGTH_SHORT)
        bar.show()
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_noom_back
    }

    override fun supportsWideScreen(): Boolean {
        return true
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun exitActivity(contractSelected: Contract) {
        val retIntent = Intent()
        retIntent.putExtra("atws.contractdetails.data", contractSelected)
        putContractExtras(retIntent, contractSelected)
        // The mirror data string from the launching intent is copied back unchanged; it is null
        // when the caller did not supply it.
        val extras = this@SwapHoldingsActivity.intent.extras
        retIntent.putExtra(
            "atws.form.selectcontract.mirror_data",
            extras?.getString("atws.form.selectcontract.mirror_data")
        )
        setResult(Activity.RESULT_OK, retIntent)
        finish()
    }

    private fun putContractExtras(retIntent: Intent, con: Contract) {
        // Builds the display name from the contract key, the parsed sec type, the symbol,
        // description parts 2, 3 and 5, and the event-trader flag, then adds it with the key, sec
        // type code and exchange as separate extras.
        val desc = con.getContractDescription()
        val ibType = desc.secType
        val displayName = BaseUIUtil.composeDisplayName(
            con.getContractKey(),
            SecType.fromCode(ibType),
            desc.symbol,
            desc.descriptionPart2,
            desc.descriptionPart3,
            desc.descriptionPart5,
            desc.isEventTrader
        )
        retIntent.putExtra("atws.activity.conidExchange", con.getContractKey())
        retIntent.putExtra("atws.activity.secType", ibType)
        retIntent.putExtra("atws.activity.symbol", displayName)
        retIntent.putExtra("atws.activity.exchange", desc.exchange)
    }
}
