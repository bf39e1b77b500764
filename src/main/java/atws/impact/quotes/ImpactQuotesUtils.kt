/*
 * Adds a contract to, or removes it from, the first watchlist page and reports the outcome to
 * listeners through local broadcasts. addContractToWatchlist waits for that page's snapshots, then
 * applyWatchlistChange removes the contract (REMOVE) or tries to add it (ADD), yielding a success
 * flag and a localized message. A change is broadcast as "changed" only once the watchlist manager
 * is ready, a refusal as "unchanged", and a missing result as an error. The receiver classes
 * register for these three actions and pass the message to one callback per action.
 */
package atws.impact.quotes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import atws.app.R
import atws.shared.fenlemex.WatchlistToCcpStorageMgr
import atws.shared.persistent.QuotePagePersistentItem

import app.platform.SubscriptionManager

import app.resources.AndroidResources

import contract.ContractSelector

import app.quotes.QuotePage

import app.watchlist.sync.WatchlistManager

import contract.item.QuotePersistentItem

import utils.CommonUtils2

object ImpactQuotesUtils {

    /**
     * Sender and receiver share these action names and the extra key, so the intent filter and the
     * dispatch in onReceive must list the same values.
     */
    private const val ACTION_WL_UNCHANGED_DOT = "atws.impact.quotes.WL_UNCHANGED_ACTION"
    private const val ACTION_WL_CHANGED_DOT = "atws.impact.quotes.WL_CHANGED_ACTION"
    private const val ACTION_ERROR_DOT = "atws.impact.quotes.ERROR_ACTION"
    private const val EXTRA_MESSAGE_DOT = "atws.impact.quotes.MESSAGE_EXTRA"

    @JvmStatic
    fun addContractsToWatchlist(contractList: List<QuotePersistentItem>, quickAddToWatchlist: ContractSelector.QuickAddToWatchlist, localBroadcastManager: LocalBroadcastManager?) {
        // Each contract is handled on its own, with its own deferred change and broadcast, so a
        // list of three contracts yields three broadcasts.
        contractList.forEach { quote ->
            addContractToWatchlist(quote, quickAddToWatchlist, localBroadcastManager)
        }
    }

    fun addContractToWatchlist(contract: QuotePersistentItem, quickAddToWatchlist: ContractSelector.QuickAddToWatchlist, localBroadcastManager: LocalBroadcastManager?) {
        var resString: Pair<Boolean, String>? = null
        val pages = WatchlistManager.getInstance().pages
        // With no pages, nothing is scheduled and no broadcast is sent, so listeners get no reply
        // at all.
        if (pages.isNotEmpty()) {
            WatchlistToCcpStorageMgr.runAfterSnapshots(listOf(pages.first())) {
                applyWatchlistChange(pages, quickAddToWatchlist, contract, resString, localBroadcastManager)
            }
        }
    }

    // Adds or removes the contract on the first watchlist page and broadcasts the outcome
    private fun applyWatchlistChange(pages: List<QuotePagePersistentItem>, quickAddToWatchlist: ContractSelector.QuickAddToWatchlist, contract: QuotePersistentItem, resString: Pair<Boolean, String>?, localBroadcastManager: LocalBroadcastManager?) {
        var resString1 = resString
        val page = pages.first()
        val quotes = page.entries
        // For REMOVE on a contract that is not on the page, the result stays null and falls
        // through to the error branch below.
        if (quickAddToWatchlist == ContractSelector.QuickAddToWatchlist.REMOVE && WatchlistManager.containsQuote(contract, quotes)) {
            resString1 = removeFromPage(contract, page)
        }
        if (quickAddToWatchlist == ContractSelector.QuickAddToWatchlist.ADD && resString1 == null) {
            resString1 = tryAddContract(contract, page)
        }
        // The loading flag is set on the primary panel, when there is one, whatever the outcome.
        SubscriptionManager.getPrimaryPanel()?.setLoadingFlag(true)
        when {
            // A true flag waits for readiness before broadcasting, a false flag reports a refusal,
            // and null reports an error.
            resString1?.first == true -> postWatchlistChange(resString1.second, localBroadcastManager)
            resString1 != null -> sendResultBroadcast(ACTION_WL_UNCHANGED_DOT, resString1.second, localBroadcastManager)
            else -> {
                val message = AndroidResources.getString(R.string.IMPACT_ERROR_IN_WATCHLIST_OPERATION)
                sendResultBroadcast(ACTION_ERROR_DOT, message, localBroadcastManager)
            }
        }
    }

