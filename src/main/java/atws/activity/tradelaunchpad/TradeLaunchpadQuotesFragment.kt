/*
 * Shows live quotes for the watchlist chosen in the trade launchpad and lets the user switch
 * watchlists through a bottom sheet. TradeLaunchpadSubscription holds the records, and the
 * QuotesAdapter built on it draws them. On landscape tablets the quotes are laid out as a grid,
 * which caps the record count at a few rows of columns. Elsewhere they form one horizontal row. A
 * watchlist pick comes back as a fragment result, which reloads the subscription and refreshes the
 * selector title. update() swaps between the recycler and the placeholder by whether any records
 * exist.
 */
package atws.activity.tradelaunchpad

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.records.RecordUpdater
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import control.Record
import kotlin.math.max

/**
 * Record changes arrive through updateFromRecord and are moved to the UI thread before they reach
 * the adapter.
 */
class TradeLaunchpadQuotesFragment : BaseFragment<TradeLaunchpadSubscription>(), RecordUpdater {
    private var placeholder: View? = null
    private var recycler: RecyclerView? = null
    private var watchlistSelector: TextView? = null
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): TradeLaunchpadSubscription {
        return TradeLaunchpadSubscription(key)
    }
    private var adapter: QuotesAdapter? = null
    override fun loggerName(): String {
        return "TradeLaunchpadQuotesFragment"
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.tws_trade_launchpad_quotes_fragment, container, false)
        initUi(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun initUi(mainView: View) {
        watchlistSelector = mainView.findViewById(R.id.watchlist_selector)
        watchlistSelector?.setOnClickListener {
            val watchlistSelector = TradeLaunchpadWatchlistSelectBottomSheet()
            watchlistSelector.show(childFragmentManager, TradeLaunchpadWatchlistSelectBottomSheet::class.java.simpleName)
        }
        recycler = mainView.findViewById(R.id.recycler)
        // With no item animator, frequent per-record updates redraw rows in place instead of
        // cross-fading.
        recycler?.setItemAnimator(null)
        // The adapter and the fragment share one subscription, so reload() and setMaxRecords() act
        // on the data the adapter draws.
        adapter = QuotesAdapter(getOrCreateSubscription())
        recycler?.setAdapter(adapter)
        placeholder = mainView.findViewById(R.id.placeholder)
        // The bottom sheet is shown on childFragmentManager, so its parentFragmentManager is this
        // same manager and its REQUEST_ID result lands here. The bundle is ignored because the
        // pick has already been stored.
        childFragmentManager.setFragmentResultListener(TradeLaunchpadWatchlistSelectBottomSheet.REQUEST_ID, this) { _, _ ->
            getOrCreateSubscription().reload()
            updateWlName()
        }
    }

    override fun onPostResumeGuarded() {
        super.onPostResumeGuarded()
        // The title comes from the subscription's selected page, so it is re-read each time the
        // fragment comes back to the screen.
        updateWlName()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        setLayoutManagerIfNeeded()
    }

    private fun setLayoutManagerIfNeeded() {
        // This runs on every resume, but the layout manager is set only once per view. The record
        // limit is therefore fixed when it is first set.
        if (recycler == null || recycler?.layoutManager != null) {
            return
        }
        val isTablet: Boolean = BaseUIUtil.isTablet()
        val isPortrait: Boolean = BaseUIUtil.isPortrait(activity)
        // The grid needs the measured width, so it waits until the view has been laid out.
        val root = requireView()
        // Only the landscape-tablet grid needs a width. A phone or portrait layout goes straight
        // to the horizontal list even before layout.
        if (isTablet && !isPortrait && !root.isLaidOut) {
            root.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // The listener removes itself first, so it fires once. The retry then finds
                    // the view laid out and builds the grid.
                    v.removeOnLayoutChangeListener(this)
                    setLayoutManagerIfNeeded()
                }
            })
            return
        }
        recycler?.let {
            val lm = if (isTablet && !isPortrait) {
                val spanCount = spanCount()
                // For example, 4 columns times 3 rows limits the subscription to 12 records, one
                // screenful of grid cells.
                getOrCreateSubscription().setMaxRecords(spanCount * MAX_QUOTES_ROWS_COUNT)
                GridLayoutManager(activity, spanCount)
            } else {
                // The single horizontal row keeps the subscription's default record limit.
                getOrCreateSubscription().setMaxRecords()
                LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            }
            it.setLayoutManager(lm)
        }
    }

    private fun spanCount(): Int {
        val itemWidth: Int = resources.getDimensionPixelSize(R.dimen.trade_launchpad_quotes_item_width)
        val margin: Int = resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_margin)
        // Width available for items inside the recycler's horizontal padding
        val totalWidth: Int = requireView().getMeasuredWidth() - (recycler!!.paddingStart + recycler!!.paddingEnd)
        // Each column takes one item width plus a margin on both sides. For example, 1000 px of
        // usable width with 200 px items and 12 px margins gives 1000 / 224 = 4 columns, with the
        // remainder dropped.
        val spanCount = totalWidth / (itemWidth + 2 * margin)
        // A narrow or zero measured width would give 0 columns, which GridLayoutManager rejects,
        // so at least one column is kept.
        return max(spanCount, 1)
    }

    override fun updateFromRecord(record: Record) {
        runOnUiThread {
            adapter?.updateFromRecord(record)
        }
    }

    fun update() {
        val records = getOrCreateSubscription().selectedRecords
        adapter?.setRecords(records)
        // With no records the list is hidden and the placeholder shows in its place. Otherwise the
        // placeholder is hidden.
        recycler?.visibility = if (records.isEmpty()) View.GONE else View.VISIBLE
        placeholder?.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
    }

    fun updateWlName() {
        val text = getOrCreateSubscription().getSelectedPageName()
        watchlistSelector?.text = text
        // The whole fragment view is hidden while the subscription has no selected page name. This
        // differs from an empty watchlist, which shows the placeholder instead.
        view?.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    companion object {
        private const val MAX_QUOTES_ROWS_COUNT = 3
    }
}
