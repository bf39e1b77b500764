/*
 * Fetches the most-active instruments list over the control channel and hands it to the bound
 * MostActiveFragment. Constructing the subscription registers it with SubscriptionManager, and
 * subscribing sends one request whose reply ContractsParser turns into a listener callback on this
 * object. Both the success and the error callback go through applyInstruments. That step caches
 * the list and the failure flag, clears the pending command id and refreshes the fragment. A
 * fragment bound later reads the same cached values.
 */
package app.contract2

import atws.activity.base.BaseActivity
import atws.activity.base.BaseActivityDelegate
import atws.impact.explore.ExploreTopDialects
import atws.impact.search.MostActiveFragment
import atws.shared.activity.base.BaseSubscription
import app.contract3.EtRequestV
import control.Control
import org.json.JSONObject
import app.platform.SubscriptionManager
import melneno.TextPayload

class MostActiveOptionsSubscription(key: BaseSubscription.SubscriptionKey, private val optionsMode: Boolean) : BaseSubscription<BaseActivity<*>>(key), ContractsParser.ContractsListener {

    private var subscriptionId: String? = null

    private var instruments: ArrayList<Instrument>? = null

    private var instrumentsFailed: Boolean = false

    init {
        SubscriptionManager.setSubscription(this)
    }

    override fun loggerName() = "MostActiveOptionsSubscription"

    override fun onSubscribe() {
        // Options mode sends the MOST_ACTIVE_OPTIONS dialect code as plain text, while any other
        // mode sends an EtRequestV instead.
        val message = if (optionsMode) TextPayload(ExploreTopDialects.MOST_ACTIVE_OPTIONS.codeName())  else EtRequestV.create()
        val callback = ContractsParser(this)
        subscriptionId = Control.getInstance().sendMessage(message, callback)
    }

    override fun onUnsubscribe() {
        // The id is non-null only while a reply is pending, because applyInstruments clears it, so
        // unsubscribing after a result does nothing.
        subscriptionId?.let {
            Control.getInstance().removeCommand(it)
            subscriptionId = null
        }
    }

    override fun onActivityBound(activity: BaseActivity<*>) {

    }

    override fun onActivityUnbound(activity: BaseActivity<*>) {

    }

    override fun onFragmentBound(fragmentProxy: BaseActivityDelegate<*>) {
        super.onFragmentBound(fragmentProxy)
        // A fragment bound before any reply receives a null list with the failure flag false.
        updateFragment(fragmentProxy)
    }

    override fun onFragmentUnbound(fragmentProxy: BaseActivityDelegate<*>) {
        super.onFragmentUnbound(fragmentProxy)
    }

    override fun onContractsError(errorCode: String?) {
        logger.err("onInstrumentsReceivedFailure(reason = $errorCode)")
        // Setting the flag before passing a null list lets the fragment tell a failure from a list
        // that has not loaded yet.
        instrumentsFailed = true
        applyInstruments(null)
    }

    override fun onContractsLoaded(parsedInstruments: java.util.ArrayList<Instrument>) {
        instrumentsFailed = false
        applyInstruments(parsedInstruments)
    }

    fun applyInstruments(
        parsedInstruments: ArrayList<Instrument>?
    ) {
        subscriptionId = null
        instruments = parsedInstruments
        getFragment()?.let {
            updateFragment(it)
        }
    }

    fun updateFragment(fragmentProxy: BaseActivityDelegate<*>) {
        // The cast throws if the bound fragment is any other class.
        val mostActiveFragment: MostActiveFragment = fragmentProxy.fragment as MostActiveFragment
        mostActiveFragment.setInstruments(instruments, instrumentsFailed)
    }

    class Instrument(jsonData: JSONObject) {
        /**
         * getString throws when conidEx is absent, while the optString fields fall back to an
         * empty string.
         */
        val conidEx = jsonData.getString("conidEx")
        val symbol = jsonData.optString("symbol")
        val description = jsonData.optString("description")
        val secType = jsonData.optString("secType")

        companion object {
        }
    }
}
