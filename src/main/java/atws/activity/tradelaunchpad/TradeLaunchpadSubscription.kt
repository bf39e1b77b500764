/*
 * Tracks the records of one persisted watchlist page and moves them through two listener stages.
 * reload picks the page from storage, then, on the UI thread, clears old selections, registers
 * every row with a listener that asks only for contract details, and requests market data. When a
 * record's contract details arrive, that lookup listener is removed and the record is marked
 * supported or not by its security type. A supported result restarts a 100 ms timer whose task
 * subscribes up to maxRecords supported records with the full UI field set and then refreshes the
 * quotes fragment. recordSelections is the state shared by both stages, and onUnsubscribe cancels
 * the timer and drops all registrations.
 */
package atws.activity.tradelaunchpad

import android.app.Activity
import app.columnids.FlagSet
import app.columnids.MarketField
import app.contract3.ContractDetailsLauncher
import app.contract3.SecType
import app.text.CommonUtils2
import atws.activity.base.BaseActivityDelegate
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateDialogSubscription
import atws.shared.activity.quotes.QuotePageType
import fenlemex.WatchlistItem
import atws.shared.fenlemex.WatchlistToCcpStorageMgr
import atws.shared.persistent.UserPersistentStorage
import control.Record
import control.Control
import control.RecordSource
import app.records.RecordUpdater
import java.util.Timer
import java.util.TimerTask

