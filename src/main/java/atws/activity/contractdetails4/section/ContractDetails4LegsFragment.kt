/*
 * Shows the legs of a combo record and a flip button that appears once the flipped combo reports
 * real trading hours. Views are created in onCreateViewGuarded and cleared in
 * onDestroyViewGuarded. On every record update, updateFromRecordUi binds the legs from the
 * record's related records and, the first time a flipped conidEx is seen, requests the flipped
 * contract. LegsDetailsSubscription subscribes each leg record itself and forwards any leg change
 * to the parent record's listener, so leg ticks reach the UI through the same updateFromRecordUi
 * path.
 */
package atws.activity.contractdetails4.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.activity.contractdetails.ContractDetailsModel
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import common.BaseUtils
import app.contract3.ComboContract
import control.Control
import control.MktDataChangeSet
import control.Record
import control.RecordListener
import control.RecordSource
import app.columnids.FlagSet
import app.columnids.MarketField
import subscriptions.AsxSubscription
import java.util.concurrent.atomic.AtomicBoolean
import java.util.stream.Stream
import kotlin.streams.toList

/**
 * Legs details section. Shows the legs of the parent record and a flip button
 * once the flipped contract has been resolved.
 */
class ContractDetails4LegsFragment : ContractDetails4BaseFragment<ContractDetails4LegsFragment.LegsDetailsSubscription>() {

    private var contentView: View? = null

    private var legsDetailsView: ContractDetails4LegsView? = null

    private var flipView: View? = null

    private val legClickListener = object : ContractDetails4LegsView.LegClickListener {
        /**
         * Leg record clicked.
         */
        override fun onLegClick(legRecord: Record) {
            // Passes the leg's conidEx together with the parent record's conId; nothing happens if
            // the subscription is already null.
            subscription?.subscribeConidEx(legRecord.conidEx, fragmentLogic().record.conId, null, false)
        }
    }

    /**
     * Acts only when the current record has a flipped conidEx: it subscribes that conidEx with the
     * parent conId and then finishes the hosting activity.
     */
    private fun flipLegs() {
        val record: Record = fragmentLogic().record
        val flippedConidEx = record.flippedConidEx
        if (BaseUtils.isNotNull(flippedConidEx)) {
            subscription?.subscribeConidEx(flippedConidEx!!, record.conId, null, false)
            activity?.finish()
        }
    }

