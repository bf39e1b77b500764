/*
 * Keeps a single totals-only portfolio subscription for the selected account and shares it among
 * listeners, each of which declares the row-type flags it needs. The union of all listeners' flags
 * is serialized into one row-id request. That request is re-sent when a listener's arrival or
 * removal changes the size of the union; otherwise a new listener receives the cached partition at
 * once. init creates the subscription and registers for account and portfolio events. An account
 * change runs cleanup and then init while keeping the listeners, so their flags are requested
 * again. Incoming partitions are merged into the cache and passed to every listener, including the
 * dummy one.
 */
package atws.activity.portfolio

import atws.shared.persistent.TwsPersistentSettings
import account.AccountSelectionListener
import account.AllocationAccount
import app.portfolio.UPortfolioBaseLogic
import control.AppType
import control.Control
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter
import portfolio.TagSet
import uportfolio.UPortfolio
import uportfolio.UPortfolioListener
import uportfolio.UPortfolioType
import utils.Logger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manages mapping between the portfolio totals subscription and its listeners.
 * - Listens to account selection -> re-initializes current portfolio when account selection changes,
 * - A dummy listener keeps the totals subscription alive with its own flags.
 */
object PortfolioTotalsManager : AccountSelectionListener, UPortfolioListener {

    private val logger = Logger("PortfolioTotalsManager")

    // Flags of the dummy listener; set only for ATWS when the legacy menu is off.
    private var dummyListenerFlags: List<String>? = null

    // Cache of partition: on new listener addition, if we're already subscribed to the same flags,
    // listener can be immediately notified on current partition instead of waiting for an update.
    private var partition: Partition? = null

    private val listenerToFlagsMap = LinkedHashMap<TotalsListener, List<String>>()

    private val dummyListener: TotalsListener = DummyTotalsListener()

    /**
     * Starts true and is reset to true by init. onVisibilityChanged notifies listeners only when
     * the reported value differs from it.
     */
    var isVisible = AtomicBoolean(true)

    // each time account changes or all flags are removed, previous portfolio totals are cleaned up.
    private var portfolioTotals: UPortfolio? = null

    /**
     * Union of all listeners' flags in first-seen order. Duplicates across listeners count once,
     * so two listeners that both need A and B give a size of 2.
     */
    private fun getCurrentFlags(): Set<String> =
        LinkedHashSet<String>().apply {
            listenerToFlagsMap.entries.forEach {
                addAll(it.value)
            }
        }

    /**
     * flagsToUse holds the current portfolio, not flags. When there is no portfolio, the request
     * is skipped and an error is logged.
     */
    private fun requestPortfolioTotalsWithCurrentFlags() {
        val flagsToUse = portfolioTotals
        flagsToUse?.also {
            requestPortfolioTotalsWithFlags(it, getRowTypesFlag(getCurrentFlags()))
        } ?: logger.err(".requestPortfolioTotalsWithCurrentFlags Attempted to get portfolio totals data without row type flags.")
    }

    /**
     * Returns null for an empty collection. Otherwise it serializes the flags through TagSet,
     * drops the first character of that output and prefixes "1,".
     */
    private fun getRowTypesFlag(listOfFlags: Collection<String>): String? {
        if (listOfFlags.isEmpty()) {
            return null
        }
        val holder: TagSet = TagSet()
        for (item in listOfFlags) {
            holder.add(item)
        }
        val result = holder.serialize().substring(1)
        return "1,$result"
    }

    private fun requestPortfolioTotalsWithFlags(portfolio: UPortfolio, rowTypeFlags: String?) {
        var option: String? = null
        // Column options are built only when row flags exist. A null flag string is subscribed
        // with null options.
        if (rowTypeFlags != null) {
            val columnsIds: StringBuilder = StringBuilder()
            UPortfolioBaseLogic.appendClientFlag(columnsIds)
            UPortfolioBaseLogic.appendSimulationFlag(columnsIds)
            UPortfolioBaseLogic.appendMarginFlag(columnsIds)
            UPortfolioBaseLogic.appendFxFlag(columnsIds)
            option = columnsIds.toString()
        }
        portfolio.subscribeWithRowId(rowTypeFlags, option)
    }

    /**
     * Cleans up without clearing listeners, then runs init for the new account, which re-requests
     * the current flags if any listener still needs some.
     */
    override fun accountSelected(selectedAccount: AllocationAccount?) {
        cleanup(false)
        init()
    }

