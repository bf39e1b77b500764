/*
 * Runs the option wizard web app as a web-driven subscription and feeds the bound activity with
 * market data for the strategy contract. startSession clears sign-on and swaps in a new URL logic,
 * which requests SSO and loads the app. It then registers a new command carrying the session id.
 * The handshake and the composed URL each carry legSecType and symbol only when both have text.
 * Binding subscribes a record listener; unbinding removes it together with any option-chain
 * listener that an error 300 from the URL logic installed.
 */
package tortarex.subscription

import app.columnids.FlagSet
import app.columnids.MarketField
import app.records.RecordRouter
import app.records.RecordUpdater
import utils.CommonUtils2
import atws.activity.base.BaseActivityDelegate
import atws.activity.melneno.CexCommand
import atws.activity.melneno.WebDrivenSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.TypedRestWebAppUrlLogic
import atws.impact.options.wizard.TortaRexWebAppActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import control.Control
import control.Record
import control.RecordSource
import ssoserver.RestWebAppSsoParamsMgr
import utils.BaseUrlBuilder
import melneno.HandshakePayload
import melneno.RestWebAppType
import melneno.WebDrivenCommand
import org.json.JSONException
import org.json.JSONObject

class TortaRexSubscription(key: BaseSubscription.SubscriptionKey) : WebDrivenSubscription<TortaRexWebAppActivity>(key) {
    private var urlLogic: RestWebAppUrlLogic? = null
    private var command: WebDrivenCommand? = null
    /**
     * Used as the contract id for the record lookup in beforeSubscriptionBind and passed into the
     * handshake command. If it is null, no record is looked up.
     */
    var strategyKey: String? = null
    var legSecType: String? = null
    var symbol: String? = null
    override fun getWebAppName(): String? = null
    private var record: Record? = null
    private var recordListener: RecordSource? = null
    /**
     * Forwards only symbol, description and last-price changes to the bound activity's
     * updateFromRecordUi.
     */
    private val recordUpdateListener: RecordSource = RecordRouter(RecordUpdater { rec: Record -> updateFromRecord(this, rec) }, FlagSet(MarketField.SYMBOL, MarketField.DESCRIPTION, MarketField.LAST_PRICE))
    override fun getCommandType(): WebDrivenCommand.Type = WebDrivenCommand.Type.OPTION_WIZARD

    override fun startSession() {
        // Cleared before the new SSO request, so the new session counts as not signed on until
        // sign-on completes again.
        signedOn.set(false)
        if (urlLogic != null) {
            // The SSO state of the previous URL logic is reset before the new one replaces it.
            urlLogic!!.resetSso()
        }
        val newUrlLogic = TortaRexUrlLogic(this)
        newUrlLogic.requestSsoAndLoad()
        urlLogic = newUrlLogic
        // Must run before the command is built, because the command takes sessionId at
        // construction.
        updateSessionId()
        val newCommand = WebDrivenCommand(transmissionListener, sessionId, commandType.type())
        Control.getInstance().setCommand(newCommand)
        command = newCommand
    }

    /**
     * Each call builds a new command object, and addPayloadFields reads legSecType and symbol when
     * the payload is filled.
     */
    override fun getHandshakePayload(): HandshakePayload? = object : CexCommand(getProtocolVersion(), null, strategyKey) {
            @Throws(JSONException::class)
            override fun addPayloadFields(payload: JSONObject) {
                super.addPayloadFields(payload)
                // The "OW" block is added only when both legSecType and symbol have text, so it
                // then carries those values.
                if (CommonUtils2.isNotEmpty(legSecType) && CommonUtils2.isNotEmpty(symbol)) {
                    payload.put("OW", JSONObject().put("STY", legSecType).put("SMB", symbol))
                }
            }
        }

    @Throws(JSONException::class)
    override fun handleCustomMessage(rawMessage: JSONObject, message: String?): String? {
        return super.handleCustomMessage(rawMessage, message)
    }

    override fun formatMessage(jsonObject: JSONObject): String? {
        var jsonObject = jsonObject
        try {
            // Only the nested "P" object is used. A missing "P" or "action" throws JSONException,
            // which is logged and yields null.
            jsonObject = jsonObject.getJSONObject("P")
            if (CommonUtils2.equalObjects(jsonObject.getString("action"), "prompt")) {
                // Prompt messages open a dialog and return null; other actions return the text of
                // "P".
                return handlePromptData(jsonObject)
            } else {
                return jsonObject.toString()
            }
        } catch (e: JSONException) {
            CommonUtils2.logMessageWithFlag(e.message, true)
            return null
        }
    }