    /**
     * The flip button starts GONE and only the flipped-record listener in updateFromRecordUi can
     * make it visible.
     */
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val inLastView: View = inflater.inflate(R.layout.contract_details4_section_legs, container, false) ?: throw IllegalStateException("Can't inflate layout")
        this.legsDetailsView = inLastView.findViewById(R.id.legsView)
        val flipView = inLastView.findViewById<View>(R.id.flip)
        flipView.setOnClickListener { v: View? -> flipLegs() }
        flipView.setVisibility(View.GONE)
        this.flipView = flipView
        contentView = inLastView
        return inLastView
    }

    /**
     * The flip button reference is cleared when the view is destroyed. The flip listener
     * null-checks it, so late updates do not touch the old view.
     */
    override fun onDestroyViewGuarded() {
        contentView = null
        legsDetailsView = null
        flipView = null
        super.onDestroyViewGuarded()
    }

    override fun loggerName(): String {
        return "ContractDetails4LegsFragment"
    }

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic,
                                        contractDetailsData: ContractDetailsModel, vararg extraData: Any?): LegsDetailsSubscription {
        return LegsDetailsSubscription(key, fragLogic, contractDetailsData, fragmentLogic().sectionDescriptor)
    }

    /**
     * Called on every record update; bindLegs decides itself whether rows must be rebuilt, so
     * calling it each time only refreshes values once rows are complete.
     */
    override fun updateFromRecordUi(record: Record, updateData: MktDataChangeSet?) {
        val children: Collection<Record> = record.relatedRecords
        val hasLegs = !children.isEmpty()

        // With no related records the legs view is hidden and left unbound.
        BaseUIUtil.setVisible(legsDetailsView, hasLegs)
        if (hasLegs) {
            legsDetailsView?.bindLegs(record, legClickListener)
        }

        val conidExFlipped = record.flippedConidEx
        // getAndSet returns the previous value, so only the first update carrying a non-null
        // flipped conidEx gets through; the flag is never reset.
        if (conidExFlipped != null && !dataForFlipContractRequested.getAndSet(true)) {
            // request the flipped contract once to decide whether the flip button can be shown
            val contract = ComboContract(conidExFlipped)
            val flippedRecord = Control.getInstance().getMarketDataManager().getOrCreateRecord(contract, null, null)

            // Asks only for conid-exchange and trading hours, since trading hours alone decide the
            // button's visibility.
            flippedRecord.subscribeWithFlag(object : RecordSource {
                override fun getContract(): FlagSet = FlagSet(MarketField.CONID_EXCHANGE, MarketField.TRADING_HOURS)

                override fun onRecordChanged(record: Record) {
                    val tradingHours = record.tradingHours
                    // Waits for a non-null trading hours value, checks it once and then removes
                    // this listener; "-" leaves the button hidden for good.
                    if (BaseUtils.isNotNull(tradingHours)) {
                        // Reads the fragment's current flipView when the callback runs, so after
                        // the view is destroyed nothing is shown; runOnUiThread keeps the
                        // visibility change on the UI thread.
                        val flipView = flipView
                        if (flipView != null && tradingHours != "-") {
                            runOnUiThread { flipView.setVisibility(View.VISIBLE) }
                        }
                        record.unsubscribeListener(this)
                    }
                }
            }, true)
            // The listener is attached before the request is sent.
            Control.getInstance().requestMarketData(flippedRecord)
        }
    }

    class LegsDetailsSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, cdData: ContractDetailsModel,
                                           sectionDescriptor: ContractDetails4SectionDescriptor)
        : AsxSubscription(key, fragLogic, cdData, sectionDescriptor) {

        override fun loggerName(): String {
            return "LegsDetailsSubscription"
        }

        override val isAutoSubscribe: Boolean
            /**
             * Legs data is subscribed manually in onSubscribe.
             */
            get() = false

        /**
         * Whatever leg changes, the parent record is replayed through the binder's listener with a
         * null change set, so the whole legs view is refreshed from the parent.
         */
        private val legRecordListener: RecordSource = object : RecordSource {
            override fun onUpdate(record: Record, changeSet: MktDataChangeSet?) {
                recordBinder().listener.onUpdate(recordBinder().record, null)
            }

            override fun getContract(): FlagSet = FlagSet(MarketField.LAST_PRICE, MarketField.CHANGE, MarketField.CHANGE_PERCENT, MarketField.VOLUME, MarketField.OPEN_INTEREST, MarketField.MARKET_STATUS, MarketField.CONTRACT_DESCRIPTION)
        }

        override fun onSubscribe() {
            // subscribeWithFlag returns a Boolean; only legs for which it returns true are
            // collected, and market data is requested only if at least one was.
            val list: List<Record> = legs().filter { l: Record -> l.subscribeWithFlag(legRecordListener, true) }.toList()
            if (!list.isEmpty()) {
                Control.getInstance().requestMarketDataFor(list)
            }
        }

        override fun onUnsubscribe() {
            // Mirrors onSubscribe: only legs whose unsubscribe returned true are passed to
            // requestMarketDataFor.
            val list: List<Record> = legs().filter { l: Record -> l.unsubscribeWithFlag(legRecordListener, true) }.toList()
            if (!list.isEmpty()) {
                Control.getInstance().requestMarketDataFor(list)
            }
        }

        /**
         * Reads the parent's related records again on every call instead of keeping the list from
         * subscribe time.
         */
        fun legs(): Stream<Record> {
            return recordBinder().record.relatedRecords.stream()
        }
    }

    /**
     * Set by the first update that has a flipped conidEx, so the flip lookup runs at most once for
     * this fragment instance.
     */
    private val dataForFlipContractRequested = AtomicBoolean(false)
}
