/*
 * Keeps recurring-investment data for a BaseTorviTecFragment. While subscribed, it listens to
 * TorviTecManager, copies the investments for the current account, and subscribes one market-data
 * record per contract id so record changes reach the fragment. reloadData2 is the refresh path: it
 * runs on subscribe and on each manager update, and it first clears the old records and their
 * listeners. getFilteredInvestments applies the current filter to the stored list, and applyFilter
 * sets the filter, then reloads or subscribes.
 */
package torvitec

import android.app.Activity
import app.columnids.FlagSet
import app.columnids.MarketField
import app.jaltavio.columns.FilterableOrdersActivity
import app.records.RecordRouter
import utils.CommonUtils2
import atws.activity.base.BaseActivityDelegate
import atws.activity.recurringinvesttment.BaseTorviTecFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.torvitec.RecurringInvListener
import atws.shared.torvitec.TorviTec
import atws.shared.torvitec.TorviTecManager
import atws.shared.util.BaseUIUtil
import control.Control
import control.Record
import control.RecordSource
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import logic.NormalizedKey

class TorviTecSubscription(
    key: BaseSubscription.SubscriptionKey,
) : FilterableOrdersActivity<Activity>(key) {

    companion object {
        /**
         * These are the fields given to the RecordRouter that forwards record changes to
         * notifyRecordChanged.
         */
        private val RECORD_FIELDS = FlagSet(MarketField.SYMBOL, MarketField.EXCHANGE, MarketField.SEC_TYPE, MarketField.DESCRIPTION)
    }

    private val refreshListener: RecurringInvListener = RecurringInvListener {
        reloadData2()
    }
    private val recordListener: RecordSource = RecordRouter(::notifyRecordChanged, RECORD_FIELDS)

    val investments: CopyOnWriteArrayList<TorviTec> = CopyOnWriteArrayList()
    val recordsByConid: ConcurrentHashMap<Int, Record> = ConcurrentHashMap()

    override fun onSubscribe() {
        super.onSubscribe()
        TorviTecManager.getInstance().addListener(refreshListener)
        reloadData2()
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        TorviTecManager.getInstance().removeListener(refreshListener)
        // Records are detached from the listener but kept in the map; the next reloadData2 clears
        // and resubscribes them.
        recordsByConid.forEach { (_, it) -> it.unsubscribeListener(recordListener) }
    }

    override fun beforeSubscriptionBind(visibleFragment: BaseActivityDelegate<*>) {
        super.beforeSubscriptionBind(visibleFragment)
        fragment?.showHidePlaceholder(shouldShowPlaceholder())
    }

    override fun reloadData() {
        // Old investments and records are dropped before the fragment is told that the data
        // changed.
        clearRecords()
        fragment?.onDataSetChanged()
        super.reloadData()
    }

    override fun getFilter(): NormalizedKey? {
        return super.getFilter()
    }

    fun clearRecords() {
        investments.clear()
        recordsByConid.forEach { (_, it) -> it.unsubscribeListener(recordListener) }
        recordsByConid.clear()
    }

    override fun getFragment(): BaseTorviTecFragment? {
        return super.getFragment() as? BaseTorviTecFragment
    }

    // A ConidExKey filters by contract id, any other key by symbol.
    fun getFilteredInvestments(): List<TorviTec> {
        // A null filter returns the live list itself, not a copy.
        val filterableKey = filter ?: return investments
        val res = ArrayList<TorviTec>()
        if (filterableKey is ConidExKey) {
            investments.forEach {
                // toContract builds a new ComboContract for every investment compared.
                if (it.conId == filterableKey.toContract().conId) {
                    res += it
                }
            }
        } else {
            investments.forEach {
                // An investment whose record is missing compares a null symbol against the key
                // value.
                val record = recordsByConid[it.conId]
                if (CommonUtils2.equalStrings(record?.symbol, filterableKey.value)) {
                    res += it
                }
            }
        }
        return res
    }

    override fun applyFilter(filterableKey: NormalizedKey?, reloadData: Boolean): Boolean {
        filter = filterableKey
        if (reloadData) {
            // Reload right away when subscribed, otherwise subscribe first.
            if (isSubscribed) {
                reloadData()
            } else {
                isSubscribed = true
            }
        }
        return true
    }


    private fun shouldShowPlaceholder(): Boolean {
        // An empty list while loading shows no placeholder; an empty list after loading shows it.
        return investments.isEmpty() && !TorviTecManager.getInstance().isLoading
    }

    private fun notifyRecordChanged(rec: Record) {
        fragment?.onRecordChanged(rec)
    }

    private fun reloadData2() {
        val account = Control.getInstance().account
        // With no account nothing is cleared, but the fragment and the placeholder are still
        // refreshed.
        if (account != null) {
            clearRecords()
            (if (account.isGroupOrAll) TorviTecManager.getInstance().allInvestments else TorviTecManager.getInstance().investments).apply {
                if (isNotEmpty()) {
                    Control.getInstance().getMarketDataManager()
                }
                forEach {
                    // Investments with the same contract id share one record and one listener
                    // subscription.
                    if (!recordsByConid.containsKey(it.conId)) {
                        Control.getInstance().getRecordByConidEx(it.conId.toString()).also { record ->
                            recordsByConid[it.conId] = record
                            record.subscribeRecordListener(recordListener)
                        }
                    }
                }

                // The whole source list is appended after the clear above, so investments ends up
                // matching the manager's list.
                investments += this
            }
        }

        fragment?.onDataSetChanged()
        // The data-set change is signaled right away, but the placeholder update waits until the
        // UI is ready.
        BaseUIUtil.runWhenReady { updatePlaceholderView() }
    }

    private fun updatePlaceholderView() {
        fragment?.showHidePlaceholder(shouldShowPlaceholder())
    }
}
