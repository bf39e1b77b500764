/*
 * Backs a screen where the user chooses which watchlist pages hold a set of quotes and can create
 * new watchlists. At construction, quotes from the saved state go through loadQuotes, which adds
 * them to selectedQuotes. It then builds one SelectableItem per stored watchlist page and keeps a
 * local-id-to-page map beside the published item list. The name validator asks storage to add a
 * page and, on success, puts the new item at the top of the list. updateWatchlistSelection waits
 * for snapshots and the UI, counts matches in the chosen and cleared pages, and emits one feedback
 * model. The UI observes watchlistItems as state and the two shared flows as one-shot events.
 */
package watchlist

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

import atws.app.R
import atws.shared.activity.quotes.QuotePageType
import atws.shared.fenlemex.WatchlistToCcpStorageMgr
import atws.shared.persistent.QuotePagePersistentItem
import atws.shared.ui.SelectableItem
import atws.shared.util.BaseUIUtil
import atws.shared.util.InputValidator

import contract.item.QuotePersistentItem

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

import app.navigation.AppPlatformHolder
import app.quotes.QuotePage
import app.resources.AndroidResources
import app.quotes2.QuotesSubscription
import app.watchlist.sync.WatchlistManager

import utils.Callback

internal class WatchlistEditViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    /**
     * Keyed by the same ids as the published items. It is filled by loadQuotes and by successful
     * creation, and read for duplicate-name checks and by getWatchlistById.
     */
    private val watchlistsMap: LinkedHashMap<String, QuotePagePersistentItem> =
            LinkedHashMap()

    private val watchlistItemsState: MutableStateFlow<List<SelectableItem>> =
            MutableStateFlow(emptyList())

    /**
     * There is no replay, so events emitted while nothing collects are lost. The single extra
     * buffer slot lets tryEmit succeed without suspending while a collector is still busy with the
     * previous event.
     */
    private val snackBarChannel: MutableSharedFlow<SnackBarModel> = MutableSharedFlow(0, 1)
    private val feedbackChannel: MutableSharedFlow<WatchlistUpdateFeedbackModel> =
            MutableSharedFlow(0, 1)

    /**
     * Only grows: each loadQuotes call appends to it, and page selectability is computed against
     * its whole contents.
     */
    val selectedQuotes = ArrayList<QuotePersistentItem>()
    val watchlistItems: StateFlow<List<SelectableItem>> = watchlistItemsState
    val snackBarFlow: SharedFlow<SnackBarModel> = snackBarChannel
    val feedbackFlow: SharedFlow<WatchlistUpdateFeedbackModel> = feedbackChannel

    init {
        // A missing key gives an empty list, so selectedQuotes stays empty and every page with at
        // most MAX_ROWS entries is selectable.
        loadQuotes(
                savedStateHandle.get<List<String>>("QUOTE_PERSISTENT_ITEM_STRING")
                        ?.map { QuotePersistentItem(it) } ?: listOf()
        )
    }

    /**
     * Each read builds a new validator.
     */
    val createWatchlistListener: InputValidator
        get() = InputValidator { name ->
            if (!name.isNullOrBlank()) {
                // The exact name is compared against the symbol of every known page.
                if (!watchlistsMap.values.any { it.symbol == name }) {
                    WatchlistToCcpStorageMgr.addWatchlistById(
                            name,
                            object : Callback<Any?> {
                                override fun onSuccess(v: Any?) {
                                    // The item is built locally from the name rather than read
                                    // back from storage.
                                    QuotePagePersistentItem(QuotePage(name, false, false, WatchlistManager.PAGE_DEFAULTS)).let {
                                        // The suffix is the map size before insertion; with 3
                                        // pages mapped, the suffix is 3.
                                        val localId = "ATWVM${watchlistsMap.size}"
                                        watchlistsMap[localId] = it
                                        // The new item goes first, selectable and already
                                        // selected. A new list is assigned so the StateFlow emits.
                                        val temp = ArrayList<SelectableItem>(watchlistItemsState.value.size + 1)
                                        temp.add(SelectableItem(localId, name, true, true))
                                        temp.addAll(watchlistItemsState.value)
                                        watchlistItemsState.value = temp
                                        // The name fills the success message, then quote pages are
                                        // reloaded only if the subscription is a
                                        // QuotesSubscription.
                                        snackBarChannel.tryEmit(
                                            SnackBarModel(
                                                true,
                                                AndroidResources.getString(R.string.WATCHLIST_HAS_BEEN_ADDED_TO_YOUR_TABS_)
                                                    .format(name)
                                            )
                                        )
                                        (AppPlatformHolder
                                                .getSubscriptionManager()
                                                .quotesSubscription() as? QuotesSubscription)
                                                ?.reloadPages(false)
                                    }
                                }

                                // Every storage failure is reported to the user with its reason.
                                override fun onError(reason: String) {
                                    snackBarChannel.tryEmit(
                                            SnackBarModel(false, reason)
                                    )
                                }
                            }
                    )
                    // True is returned as soon as the request is sent, so it reports only that the
                    // name was accepted, not that storage succeeded.
                    true
                } else {
                    snackBarChannel.tryEmit(SnackBarModel(false, AndroidResources.getString(R.string.PAGE_NAME_ALREADY_USED)))
                    false
                }
            } else {
                snackBarChannel.tryEmit(
                        SnackBarModel(false, AndroidResources.getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY))
                )
                false
            }
        }

    /**
     * Returns null for an id that was never mapped.
     */
    fun getWatchlistById(localId: String) = watchlistsMap[localId]

    fun loadQuotes(quotesToAdd: List<QuotePersistentItem>) {
        selectedQuotes.addAll(quotesToAdd)
        val watchlistPages = buildWatchlistPages()
        watchlistsMap.putAll(watchlistPages.map { it.key.localId to it.value })
        watchlistItemsState.value = watchlistPages.keys.toList()
    }

    /**
     * With one selected quote, a page is selected if it holds that quote, and selectable if it has
     * room or already holds it. With zero or several quotes, nothing is preselected, and a page is
     * selectable if its entries plus the selected quotes it lacks fit within MAX_ROWS. Example: a
     * page two rows short of MAX_ROWS, with three selected quotes of which it already holds one,
     * gains two and stays selectable.
     */
    fun buildWatchlistPages(): Map<SelectableItem, QuotePagePersistentItem> {
        // Increments only for pages that have no conid, so generated ids count up from zero among
        // those pages.
        var i = 0
        return WatchlistManager.getStorage().quotePages.filter { it.pageType == QuotePageType.WATCHLIST }.associate {
            // pages without an id get a generated local one
            val id =
                    if (it.conid.isNullOrEmpty()) {
                        "ATWVM${i++}"
                    } else {
                        it.conid
                    }
            var isSelectable = false
            var isSelected = false
            if (selectedQuotes.size == 1) {
                isSelected = it.entries.any { entry -> entry == selectedQuotes.first() }
                isSelectable =
                        it.entries.size < QuotePage.MAX_ROWS || isSelected
            } else {
                val quotesOfWatchlist = it.entries
                isSelectable =
                        (it.entries.size + selectedQuotes.count { selectedQuote ->
                            quotesOfWatchlist.none { quotePageEntry -> selectedQuote == quotePageEntry }
                        }) <= QuotePage.MAX_ROWS
            }
            SelectableItem(id, it.symbol, isSelectable, isSelected) to it
        }
    }

    /**
     * Only pages that findPage resolves are counted; unresolved pages count as neither added nor
     * removed.
     */
    fun updateWatchlistSelection(selected: List<QuotePagePersistentItem>, unselected: List<QuotePagePersistentItem>) {
        WatchlistToCcpStorageMgr
            .runAfterSnapshots(selected) {
                BaseUIUtil.runWhenReady {
                    val quotes = selectedQuotes
                    var watchlistName: String = ""
                    var index = -1
                    // Counts the selected pages that a selected quote was added to. watchlistName
                    // and index end up holding the last matching page across both passes, so a
                    // removal match wins over an add match.
                    val addedCnt = selected.map { WatchlistManager.findPage(it) }
                            .filter { it != null }
                            .map {
                                // A result of -1 means no selected quote matched this page.
                                val i = WatchlistManager.indexOfQuote(it!!, quotes)
                                if (i != -1) {
                                    watchlistName = it.symbol
                                    index = i
                                    1
                                } else {
                                    0
                                }
                            }.sum()
                    // indexOfQuoteRef removes the selected quotes' contracts from the unselected
                    // pages that hold them.
                    val removedCnt = unselected.map { it to WatchlistManager.findPage(it) }
                            .filter { it.second != null }
                            .map { (watchlist, item) ->
                                val i = WatchlistManager.indexOfQuoteRef(item!!, quotes)
                                if (i != -1) {
                                    watchlistName = watchlist.symbol
                                    index = i
                                    1
                                } else {
                                    0
                                }
                            }.sum()
                    // With no match, the title stays empty and the index stays -1. Example: two
                    // matching chosen pages and one matching cleared page give 2 added and 1
                    // removed, with the title and index taken from the cleared page.
                    feedbackChannel.tryEmit(WatchlistUpdateFeedbackModel(addedCnt, removedCnt, watchlistName, index))
                }
            }
    }

    /**
     * isSuccess lets the UI style a message as a confirmation or a failure.
     */
    data class SnackBarModel(val isSuccess: Boolean, val text: String)

    data class WatchlistUpdateFeedbackModel(
        val addedCnt: Int,
        val removedCnt: Int,
        val lastUpdatedWatchlistTitle: String,
        val indexOnWatchlistsScreen: Int
    ) {

        /**
         * The output lists the four fields in declaration order, for example
         * "WatchlistUpdateFeedbackModel(addedCnt=1, removedCnt=0, lastUpdatedWatchlistTitle=Tech,
         * indexOnWatchlistsScreen=2)".
         */
        override fun toString(): String = "WatchlistUpdateFeedbackModel(" + addedCnt?.let { "" + "addedCnt=${addedCnt}" } + removedCnt?.let {
                    ", removedCnt=${removedCnt}"
                } + lastUpdatedWatchlistTitle?.let { ", lastUpdatedWatchlistTitle=${lastUpdatedWatchlistTitle}" } + indexOnWatchlistsScreen.let { ", indexOnWatchlistsScreen=${indexOnWatchlistsScreen}" } + ")"
    }
}