    fun sendResultBroadcast(action: String, message: String, localBroadcastManager: LocalBroadcastManager?) {
        // With a null manager nothing is sent, even though the page may already have been changed.
        localBroadcastManager?.let {
            val intent = Intent(action).apply {
                putExtra(EXTRA_MESSAGE_DOT, message)
            }
            it.sendBroadcast(intent)
        }
    }

    fun removeFromPage(contract: QuotePersistentItem, page: QuotePagePersistentItem): Pair<Boolean, String> {
        WatchlistManager.removeFromPage(contract, page)
        // Removal always reports success, with the contract title inserted into the localized
        // format.
        return true to AndroidResources.getString(R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST).format(contract.title)
    }

    fun tryAddContract(contract: QuotePersistentItem, page: QuotePagePersistentItem): Pair<Boolean, String> =
            when {
                // The capacity check comes before the duplicate check, so on a full page a
                // contract that is already listed is reported as "full". If MAX_ROWS were 50, a
                // page with 50 entries is refused because 51 > 50, while a page with 49 entries is
                // accepted.
                page.entries.size + 1 > QuotePage.MAX_ROWS -> {
                    false to AndroidResources.getString(R.string.IMPACT_ADD_WATCHLIST_FULL)
                }
                WatchlistManager.containsQuote(contract, page.entries) -> {
                    false to AndroidResources.getString(R.string.IMPACT_ADD_WATCHLIST_ALREADY_IN_LIST).format(contract.title)
                }
                else -> {
                    // The page's entry list is changed in place.
                    page.entries.add(contract)
                    true to AndroidResources.getString(R.string.IMPACT_ADDED_CONTRACT_TO_WATCHLIST).format(contract.title)
                }
            }

    fun postWatchlistChange(message: String, localBroadcastManager: LocalBroadcastManager?) {
        // The changed broadcast is held back until the manager's runWhenReady callback fires.
        WatchlistManager.getInstance().runWhenReady { sendChangedBroadcast(message, localBroadcastManager) }
    }

    private fun sendChangedBroadcast(message: String, localBroadcastManager: LocalBroadcastManager?) = sendResultBroadcast(ACTION_WL_CHANGED_DOT, message, localBroadcastManager)

    abstract class AddToWatchlistResultBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a missing message extra is logged and the broadcast is dropped.
            val message = intent?.getStringExtra(EXTRA_MESSAGE_DOT)
            if (message != null) {
                when (intent?.action) {
                    ACTION_WL_CHANGED_DOT -> onChanged(message)
                    ACTION_WL_UNCHANGED_DOT -> onUnchanged(message)
                    ACTION_ERROR_DOT -> onError(message)
                    else -> {
                        CommonUtils2.logErrorMessage("AddToWL broadcast is received, with unknown action = " + intent?.action + ". It should not happen. Broadcast is dropped.")
                    }
                }
            } else {
                CommonUtils2.logErrorMessage("AddToWL broadcast is received, but Message or the whole Intent is missing. It should not happen. Broadcast is dropped.")
            }
        }

        abstract fun onChanged(message: String)
        abstract fun onUnchanged(message: String)
        abstract fun onError(message: String)

        // The filter lists exactly the three actions that onReceive dispatches.
        fun buildIntentFilter() = IntentFilter().apply {
            addAction(ACTION_WL_UNCHANGED_DOT)
            addAction(ACTION_WL_CHANGED_DOT)
            addAction(ACTION_ERROR_DOT)
        }

        fun register(broadcastManager: LocalBroadcastManager) {
            // Unregister this receiver with the same manager it was registered with.
            broadcastManager.registerReceiver(this, buildIntentFilter())
        }

        fun unregister(broadcastManager: LocalBroadcastManager) {
            broadcastManager.unregisterReceiver(this)
        }
    }

    /**
     * All three outcomes go to a single showMessage, so a subclass that uses it cannot tell
     * success, refusal and error apart.
     */
    abstract class SimpleAddToWatchlistResultBroadcastReceiver : AddToWatchlistResultBroadcastReceiver() {
        override fun onChanged(message: String) = showMessage(message)
        override fun onUnchanged(message: String) = showMessage(message)
        override fun onError(message: String) = showMessage(message)

        abstract fun showMessage(message: String)
    }
}
