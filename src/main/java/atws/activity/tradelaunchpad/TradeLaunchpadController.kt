/*
 * Supplies the trade launchpad screen with quote records. It uses the parent subscription's recent
 * records, or, while those are empty, up to five popular instruments fetched once by a contracts
 * request. onSubscribe sets launchpadSubscribed before it may start that request, so the
 * asynchronous reply can tell whether to subscribe the records it adds; onUnsubscribe clears the
 * flag and unsubscribes them. Portfolio totals and trade links are requested on subscribe, and
 * each result reaches the fragment through a post that looks the fragment up at delivery time, so
 * updates are dropped when no TwsTradeLaunchpadFragment is attached.
 */
package atws.activity.tradelaunchpad

import atws.activity.base.BaseActivityDelegate
import atws.activity.portfolio.PortfolioDataSubscription
import atws.activity.portfolio.PortfolioTotalsManager
import atws.activity.portfolio.PortfolioTotalsManager.TotalsListener
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import control.Control
import control.Record
import app.contract2.ContractsParser
import app.contract2.MostActiveOptionsSubscription
import app.contract3.ComboContract
import app.contract3.ContractDetailsLauncher
import app.contract3.EtRequestV
import app.links.Link
import app.links.LinksListener
import utils.CommonUtils2
import app.columnids.FlagSet
import app.columnids.MarketField
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter
import app.uar.UarDataManager

class TradeLaunchpadController(key: BaseSubscription.SubscriptionKey) : PortfolioDataSubscription(key) {

    /**
     * Filled only from the contracts reply and never cleared, so the request goes out again only
     * while the list is still empty.
     */
    private val popularRecords = mutableListOf<Record>()

    // True between onSubscribe and onUnsubscribe
    private var launchpadSubscribed = false

    // Falls back to the popular instruments while there are no recent ones
    override fun getRecords(): List<Record> = super.getRecords().ifEmpty { popularRecords }

    /**
     * Forwards each partition change to the fragment through BaseTwsPlatform.post; registered in
     * onSubscribe and removed in onUnsubscribe.
     */
    private val portfolioTotalsListener = object : TotalsListener {
        override fun onPartitionChanged2(partition: Partition) =
            BaseTwsPlatform.post { (getFragment() as? TwsTradeLaunchpadFragment)?.onPortfolioTotals(partition) }
    }

    private val linksListener = object : LinksListener {
        override fun report(reason: String?) = logger.err(".onSubscribe Failed to get links for trade. Reason: " + CommonUtils2.nullToEmpty(reason))
        // The links map is not read here; any reply just makes the fragment rebuild its toolbox.
        override fun onLinks(linksMap: Map<String, List<Link>>) = BaseTwsPlatform.post { (getFragment() as? TwsTradeLaunchpadFragment)?.initToolbox() }
    }

    /**
     * Chooses the fragment callback by the parent's own records rather than the overridden
     * getRecords, so an empty recent list reports the popular list.
     */
    override fun updateTable() {
        val fragment = getFragment()
        if (fragment is TwsTradeLaunchpadFragment) {
            val recentRecords = super.getRecords()
            if (recentRecords.isNotEmpty()) {
                fragment.onRecentListUpdated()
            } else {
                fragment.onPopularListUpdated()
            }
        }
    }

    private fun loadPopularInstruments() {
        if (popularRecords.isEmpty()) {
            Control.getInstance().sendMessage(
                EtRequestV.create(),
                ContractsParser(object : ContractsParser.ContractsListener {
                    override fun onContractsLoaded(instruments: ArrayList<MostActiveOptionsSubscription.Instrument>) {
                        runOnUiThread2 {
                            instruments.forEach {
                                // Adds instruments only until the list holds five, e.g. a reply of
                                // eight adds the first five, and one arriving while three are held
                                // adds two.
                                if (popularRecords.size < MAX_POPULAR_RECORDS) {
                                    val contract = ComboContract(it.conidEx)
                                    popularRecords.add(Control.getInstance().getRecord(contract))
                                }
                            }
                            // Records added while unsubscribed stay unsubscribed until the next
                            // onSubscribe reaches the else branch of loadPopularInstruments.
                            if (launchpadSubscribed) {
                                filterAvailableRecords()
                            }
                            (getFragment() as? TwsTradeLaunchpadFragment)?.onPopularListUpdated()
                        }
                    }

                    override fun onContractsError(reason: String?) {
                        // errors are ignored, the popular list just stays empty
                    }
                })
            )
        } else {
            filterAvailableRecords()
        }
    }

    /**
     * Subscribes every popular record with recordListener and hands only those whose subscribe
     * call returned true to applyRecordChanges.
     */
    private fun filterAvailableRecords() = applyRecordChanges(popularRecords
        .filter { it.subscribeWithFlag(recordListener, true) })

    /**
     * Mirror of filterAvailableRecords for unsubscribing, run from onUnsubscribe.
     */
    private fun filterUnavailableRecords() = applyRecordChanges(popularRecords
        .filter { it.unsubscribeWithFlag(recordListener, true) })

    override fun onUnbindSubscription(fragment: BaseActivityDelegate<*>) {
        super.onUnbindSubscription(fragment)
    }

    override fun onSubscribe() {
        super.onSubscribe()
        launchpadSubscribed = true
        PortfolioTotalsManager.addListener(portfolioTotalsListener, PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_TRADE_FLAGS)
        val fragment = getFragment()
        // Popular instruments are loaded or resubscribed only when there are no recent records.
        if (fragment is TwsTradeLaunchpadFragment && super.getRecords().isEmpty()) {
            loadPopularInstruments()
        }

        UarDataManager.requestLinks("trade", linksListener)
    }

    override fun onUnsubscribe() {
        PortfolioTotalsManager.removeListener(portfolioTotalsListener)
        launchpadSubscribed = false
        filterUnavailableRecords()
        super.onUnsubscribe()
    }

    /**
     * Pushes the current list state and the last known portfolio totals before the bind, so the
     * fragment need not wait for the next update.
     */
    override fun beforeSubscriptionBind(fragment: BaseActivityDelegate<*>) {
        super.beforeSubscriptionBind(fragment)
        updateTable()
        PortfolioTotalsManager.getLastPartition()?.let {
            (fragment as? TwsTradeLaunchpadFragment)?.onPortfolioTotals(it)
        }
    }

    /**
     * Adds the market ID and the attributes ContractDetailsLauncher builds to the parent's column
     * set.
     */
    override fun createColumnSet(): FlagSet {
        val flags = super.createColumnSet()
        flags.add(MarketField.ID)
        flags.merge(ContractDetailsLauncher.buildAttributes())
        return flags
    }

    companion object {
        private const val MAX_POPULAR_RECORDS = 5
    }
}