    fun handlePromptData(promptPayload: JSONObject): String? {
        try {
            val promptData = promptPayload.getJSONObject("data")
            showPromptDialog(promptData)
        } catch (e: JSONException) {
            // A missing "data" object is only logged; in both cases null is returned.
            logger.log(e.message, true)
        }
        return null
    }

    override fun onUnbindSubscription(fragment: BaseActivityDelegate<*>) {
        super.onUnbindSubscription(fragment)
        // The record field itself is kept and only listeners are removed; recordListener is
        // cleared so a later error 300 starts without one.
        if (record != null) {
            record!!.unsubscribeListener(recordUpdateListener)
        }
        if (recordListener != null) {
            if (record != null) {
                record!!.unsubscribeListener(recordListener!!)
            }
            recordListener = null
        }
    }

    override fun beforeSubscriptionBind(fragment: BaseActivityDelegate<*>) {
        super.beforeSubscriptionBind(fragment)
        if (strategyKey != null) {
            // The record is looked up again on each bind. If it is not found, record becomes null
            // and no listener is added.
            record = Control.getInstance().getRecordByConidEx(strategyKey)
            if (record != null) {
                record!!.subscribeRecordListener(recordUpdateListener)
            }
        }
    }

    inner class TortaRexUrlLogic(webappProvider: RestWebAppUrlLogic.WebAppContainer) : TypedRestWebAppUrlLogic(webappProvider, RestWebAppType.OPTION_WIZARD) {
        override fun reportError(i: Int, s: String?) {
            super.reportError(i, s)
            // on error 300 the option chain is opened once the record updates
            if (i == 300) {
                // Error 300 installs a listener that opens the option chain on the next record
                // update. This needs a bound activity; if none is bound, nothing is installed. Without a
                // record, nothing is subscribed.
                val boundActivity = this@TortaRexSubscription.activity() ?: return
                // The previous option-chain listener is removed first, so at most one of them
                // stays subscribed.
                if (recordListener != null && record != null) {
                    record!!.unsubscribeListener(recordListener!!)
                }
                // The fields this listener reacts to come from the bound activity's
                // optionChainFlags. If record is null, the listener is still stored but not
                // subscribed.
                recordListener = RecordRouter(RecordUpdater { rec: Record -> openOptionChainActivity(this@TortaRexSubscription, rec) }, boundActivity.optionChainFlags())
                if (record != null) {
                    record!!.subscribeRecordListener(recordListener!!)
                }
            }
        }

        override fun decorateWebAppData(initData: WebRequestParams): WebRequestParams? {
            val p = super.decorateWebAppData(initData)
            // The base URL gets "#/" appended unless it already contains "#/" anywhere. For
            // example, a base ending in /app becomes /app#/.
            val baseUrl = p!!.getBaseUrl()
            if (!baseUrl!!.contains("#/")) {
                p.setBaseUrl(baseUrl + "#/")
            }
            return p
        }

        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeUrl(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
            val url = super.composeUrl(holder)
            // legSecType and symbol are appended only when both have text, matching the handshake
            // payload rule.
            if (CommonUtils2.isNotEmpty(legSecType) && CommonUtils2.isNotEmpty(symbol)) {
                // Both parameters are appended after the URL built by the parent.
                BaseUrlBuilder.appendParam(url, "legSecType", legSecType)
                BaseUrlBuilder.appendParam(url, "symbol", symbol)
            }
            return url
        }
    }

    override fun getSurvivalLevel(): BaseSubscription.SurvivalLevel? {
        // The subscription is dropped when the connection goes down rather than kept.
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT
    }

    companion object {
        private fun updateFromRecord(subscription: TortaRexSubscription, rec: Record) {
            // If no activity is bound, the record update is ignored; openOptionChainActivity
            // behaves the same way.
            val activity = subscription.activity()
            activity?.updateFromRecordUi(rec)
        }

        private fun openOptionChainActivity(subscription: TortaRexSubscription, rec: Record) {
            val activity = subscription.activity()
            activity?.openOptionChainActivityDueToMissingLink(rec)
        }
    }
}
