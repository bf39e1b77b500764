/*
 * Shows a list of most active instruments delivered by a MostActiveOptionsSubscription. Instrument
 * lists pushed into setInstruments are turned into Contract arrays. A ViewFlipper switches between
 * a cleared state, a state with no contracts and a list state. A child quotes fragment is swapped
 * in only when its contract keys differ from those it already holds, and its own arguments serve
 * as the record of what it shows. While a view exists, a local broadcast receiver turns
 * add-to-watchlist results into snackbars.
 */
package atws.impact.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import atws.activity.base.BaseFragment
import atws.activity.base.FragmentLogic
import atws.activity.quotes.QuotesPredefinedFragment
import atws.activity.quotes.SimpleQuotesFragment
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.impact.quotes.ImpactQuotesUtils
import atws.shared.activity.base.BaseSubscription
import com.google.android.material.snackbar.Snackbar
import app.contract3.ComboContract
import app.orders.Contract
import control.AllowedFeatures
import contract.item.QuotePersistentItem
import app.contract2.MostActiveOptionsSubscription

class MostActiveFragment : BaseFragment<MostActiveOptionsSubscription>() {

    override fun createFragmentLogic(): FragmentLogic {
        return object : FragmentLogic(this) {
            override fun shouldSaveState(): Boolean = true
        }
    }

    /**
     * Read from the arguments in onCreateGuarded and passed on to the child quotes fragment as its
     * redirect flag.
     */
    private var m_startedForResult = false
    private var m_contentVF: ViewFlipper? = null
    /**
     * Child list fragment; it is reattached by tag after restore and set to null whenever it is
     * removed.
     */
    private var m_quotesFragment: SimpleQuotesFragment<*>? = null

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Missing arguments fall back to an empty Bundle, so the flag defaults to false.
        m_startedForResult = (arguments ?: Bundle()).getBoolean(RESULT_KEY, false)
        getOrCreateSubscription()
        if (savedInstanceState != null) {
            // On restore the child fragment manager has already recreated the quotes fragment, so
            // the reference is looked up again; without it, setInstruments would find no previous
            // contracts and the old child would never be removed.
            m_quotesFragment = childFragmentManager.findFragmentByTag(QUOTES_TAG) as SimpleQuotesFragment<*>?
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = if (AllowedFeatures.isImpact()) R.layout.impact_most_active_options_fragment else R.layout.most_active_fragment
        return inflater.inflate(layoutId, container, false).also {
            m_contentVF = it.findViewById(R.id.contentViewFlipper)
        }
    }

    override fun onDestroyViewGuarded() {
        // Paired with the register call in onViewCreatedGuarded, so the receiver is active only
        // while there is a view to host a snackbar.
        m_broadcastReceiver.unregister(LocalBroadcastManager.getInstance(requireActivity()))
        m_contentVF = null
        super.onDestroyViewGuarded()
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // The flipper starts on child 1 (no contracts, not cleared) until instruments arrive.
        updateViewFlipper(null, false)
        m_broadcastReceiver.register(LocalBroadcastManager.getInstance(requireActivity()))
    }

    /**
     * Callers may be off the UI thread, so all the work is posted to it. The cleared flag wins
     * over any instruments passed.
     */
    fun setInstruments(instruments: ArrayList<MostActiveOptionsSubscription.Instrument>?, cleared: Boolean) {
        runOnUiThread {
            if (cleared) {
                updateViewFlipper(null, cleared)
                updateContractsFragment(null, cleared)
            } else {
                // The previous contracts are read back from the child's arguments, under the same
                // key that addQuoteListFragment writes.
                val parcelables = m_quotesFragment?.arguments?.getParcelableArray("atws.quotes.contracts")
                val xContracts: Array<Contract>? = try {
                    parcelables as Array<Contract>?
                } catch (e: ClassCastException) {
                    // restored arrays come back as plain Parcelable[], copy them into a typed array
                    val copy = Contract.CREATOR.newArray(parcelables!!.size)
                    System.arraycopy(parcelables, 0, copy, 0, copy.size)
                    copy
                }
                // Null instruments give null contracts. The flipper then goes to child 1, and any
                // existing list is removed without a new one being added.
                val contracts = createContracts(instruments)

                updateViewFlipper(contracts, cleared)
                // For example, old keys [A,B] and new keys [A,B] keep the current child and its
                // quotes. New keys [A,C], or a different length, replace it.
                if (!contractsEquals(xContracts, contracts)) updateContractsFragment(contracts, cleared)
            }
        }
    }

    private fun createContracts(instruments: ArrayList<MostActiveOptionsSubscription.Instrument>?): Array<Contract>? {
        return instruments?.map {

            // Each instrument becomes a combo contract keyed by its conidEx, with symbol used as
            // trading class and as the underlying, which a stock row's title shows.
            val item = QuotePersistentItem(ComboContract(it.conidEx)).apply {
                setTradingClass(it.symbol)
                setUnderlying(it.symbol)
                setSecType(it.secType)
            }
            Contract(item)
        }?.toTypedArray()
    }

