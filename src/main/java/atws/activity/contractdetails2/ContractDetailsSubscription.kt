/*
 * Keeps one contract's market record subscribed for as long as the subscription lives, and routes
 * its updates to whichever fragment is bound at the time through an inner listener. onSubscribe
 * creates that listener once and attaches it to the record with a fixed set of fields.
 * onUnsubscribe detaches the listener and drops it. Binding a fragment points the listener at that
 * fragment and replays the current record at once. On the platform thread, the first update whose
 * quote permissions carry a non-empty codeFive sends one clarification request, and a successful
 * reply is stored in belreLia before the bound fragment is refreshed.
 */
package atws.activity.contractdetails2

import atws.activity.base.BaseActivity
import atws.activity.base.Order
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateDialogSubscription
import atws.shared.app.BaseTwsPlatform
import clarification.ClarificationCallback
import app.clarification.ClarificationPayload
import app.contract3.ComboContract
import contract.QuoteInfoPermissionsRecord
import control.Control
import control.Record
import app.columnids.FlagSet
import app.columnids.MarketField
import app.platform.SubscriptionManager
import app.snapshot.QuoteInfoPermissions
import app.records.RecordRouter
import app.records.RecordUpdater
import utils.StringUtils
import utils.CommonUtils2

class ContractDetailsSubscription(
    key: BaseSubscription.SubscriptionKey,
    conIdExch: String,
    positionContext: String
) : StateDialogSubscription<BaseActivity<*>>(key) {

    /**
     * Looked up once from Control by combo contract and position context; the listener, the bind
     * hooks and the clarification handler all read this same record.
     */
    private val record2: Record = Control.getInstance().getRecord(ComboContract(conIdExch), positionContext)
    /**
     * Non-null only between onSubscribe and onUnsubscribe, so its null check stops a second
     * subscribe from adding a second listener.
     */
    private var recordListener: RecordRouter? = null
    /**
     * Null between an unbind and the next bind; the clarification handler reads it later on the
     * platform thread, so it may be null by then.
     */
    private var boundFragment2: RecordUpdater? = null
    /**
     * Set once and never cleared, so at most one clarification request is sent per instance, even
     * across unsubscribe and resubscribe.
     */
    private var clarificationRequested = false
    /**
     * Null until a clarification succeeds, then holds its payload.
     */
    var belreLia: String? = null

    init {
        SubscriptionManager.setSubscription(this)
    }

    override fun onUnbindSubscription(fragment: Order<*>) {
        // Only the listener's target is cleared; the record subscription stays in place while no
        // fragment is bound.
        recordListener?.setListener(null)
        boundFragment2 = null
        super.onUnbindSubscription(fragment)
    }

    override fun onSubscribe() {
        if (recordListener == null) {
            // The listener takes whatever fragment is bound now, possibly null;
            // beforeSubscriptionBind sets the target later.
            ClarifyingRecordListener(boundFragment2, buildFlags()).also {
                recordListener = it
            }.apply {
                record2.subscribeWithFlag(this, true);
            }
            // The refresh comes after subscribing, so current values reach the new listener.
            Control.getInstance().refreshRecord(record2)
        }
    }

    override fun onUnsubscribe() {
        recordListener?.let {
            it.setListener(null)
            // Uses the same true flag as the subscribe call in onSubscribe.
            record2.unsubscribeWithFlag(it, true)
            Control.getInstance().refreshRecord(record2)
            recordListener = null
        }
    }

    override fun beforeSubscriptionBind(fragment: Order<*>) {
        super.beforeSubscriptionBind(fragment)
        // The cast throws ClassCastException if the fragment does not implement RecordUpdater.
        boundFragment2 = fragment as RecordUpdater
        recordListener?.setListener(boundFragment2)
        // Pushes the current record so a newly bound fragment fills in without waiting for the
        // next change; does nothing before onSubscribe.
        recordListener?.onRecordChanged(record2)
    }

    fun buildFlags(): FlagSet =
        FlagSet(
            MarketField.NEWS_PNP,
            MarketField.NEWS_C_PNP,
            MarketField.EVENT_CONTRACTS,
            MarketField.EVENT_CONTRACT_DETAILS,
            MarketField.EVENT_CONTRACT_STATUS,
            MarketField.EVENT_CONTRACT_MARKET,
            MarketField.QUOTE_INFO_PERMISSIONS,
            MarketField.QUOTE_INFO_CODES,
            MarketField.SEC_FINANCING_INTEREST_RATE,
            MarketField.BORROW_SHARES_INFO,
            MarketField.CONTRACT_COMPONENTS,
        )

    private inner class ClarifyingRecordListener(
        updaterListener: RecordUpdater?, tags: FlagSet?
    ) : RecordRouter(updaterListener, tags) {
        // The router update and the permission check both run inside the post, so the one-time
        // flag is only read and set on the platform thread.
        override fun onRecordChanged(record: Record) {
            BaseTwsPlatform.post {
                super.onRecordChanged(record)

                @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                val permissionsRecord: QuoteInfoPermissionsRecord? = record.quoteInfoPermissions();
                if (permissionsRecord != null && StringUtils.isNotEmpty(permissionsRecord.codeFive) && !clarificationRequested) {
                    clarificationRequested = true
                    val type =
                        QuoteInfoPermissions.instance()
                            .getPermission(permissionsRecord.codeFive!!)!!.clarificationType
                    Control.getInstance().requestClarification(
                        type,
                        record2.contract,
                        ClarificationHandler(this@ContractDetailsSubscription)
                    )
                }
            }
        }
    }

    /**
     * A nested class that holds the subscription explicitly, so the callback reaches its fields
     * without being an inner class.
     */
    class ClarificationHandler(private val subscription: ContractDetailsSubscription) :
        ClarificationCallback {
        override fun onSuccess(response: ClarificationPayload) {
            BaseTwsPlatform.post {
                subscription.also {
                    // The payload is stored before the bound fragment is refreshed so its update
                    // can read belreLia; with no fragment bound the value waits for
                    // the next update.
                    it.belreLia = response.payload
                    it.boundFragment2?.updateFromRecord(it.record2)
                }
            }
        }

        override fun onFailure(message: String?) {
            // Only logs; the one-time flag stays set, so no new request follows for this instance.
            CommonUtils2.logErrorMessage("Contract clarification request failed at quote info and permission bottom sheet: $message")
        }
    }
}
