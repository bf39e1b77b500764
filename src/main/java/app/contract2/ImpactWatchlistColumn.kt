/*
 * Defines an impact table column holding a button that adds a row's contract to, or removes it
 * from, the first watchlist page. Each bind builds a QuotePersistentItem from the row's record and
 * checks it against that page's entries to pick the icon, description and add mode. It also wires
 * a click listener that sends the item with that mode to ImpactQuotesUtils and announces the
 * result for accessibility. With no watchlist pages the button is hidden.
 */
package app.contract2

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.app.R
import atws.impact.quotes.ImpactQuotesUtils
import atws.shared.persistent.QuotePagePersistentItem
import atws.shared.ui.table.ColumnHolder
import atws.shared.ui.table.TableColumn
import app.resources.AndroidResources
import app.model.BaseRow
import app.model.Recordable
import app.watchlist.sync.WatchlistManager
import contract.ContractSelector
import contract.item.QuotePersistentItem
import control.ColumnDataSource
import portfoliodata.Descriptor

class ImpactWatchlistColumn(
    title: String,
    width: Int
) : TableColumn<BaseRow<*, *>?>(
    title,
    width, Gravity.CENTER,
    R.id.COLUMN_2,
    AndroidResources.getString(R.string.IMPACT_SEARCH_HEADER_WATCH)
) {

    init {
        setCellLayout(R.layout.impact_add_column)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }

    override fun setupTextView(header: TextView?) {
        header?.let {
            header.text = title
            header.gravity = gravity
        }
    }

    override fun getName(): String {
        return AndroidResources.getString(R.string.IMPACT_SEARCH_HEADER_WATCH)
    }

    override fun createHolder(cell: View?): ColumnHolder<*, *> {
        return WatchlistCell(cell)
    }

    class WatchlistCell(container: View?) :
        ColumnHolder<BaseRow<Descriptor, Any>, Descriptor>(container) {
        val watchlistButton: ImageView? = container?.findViewById(R.id.add_watchlist_button)
        /**
         * Set at the end of each bind and read when the button is clicked, so a click acts on the
         * state found at the last bind; the click itself does not change it.
         */
        var addMode: ContractSelector.QuickAddToWatchlist = ContractSelector.QuickAddToWatchlist.NONE

        override fun bindRow(row: BaseRow<Descriptor, Any>) {
            val manager = WatchlistManager.getInstance()
            val pages = manager.pages
            if (pages.isNotEmpty()) {
                watchlistButton?.visibility = View.VISIBLE
                // Only the first page is checked; entries on other pages do not affect the icon or
                // the mode.
                val page: QuotePagePersistentItem = pages.first()
                val entries = page.entries

                // A non-Recordable row gives a null record, so the item is built from
                // null fields and is never shown as contained.
                val record = recordOf(row)
                val searchItem: QuotePersistentItem = buildQuoteItem(record)

                // Replaces any listener from an earlier bind; it captures this bind's item but
                // reads addMode only at click time, after the branch below has set it.
                watchlistButton?.setOnClickListener { v ->
                    val itemList = ArrayList<QuotePersistentItem>()
                    itemList.add(searchItem)
                    ImpactQuotesUtils.addContractsToWatchlist(
                        itemList,
                        addMode,
                        LocalBroadcastManager.getInstance(v.context)
                    )
                    // The announcement names the item's trading class, which buildQuoteItem takes
                    // from underlying2, with the added or removed wording matching the mode used
                    // for the call.
                    val announce = AndroidResources.getFormattedString(
                        if (addMode == ContractSelector.QuickAddToWatchlist.ADD)
                            R.string.X_ADDED_TO_WATCHLIST
                        else
                            R.string.X_REMOVED_FROM_WATCHLIST,
                        searchItem.tradingClass
                    )
                    v.announceForAccessibility(announce)
                }

                // Icon, description and mode change together: a contained quote shows the checked
                // icon and a click removes it, otherwise the add icon shows and a click adds it.
                if (null != record?.conidEx &&
                    WatchlistManager.containsQuote(searchItem, entries)
                ) {
                    watchlistButton?.setImageResource(R.drawable.ic_select_checked)
                    watchlistButton?.contentDescription =
                        AndroidResources.getString(R.string.REMOVE_FROM_WATCHLIST)
                    addMode = ContractSelector.QuickAddToWatchlist.REMOVE
                } else {
                    watchlistButton?.setImageResource(R.drawable.ic_select_add)
                    watchlistButton?.contentDescription =
                        AndroidResources.getString(R.string.IMPACT_ADD_TO_WATCHLIST)
                    addMode = ContractSelector.QuickAddToWatchlist.ADD
                }
            } else {
                watchlistButton?.visibility = View.GONE
            }
        }

        /**
         * Maps record fields onto the builder: underlying2 fills both underlying and trading
         * class, underlying fills the company name, and listingExchange fills the expiry text; a
         * null record or null details leave those fields null.
         */
        private fun buildQuoteItem(record: ColumnDataSource?): QuotePersistentItem {
            val contract = record?.contractDetails
            return QuotePersistentItem.Builder(record?.contract)
                .setUnderlying(contract?.underlying2)
                .setCompanyName(contract?.underlying)
                .setSecType(record?.secType)
                .setCurrency(record?.currency)
                .setTradingClass(contract?.underlying2)
                .setDescriptions(
                    record?.description1,
                    record?.description2,
                    record?.description3,
                    record?.description4
                )
                .setExpiryText(contract?.listingExchange)
                .setAltLabel(record?.customLabel)
                .build()
        }

        private fun recordOf(row: BaseRow<*, *>?): ColumnDataSource? {
            return if (row is Recordable) {
                row.record()
            } else {
                null
            }
        }
    }
}