     fun addListener(listener: TotalsListener, requiredFlags: List<String>) {

         // Creates the subscription lazily. With no account yet, init returns early and
         // portfolioTotals stays null.
         if (portfolioTotals == null) {
             init()
         }

         val oldSize = getCurrentFlags().size
         // the dummy listener is added with the first listener so its flags stay subscribed.
         val dummyListenerFlags = dummyListenerFlags
         // The dummy entry is inserted only while the map is empty, that is before the first
         // listener or after cleanup(true) has cleared it. Otherwise it stays in place.
         if (listenerToFlagsMap.isEmpty() && dummyListenerFlags != null) {
             listenerToFlagsMap[dummyListener] = dummyListenerFlags
         }

         listenerToFlagsMap[listener] = requiredFlags

         if (listenersPresent()) {
             // Compares union sizes. A listener that adds a new flag, taking the union from 3 to
             // 4, triggers a re-request. One whose flags are already covered gets the cached
             // partition immediately, if there is one.
             if (getCurrentFlags().size != oldSize) {
                 requestPortfolioTotalsWithCurrentFlags()
             } else {
                 partition?.also {
                     listener.onPartitionChanged2(it)
                 }
             }
         }
     }

    /**
     * True only when the map holds at least one listener whose flag list is non-empty. A map
     * holding only empty lists gives false.
     */
    private fun listenersPresent() = listenerToFlagsMap.size.takeIf {
        it != 0
    }?.let { mapSize ->
        kotlin.run {
            val flatten = listenerToFlagsMap.entries.map {
                it.value
            }
            flatten.isNotEmpty().takeIf { it }?.let {
                flatten.any { it.isNotEmpty() }
            } ?: false
        }
    } ?: false

    /**
     * A shrinking union re-requests the remaining flags. An empty union tears down the
     * subscription but keeps the map entries.
     */
    fun removeListener(listener: TotalsListener) {
        val oldSize = getCurrentFlags().size
        listenerToFlagsMap.remove(listener)
        val newSize = getCurrentFlags().size
        if (newSize == 0) {
            cleanup(false)
        } else if (newSize != oldSize) {
            requestPortfolioTotalsWithCurrentFlags()
        }
    }

    /**
     * Unregisters from account and portfolio events and drops the subscription and the cached
     * partition. With removeListeners true, the listener map is emptied too, including the dummy
     * entry.
     */
    fun cleanup(removeListeners: Boolean) {
        Control.getInstance().removeAccountListener(this)
        portfolioTotals?.removePortfolioListener(this)
        portfolioTotals = null
        partition = null
        if (removeListeners) {
            listenerToFlagsMap.clear()
        }
    }


    /**
     * Visibility is reset to true on every call, even when the subscription already exists and the
     * rest is skipped.
     */
    fun init() {
        isVisible.set(true)
        if (portfolioTotals != null) {
            return
        }
        val control = Control.getInstance()
        val account = control.account
        if (account == null) {
            logger.warning(".init skip due to missing account")
            return
        }
        val app = AppType.currentApp()
        // The dummy flags are recomputed on each init that gets past the checks, so they follow
        // the current app type and the legacy-menu setting.
        dummyListenerFlags = if (app == AppType.ATWS && !TwsPersistentSettings.instance.isShowLegacyMenu) {
            PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_NAVMENU_FLAGS
        } else null
        portfolioTotals = control.getOrCreatePortfolio(account, UPortfolioType.TOTALS_ONLY)
        portfolioTotals?.addPortfolioListener(this)
        control.addAccountListener(this)
        if (listenersPresent()) {
            requestPortfolioTotalsWithCurrentFlags()
        }
    }

    override fun onVisibilityChanged(portfolio: UPortfolio, isVisible: Boolean) {
        if (this.isVisible.get() != isVisible) {
            this.isVisible.set(isVisible)
            listenerToFlagsMap.keys.forEach {
                it.onVisibilityChanged2(isVisible)
            }
        }
    }

    /**
     * The first partition becomes the cache, and later ones are merged into it with addAll. Every
     * listener therefore receives the accumulated partition, not only the latest update.
     */
    override fun onPartitionChanged(portfolio: UPortfolio, partition: Partition) {
        if (this.partition == null) this.partition = partition else
            this.partition!!.addAll(partition)
        this.partition?.apply {
            listenerToFlagsMap.keys.forEach {
                it.onPartitionChanged2(this)
            }
        }
    }


    /**
     * Both callbacks default to no-ops, so a listener overrides only what it needs;
     * DummyTotalsListener overrides neither.
     */
    interface TotalsListener {
        fun onVisibilityChanged2(isVisible: Boolean) {}

        fun onPartitionChanged2(partition: Partition) {}
    }

    /**
     * Listener that makes no actions; it only keeps the totals subscription alive.
     */
    class DummyTotalsListener : TotalsListener

    /**
     * Re-sends the current flag request without comparing sizes, as long as some listener needs
     * flags.
     */
    fun resubscribeDataIfNeeded() {
        if (listenersPresent()) {
            requestPortfolioTotalsWithCurrentFlags()
        }
    }

    /**
     * Returns the merged cache, or null before the first update and after cleanup.
     */
    fun getLastPartition(): Partition? = partition
}