    private fun contractsEquals(xContracts: Array<out Contract>?, contracts: Array<out Contract>?): Boolean {
        // Two nulls, or the same array, count as equal, so no rebuild happens.
        if (xContracts === contracts) return true
        else if (xContracts == null || contracts == null) return false
        else if (xContracts.size != contracts.size) return false
        else {
            // The comparison is order-sensitive: the same keys in a different order count as a
            // change.
            contracts.forEachIndexed { i, contract ->
                if (contract.contractKey != xContracts[i].contractKey) return false
            }
        }
        return true
    }

    override fun createSubscription(subscriptionKey: BaseSubscription.SubscriptionKey, vararg args: Any?): MostActiveOptionsSubscription {
        // Option mode comes from the factory arguments and defaults to false when absent.
        val isOptionMode = arguments?.getBoolean(OPTION_MODE_KEY, false) ?: false
        return MostActiveOptionsSubscription(subscriptionKey, isOptionMode)
    }

    override fun loggerName(): String = "MostActiveFragment"

    private fun updateContractsFragment(contracts: Array<Contract>?, clear: Boolean) {
        // With no usable activity, the method only logs and returns, leaving both the fragment and
        // the flipper untouched.
        if (activityIfSafe == null) {
            logger().err(".updateContractsFragment(...) is called while Activity is finishing. This should not happen.")
            return
        }
        removeQuotesFragmentIfPossible()
        if (!clear && contracts != null) addQuoteListFragment(contracts)
    }

    private fun removeQuotesFragmentIfPossible() {
        val quotesFragment = m_quotesFragment
        // The reference is cleared even though the removal transaction is only scheduled by
        // commit.
        if (quotesFragment != null) childFragmentManager.beginTransaction().remove(quotesFragment).commit()
        m_quotesFragment = null
    }

    private fun updateViewFlipper(contracts: Array<Contract>?, clear: Boolean) {
        // Child 0 is used on clear, child 1 when there are no contracts, and child 2 when a list
        // is shown.
        if (clear) m_contentVF?.displayedChild = 0
        else if (contracts == null) m_contentVF?.displayedChild = 1
        else m_contentVF?.displayedChild = 2
    }

    private fun addQuoteListFragment(contracts: Array<Contract>) {
        // The two branches differ only in the fragment class and the layout id. Both replace the
        // container under QUOTES_TAG, so onCreateGuarded can find the child again.
        m_quotesFragment = if (AllowedFeatures.isImpact()) {
            val fragment = ImpactQuotesPredefinedFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArray("atws.quotes.contracts", contracts)
                    putString("atws.layout_id", "MOST_ACTIVE_OPTIONS")
                    putString("atws.quotes.pageName", "MostActiveOptionsList")
                    putBoolean("atws.show_logos", true)
                    putBoolean("atws.quotes.KEEP_ACTIVITY", true)
                    putBoolean("atws.selectcontract.redirect", m_startedForResult)
                }
            }
            childFragmentManager.beginTransaction().replace(R.id.quotesFragmentContainer, fragment, QUOTES_TAG).commit()
            fragment
        } else {
            val fragment = QuotesPredefinedFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArray("atws.quotes.contracts", contracts)
                    putString("atws.layout_id", "RECENT_CONTRACTS")
                    putString("atws.quotes.pageName", "MostActiveOptionsList")
                    putBoolean("atws.show_logos", true)
                    putBoolean("atws.quotes.KEEP_ACTIVITY", true)
                    putBoolean("atws.selectcontract.redirect", m_startedForResult)
                }
            }
            childFragmentManager.beginTransaction().replace(R.id.quotesFragmentContainer, fragment, QUOTES_TAG).commit()
            fragment
        }
    }

    private fun makeSnackbar(text: String) {
        // With no view there is nothing to anchor the snackbar to, so the message is dropped.
        view?.let {
            Snackbar.make(it, text, Snackbar.LENGTH_SHORT)
        }?.show()
    }

    /**
     * Created with the fragment and reused across view recreations; each result message is
     * forwarded to makeSnackbar.
     */
    private val m_broadcastReceiver = (object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
        override fun showMessage(text: String) {
            makeSnackbar(text)
        }
    })

    companion object {
        private const val OPTION_MODE_KEY = "option_mode"
        private const val QUOTES_TAG = "most_active_quotes"
        private const val RESULT_KEY = "result"

        @JvmStatic
        fun createFragment(startedForResult: Boolean, optionMode: Boolean): MostActiveFragment {
            val fragment = MostActiveFragment()
            val result = Bundle().apply {
                putBoolean(RESULT_KEY, startedForResult)
                putBoolean(OPTION_MODE_KEY, optionMode)
            }
            fragment.arguments = result
            return fragment
        }
    }
}