// Owns watchlist-page selection, record listener lifecycle and refresh scheduling for the trade launchpad quotes.
class TradeLaunchpadSubscription(key: BaseSubscription.SubscriptionKey) :
    StateDialogSubscription<Activity?>(key) {
    /**
     * Created lazily by startRefreshTimer and set back to null after cancel in onUnsubscribe,
     * because a cancelled java.util.Timer cannot schedule again.
     */
    private var refreshTimer: Timer? = null
    /**
     * Runs on the Timer thread, so it only posts to the UI thread and does no work itself.
     */
    private val refreshTask = Runnable { scheduleUiUpdate() }
    /**
     * The LinkedHashMap keeps watchlist row order, which selectedRecords and hasSelectionChanged
     * depend on. A value stays false until contract details show a supported type.
     */
    private val recordSelections: MutableMap<Record, Boolean> = LinkedHashMap()
    /**
     * This is the second-stage listener, using the full UI field set. Each change is forwarded to
     * the bound fragment when that fragment implements RecordUpdater.
     */
    private val uiListener: RecordSource = object : RecordSource {
        override fun getContract(): FlagSet = UI_FIELDS

        override fun onRecordChanged(record: Record) {
            super.onRecordChanged(record)
            val frgmt = this@TradeLaunchpadSubscription.getFragment()
            if (frgmt is RecordUpdater) {
                frgmt.updateFromRecord(record)
            }
        }
    }
    /**
     * Caps how many supported records get the UI listener; it starts at 20, the same as the
     * setMaxRecords default.
     */
    private var maxRecords = 20
    private var selectedPage: WatchlistItem? = null
    private val subscriptionListener: RecordSource = object : RecordSource {
        override fun getContract(): FlagSet = LOOKUP_FIELDS

        override fun onRecordChanged(record: Record) {
            super.onRecordChanged(record)
            // A record without contract details is skipped, so the lookup listener stays attached
            // until the details arrive.
            if (record.contractDetails == null) {
                return
            }
            // The lookup listener is removed before classification, so each record is classified
            // from one callback.
            record.unsubscribeWithFlag(this, true)
            val isSupported = SUPPORTED_SEC_TYPES.contains(SecType.fromCode(record.secType))
            // The map is written on the UI thread. Unsupported results are stored as false and do
            // not restart the timer from here.
            runOnUiThread2 {
                recordSelections[record] = isSupported
                if (isSupported) {
                    startRefreshTimer()
                }
            }
        }
    }

    // 1. Selection Data
    val selectedRecords: List<Record>
        get() = recordSelections.filterValues { it }.keys.take(maxRecords)

    // Asks the quotes fragment to refresh itself.
    private fun refreshFragment() {
        val frgmt = getFragment()
        if (frgmt is TradeLaunchpadQuotesFragment) {
            frgmt.update()
        }
    }

    // Pushes the given records to the record manager.
    private fun subscribeRecords(registrations: List<Record>) {
        // Callers pass only records whose subscribe or unsubscribe call returned true, so an empty
        // list sends no request.
        if (registrations.isNotEmpty()) {
            Control.getInstance().requestMarketDataFor(registrations)
        }
    }

    // Runs the refresh task after a short delay.
    private fun startRefreshTimer() {
        // One Timer is reused, and each call adds a new 100 ms task. purge only removes tasks that
        // were already cancelled, so earlier pending tasks still run.
        val timer = refreshTimer ?: Timer().also { refreshTimer = it }
        timer.purge()
        timer.schedule(object : TimerTask() {
            override fun run() {
                refreshTask.run()
            }
        }, 100L)
    }

    /**
     * Returns the record only when subscribeWithFlag returns true, so only those records reach
     * requestMarketDataFor.
     */
    private fun registerRecord(record: Record, recordSource: RecordSource): Record? =
        record.takeIf { it.subscribeWithFlag(recordSource, true) }

    // Defers selection-driven UI subscription refresh onto the main thread.
    private fun scheduleUiUpdate() {
        runOnUiThread2 {
            applyRecordUpdates()
        }
    }

    // Applies selected records to the record manager using the UI listener contract.
    private fun applyRecordUpdates() {
        // Only the first maxRecords supported records, in row order, are registered with
        // uiListener; postCheckStates then posts the fragment refresh.
        subscribeRecords(selectedRecords.mapNotNull { registerRecord(it, uiListener) })
        postCheckStates()
    }

    // Clears all current selections and removes their market subscriptions.
    private fun clearSelection() {
        // Both unsubscribe calls run for every key, and a record is passed on when at least one of
        // them returned true; the map is cleared only afterwards.
        subscribeRecords(recordSelections.keys.mapNotNull {
            val lookupRecord = unregisterRecord(it, subscriptionListener)
            val uiRecord = unregisterRecord(it, uiListener)
            if (lookupRecord == null && uiRecord == null) null else it
        })
        recordSelections.clear()
    }

    // Loads persisted selected-page state from storage and resolves the current watchlist page.
    private fun loadSelectedPage() {
        val pages = WatchlistToCcpStorageMgr.getWatchlistsOfType(QuotePageType.WATCHLIST)
        // With no watchlist pages nothing happens, and selectedPage keeps its earlier value.
        if (pages.isNotEmpty()) {
            val storage = UserPersistentStorage.getInstance()
            val selectedPageName = storage?.getTradeLaunchpadWatchlist()
            // The stored name is matched against display names first, then against symbols, and
            // otherwise the first page is used. For example, a stored value that matches only a
            // page's symbol is found in the second pass.
            val selectedPageTrim = pages.firstOrNull { CommonUtils2.equalStrings(selectedPageName, it.getDisplayName()) } ?: pages.firstOrNull {
                CommonUtils2.equalStrings(
                    selectedPageName,
                    it.getSymbol()
                )
            } ?: pages[0]
            selectedPage = selectedPageTrim
            // The display name is written back, so a stored symbol or an unknown name becomes a
            // display name for the next load.
            storage?.setTradeLaunchpadWatchlist(selectedPageTrim?.getDisplayName())
        }
    }

    // Changes how many selected records get UI updates and reloads the selected page.
    fun setMaxRecords(count: Int = 20) {
        // The same count does nothing; a different count reloads the whole page, not just the UI
        // stage.
        if (maxRecords != count) {
            maxRecords = count
            scheduleSelectedLoad()
        }
    }

    // Reloads the currently selected page’s records.
    private fun scheduleSelectedLoad() {
        runOnUiThread2 { refreshSelectedRecords() }
    }

    // Tears down current market subscriptions for page selections and registers records for the currently selected page.
    private fun refreshSelectedRecords() {
        // Old listeners are removed first; with a null page the selection stays empty.
        clearSelection()
        selectedPage?.let { page ->
            page.getRows().map { Control.getInstance().getRecord(it) }.forEach { recordSelections[it] = false }
            // Every row gets the lookup listener, and rows that map to the same Record share one
            // map key.
            val registrations = recordSelections.keys.toList().mapNotNull { registerRecord(it, subscriptionListener) }
            subscribeRecords(registrations)
            // The timer also starts here, so the UI stage runs once even if no lookup callback
            // arrives.
            startRefreshTimer()
        }
    }

    fun reload() {
        // The page is chosen on the calling thread, while loading its records is posted to the UI
        // thread.
        loadSelectedPage()
        scheduleSelectedLoad()
    }

    /**
     * Returns the page symbol, while storage keeps the display name.
     */
    fun getSelectedPageName(): String? = selectedPage?.getSymbol()

    // Whether the tracked records no longer match the rows of the selected watchlist page.
    private fun hasSelectionChanged(): Boolean =
        selectedPage?.let { page -> recordSelections.keys.map { it.contract } != page.getRows() } ?: false

    override fun onSubscribe() {
        reload()
    }

    override fun onUnsubscribe() {
        // The timer is cancelled and dropped before the selections are cleared; the next start
        // creates a new one.
        refreshTimer?.cancel()
        refreshTimer = null
        clearSelection()
    }

    private fun unregisterRecord(record: Record, recordSource: RecordSource): Record? =
        record.takeIf { it.unsubscribeWithFlag(recordSource, true) }

    /**
     * On bind, a page whose rows no longer match the tracked contracts is fully reloaded;
     * otherwise only the timer restarts. For example, rows [A,B] tracked as [A,B] just restart the
     * timer, while rows [A,C] reload the page.
     */
    override fun beforeSubscriptionBind(fragment: BaseActivityDelegate<*>) {
        super.beforeSubscriptionBind(fragment)
        if (hasSelectionChanged()) {
            reload()
        } else {
            startRefreshTimer()
        }
    }

    public override fun postCheckStates() {
        super.postCheckStates()
        // After the base state checks, the quotes fragment update is posted to the UI thread.
        runOnUi {
            refreshFragment()
        }
    }

    companion object {
        /**
         * The lookup stage asks only for contract details, which the lookup listener needs before
         * it can read the security type.
         */
        private val LOOKUP_FIELDS = FlagSet(MarketField.CONTRACT_DETAILS)
        /**
         * The UI field set includes the lookup fields and the launcher's attributes, so a tapped
         * card has what ContractDetailsLauncher reads.
         */
        private val UI_FIELDS = FlagSet(
            MarketField.SYMBOL, MarketField.EXCHANGE, MarketField.LAST_PRICE, MarketField.CHANGE, MarketField.CHANGE_PERCENT, MarketField.MARKET_DATA_AVAILABILITY,
            MarketField.DESCRIPTION, MarketField.COMPANY_NAME, MarketField.CONID_EXCHANGE, MarketField.SEC_TYPE
        ).merge(LOOKUP_FIELDS).merge(ContractDetailsLauncher.buildAttributes())
        /**
         * Records of any type outside this set stay false in recordSelections and never get the UI
         * listener.
         */
        private val SUPPORTED_SEC_TYPES: Set<SecType?> = setOf(
            SecType.STOCK, SecType.INDEX, SecType.COMMODITY, SecType.CRYPTO, SecType.FUND,
            SecType.FOREX
        )
    }
}
