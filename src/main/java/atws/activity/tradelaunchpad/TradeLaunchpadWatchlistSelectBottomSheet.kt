/*
 * Offers the user's watchlists as a bottom-sheet list and remembers the one tapped. The current
 * choice is read from user storage, or defaults to the first watchlist, and is highlighted by
 * display name. A tap stores the display name, posts a REQUEST_ID fragment result carrying it
 * under WATCHLIST_NAME, and closes the sheet. The host listens for that result to reload its
 * quotes.
 */
package atws.activity.tradelaunchpad

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import utils.StringUtils
import atws.app.R
import atws.shared.activity.quotes.QuotePageType
import atws.shared.fenlemex.WatchlistToCcpStorageMgr
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import fenlemex.WatchlistItem
import utils.inflate2

class TradeLaunchpadWatchlistSelectBottomSheet : TwsBottomSheetDialogFragment() {
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.tws_trade_launchpad_watchlist_select_bottom_sheet, container, false)
        init(view)
        return view
    }

    private fun init(view: View) {
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler)
        val watchlists: List<WatchlistItem> = WatchlistToCcpStorageMgr.getWatchlistsOfType(QuotePageType.WATCHLIST)
        // If the storage instance is null, this reads as no stored choice, the same as an unset
        // value.
        var selectedPage: String? = UserPersistentStorage.getInstance()?.getTradeLaunchpadWatchlist()
        // With no watchlists no adapter is set, so the sheet opens with an empty list.
        if (watchlists.size > 0) {
            // When nothing is stored, the first watchlist is highlighted. The default is not saved
            // until the user taps a row.
            if (selectedPage == null) {
                selectedPage = watchlists[0].displayName
            }
            recyclerView.adapter = WatchlistAdapter(watchlists, selectedPage)
        }
    }

    private inner class WatchlistAdapter(val watchlists: List<WatchlistItem>, val selectedPage: String) : RecyclerView.Adapter<WatchlistViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WatchlistViewHolder {
            val view = parent.inflate2(R.layout.tws_trade_launchpad_watchlist_item, false)
            return WatchlistViewHolder(view)
        }

        override fun onBindViewHolder(holder: WatchlistViewHolder, position: Int) {
            val item = watchlists[position]
            // The highlight compares displayName with the selected page, while the row shows
            // pageName(). When no choice is stored, the fallback default is a displayName.
            holder.bind(item, StringUtils.equalStrings(item.displayName, selectedPage))
        }

        override fun getItemCount(): Int {
            return watchlists.size
        }
    }

    private inner class WatchlistViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Both colours are resolved once per holder and reused on every bind.
         */
        val selectedColor: Int = BaseUIUtil.getColorForView(itemView)
        val defaultColor: Int = BaseUIUtil.getThemeColor(itemView.context, R.attr.primary_text)
        val titleView: TextView = itemView.findViewById(R.id.text)

        fun bind(watchlistData: WatchlistItem, isSelected: Boolean) {
            titleView.text = watchlistData.symbol
            titleView.setTextColor(if (isSelected) selectedColor else defaultColor)
            // The listener is reassigned on each bind, so a recycled row reports the item it
            // currently shows.
            itemView.setOnClickListener {
                onWatchlistClick(watchlistData)
            }
        }

        private fun onWatchlistClick(watchlistData: WatchlistItem) {
            // The display name is stored because init() reads it back and onBindViewHolder matches
            // it against each item's displayName.
            val pageName = watchlistData.getDisplayName()
            UserPersistentStorage.getInstance()?.setTradeLaunchpadWatchlist(pageName)
            // The listener registered with REQUEST_ID on this manager receives the result. The
            // name is stored before the result is posted, so the host's reload can already read
            // the new choice.
            parentFragmentManager.setFragmentResult(REQUEST_ID, bundleOf(
                    WATCHLIST_NAME to pageName
            ))
            // The sheet closes right after the pick, so a tap shows no highlight change.
            dismiss()
        }
    }

    companion object {
        const val REQUEST_ID = "WATCHLIST_SELECT"
        const val WATCHLIST_NAME = "WATCHLIST_NAME"
    }
}
