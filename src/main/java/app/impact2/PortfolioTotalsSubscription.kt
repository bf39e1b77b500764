/*
 * Follows portfolio totals for a fixed set of flags while subscribed and exposes the latest values
 * as a StateFlow of view state. Subscribing registers this object with PortfolioTotalsManager, and
 * unsubscribing removes it. Each partition change is posted through BaseTwsPlatform and turned
 * into a new copy of the state.
 */
package app.impact2

import androidx.fragment.app.FragmentActivity
import atws.activity.portfolio.PortfolioTotalsManager
import atws.activity.portfolio.PortfolioTotalsManager.TotalsListener
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.activity.base.StateDialogSubscription
import atws.shared.app.BaseTwsPlatform
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter

class PortfolioTotalsSubscription<T: FragmentActivity> constructor(
    key: SubscriptionKey
): StateDialogSubscription<T>(key), TotalsListener {

    /**
     * Starts with empty strings and no notice, so collectors have a value before the first totals
     * arrive.
     */
    private var metricsState = MutableStateFlow(ImpactAccountMetricsViewState("", null, "", "", "", ""))
    fun getMetricsState(): StateFlow<ImpactAccountMetricsViewState> = metricsState

    override fun onSubscribe() {
        PortfolioTotalsManager.addListener(this, flagList)
    }

    override fun onUnsubscribe() {
        PortfolioTotalsManager.removeListener(this)
    }

    override fun onPartitionChanged2(partition: Partition) {
        // The update is deferred through BaseTwsPlatform.post rather than applied inside the
        // listener callback.
        BaseTwsPlatform.post { loadTotals(partition, this@PortfolioTotalsSubscription) }
    }

    companion object {

        /**
         * These are the flags requested when the listener is added; the last entry is a literal
         * flag rather than one taken from the adapter.
         */
        val flagList: List<String> = listOf(
            PartitionAllocationDataAdapter.NET_LIQUIDATION.flag(),
            PartitionAllocationDataAdapter.DAILY_PNL.flag(),
            PartitionAllocationDataAdapter.DAILY_PNL_PCT.flag(),
            PartitionAllocationDataAdapter.UNREALIZED_PNL.flag(),
            PartitionAllocationDataAdapter.UNREALIZED_PNL_PCT.flag(),
            "af"
        )
        
        private fun loadTotals(partition: Partition, subscription: PortfolioTotalsSubscription<*>) {
            // A partition with null attributes leaves the current state untouched.
            partition.attributes?.let { allocation ->
                with(subscription.metricsState) state@{
                    with(value) {
                        // The new state is copied from the current value. Any metric whose data is
                        // null becomes an empty string. The notice is looked up in accountBalances
                        // under the net liquidation flag and is null when missing.
                        this@state.value = copy(
                            netLiqValue = PartitionAllocationDataAdapter.NET_LIQUIDATION.data(allocation) ?: "",
                            netLiqAnnotateData = allocation.accountBalances?.get(PartitionAllocationDataAdapter.NET_LIQUIDATION.flag()),
                            dailyPnlValue = PartitionAllocationDataAdapter.DAILY_PNL.data(allocation) ?: "",
                            dailyPnlPercentValue = PartitionAllocationDataAdapter.DAILY_PNL_PCT.data(allocation) ?: "",
                            unrealizedPnlValue = PartitionAllocationDataAdapter.UNREALIZED_PNL.data(allocation) ?: "",
                            unrealizedPnlPercent = PartitionAllocationDataAdapter.UNREALIZED_PNL_PCT.data(allocation) ?: "")
                    }
                }
            }
        }
    }
}
