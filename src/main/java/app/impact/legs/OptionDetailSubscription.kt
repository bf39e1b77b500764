/*
 * Keeps an option detail bottom sheet fed with market data for three kinds of record: the main
 * option record, its related leg records and its underlying. onSubscribe registers a listener on
 * each one and requests market data only when subscribeWithFlag returns true; onUnsubscribe
 * removes the same listeners. The underlying is unknown at first. It is looked up from the main
 * record's underlying conid on the first update, and setUnderlyingRecord then resubscribes so the
 * underlying gets its own listener. Every listener posts its work to the UI thread and does
 * nothing while no fragment is bound.
 */
package app.impact.legs

import android.app.Activity
import atws.activity.base.BaseActivityDelegate
import atws.impact.options.details.ImpactOptionDetailBottomSheetFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateDialogSubscription
import atws.shared.ui.ImpactOptionGreekView
import app.columnids.FlagSet
import app.columnids.MarketField
import control.Control
import control.Record
import control.RecordSource

class OptionDetailSubscription(key: BaseSubscription.SubscriptionKey, private var record: Record) : StateDialogSubscription<Activity>(key) {

    /**
     * Stays null until a main-record update carries an underlying conid; setUnderlyingRecord is
     * the only writer.
     */
    private var underlyingRecord: Record? = null
    /**
     * Set in beforeSubscriptionBind and cleared in onUnbindSubscription; the listeners read it
     * through fragment.
     */
    private var detailFragment: ImpactOptionDetailBottomSheetFragment? = null

    /**
     * The underlying is asked only for last, change, change percent and close, which reach the
     * sheet through updateUiFromUnderlyingRecord.
     */
    private val underlyingListener = object : RecordSource {
        override fun onRecordChanged(record: Record) {
            // The fragment is checked before posting and checked again by the safe call inside
            // runOnUi, because it may be unbound before the posted block runs.
            if (fragment != null) {
                runOnUi {
                    fragment?.updateUiFromUnderlyingRecord(record)
                }
            }
        }

        override fun getContract(): FlagSet {
            return FlagSet(MarketField.LAST, MarketField.CHANGE, MarketField.CHANGE_PERCENT, MarketField.CLOSE)
        }
    }

    private val recordListener: RecordSource = object : RecordSource {
        override fun onRecordChanged(record: Record) {
            if (fragment != null) {
                runOnUi {
                    // The underlying is looked up once from its conid; after it is set it
                    // is not replaced here.
                    if (!record.getUnderlyingConid().isNullOrEmpty() && underlyingRecord == null) {
                        // setUnderlyingRecord cycles the whole subscription while this update is
                        // being handled, and that is the point at which the underlying first gets
                        // underlyingListener.
                        setUnderlyingRecord(Control.getInstance().getRecordByConidEx(record.getUnderlyingConid()))
                    }
                    fragment?.updateFromRecordUi(record)
                }
            }
        }

        override fun getContract(): FlagSet {
            return createRecordFlags()
        }
    }

    /**
     * Leg records use the smaller field set from createUnderlyingFlags.
     */
    private val legsListener: RecordSource = object : RecordSource {
        override fun onRecordChanged(record: Record) {
            if (fragment != null) {
                // Each leg update also retries the underlying subscription, requesting its market
                // data only when subscribeWithFlag returns true.
                runOnUi {
                    //update also underlying
                    underlyingRecord
                            ?.takeIf { it.subscribeWithFlag(underlyingListener, true) }
                            ?.let { Control.getInstance().requestMarketData(it) }
                    fragment?.updateLegsFromRecordUi(record)
                }
            }
        }

        override fun getContract(): FlagSet = createUnderlyingFlags()
    }

    fun createUnderlyingFlags(): FlagSet {
        return FlagSet(
                MarketField.MARK_PRICE,
                MarketField.DESCRIPTION,
                MarketField.ASK,
                MarketField.BID,
                MarketField.CURRENCY
        )
    }

    /**
     * The full field set for the main option, with the greek columns merged in. UNDERLYING_CONID
     * is the field that lets recordListener find the underlying.
     */
    fun createRecordFlags(): FlagSet {
        return FlagSet(
                MarketField.SYMBOL,
                MarketField.LAST_TRADE,
                MarketField.MARK_PRICE,
                MarketField.HIGH,
                MarketField.DESCRIPTION,
                MarketField.VOLUME,
                MarketField.TRADE_TIME,
                MarketField.LOW,
                MarketField.OPEN_INTEREST,
                MarketField.ASK,
                MarketField.BID,
                MarketField.ASK_SIZE,
                MarketField.BID_SIZE,
                MarketField.CURRENCY,
                MarketField.UNDERLYING_CONID
        ).merge(ImpactOptionGreekView.GREEK_COLUMNS)
    }

    override fun onUnbindSubscription(frag: BaseActivityDelegate<*>) {
        super.onUnbindSubscription(frag)
        detailFragment = null
    }

    override fun onSubscribe() {
        //update also underlying
        if (record.subscribeWithFlag(recordListener, true)) {
            Control.getInstance().requestMarketData(record)
        }
        // Legs are taken from relatedRecords as they stand at subscribe time; legs added later are
        // watched only after the next resubscribe.
        if (record.relatedRecords.isNotEmpty()) {
            for (leg in record.relatedRecords) {
                if (leg.subscribeWithFlag(legsListener, true)) {
                    Control.getInstance().requestMarketData(leg)
                }
            }
        }
        // The underlying is null until the record supplies its conid, so it may be skipped on
        // first subscribe.
        underlyingRecord
                ?.takeIf { it.subscribeWithFlag(underlyingListener, true) }
                ?.let { Control.getInstance().requestMarketData(it) }
    }

    /**
     * Mirrors onSubscribe with the same listeners and flag; the underlying is skipped while it is
     * still null.
     */
    override fun onUnsubscribe() {
        record.unsubscribeWithFlag(recordListener, true)
        if (record.relatedRecords.isNotEmpty()) {
            for (leg in record.relatedRecords) {
                leg.unsubscribeWithFlag(legsListener, true)
            }
        }

        underlyingRecord?.unsubscribeWithFlag(underlyingListener, true)
    }

    /**
     * Pushes the current record to the fragment at once, so the sheet is filled before the first
     * update arrives.
     */
    override fun beforeSubscriptionBind(frag: BaseActivityDelegate<*>) {
        super.beforeSubscriptionBind(frag)
        detailFragment = frag as ImpactOptionDetailBottomSheetFragment?
        fragment?.updateFromRecordUi(record)
    }

    val fragment: ImpactOptionDetailBottomSheetFragment?
        get() = detailFragment

    /**
     * Unsubscribing before the assignment removes the listeners from the old record, and
     * subscribing after it attaches them to the new one. Assigning first would leave the old
     * record's listener in place.
     */
    fun setRecord(record: Record) {
        if (isSubscribed) {
            setSubscribed(false)
            this.record = record
            setSubscribed(true)
        } else {
            this.record = record
        }
    }

    /**
     * Same order as setRecord. Because onSubscribe also resubscribes the main record and every
     * leg, changing the underlying re-runs all the subscriptions.
     */
    fun setUnderlyingRecord(underlyingRecord: Record?) {
        if (isSubscribed) {
            setSubscribed(false)
            this.underlyingRecord = underlyingRecord
            setSubscribed(true)
        } else {
            this.underlyingRecord = underlyingRecord
        }
    }

}
