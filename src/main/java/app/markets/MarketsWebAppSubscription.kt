/*
 * Runs the markets web app as a REST web app subscription. It starts a handshake, opens a session
 * that registers a WebDrivenCommand with Control, and removes that command on unsubscribe.
 * Messages with the native_header header are parsed on the UI thread by ConfigListener, which
 * updates the status title, the header buttons and the configure menu state. Headers claimed by
 * the URL logic are dropped, and all other headers go to the parent class. Incoming messages are
 * unwrapped to their P object, and the extra fields add crypto watchlist and explore actions.
 */
package app.markets

import account.AllocationAccount
import app.quote2.QuoteResponseParser
import app.text.CommonUtils2
import atws.activity.base.BaseActivity
import atws.activity.base.NavigationRootable
import atws.activity.navmenu.NavigationDrawerHelper
import atws.activity.melneno.WebappConfigureMenuState
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.TypedRestWebAppUrlLogic
import atws.impact.explore.ExploreTopDialects
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import atws.shared.web.WebRequestParams
import control.Control
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONException
import org.json.JSONObject
import utils.BaseUrlBuilder
import utils.StringUtils
import melneno.HandshakePayload
import melneno.RestWebAppType
import melneno.WebDrivenCommand

class MarketsWebAppSubscription(
    key: BaseSubscription.SubscriptionKey,
    webRequestParams: WebRequestParams?
) : RestWebAppSubscription(
    key,
    webRequestParams
) {
    private val configListener = ConfigListener()

    /**
     * Holds the types of header buttons this class added, so the next right-side update can remove
     * exactly those. CopyOnWriteArraySet allows iteration while the set changes without a
     * ConcurrentModificationException.
     */
    private var doneConfigs: MutableSet<String> = CopyOnWriteArraySet()

    var statusText = ""

    /**
     * Set in startSession and removed from Control in onUnsubscribe. It is null before the first
     * session starts.
     */
    private var webDrivenCommand: WebDrivenCommand? = null


    override fun startHandshake() {
        sendHandshake()
    }

    override fun getCommandType(): WebDrivenCommand.Type {
        return WebDrivenCommand.Type.TWS_WIDGETS
    }

    override fun getHandshakePayload(): HandshakePayload {
        // Passes the protocol version and no previous payload.
        return MarketsWebAppPayloadHandler(protocolVersion, null)
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return MarketsRestWebAppUrlLogic()
    }

    override fun finishActivity(activity: BaseActivity<*>) {
        // Only NavigationRootable activities are finished here. Navigation roots close through the
        // drawer helper, and the others use the parent's behaviour.
        if (activity is NavigationRootable) {
            if (activity.isNavigationRoot) {
                NavigationDrawerHelper.finishNavigationRoot(activity, activity.navigationDrawer())
            } else {
                super.finishActivity(activity)
            }
        }
    }

    override fun loggerName(): String {
        return "MarketsWebAppSubscription"
    }

    override fun startSession() {
        super.startSession()
        // The session id is refreshed before the command is built, so the command captures the
        // current id.
        updateSessionId()

        webDrivenCommand = WebDrivenCommand(transmissionListener, sessionId, commandType.type())


        Control.getInstance().setCommand(webDrivenCommand)
    }

    override fun handleCustomMessage(rawMessage: JSONObject, header: String?): String? {
        // Returning null, as in the native_header case, skips the parent's handling for that
        // header.
        if (isHandledByUrlLogic(header)) {
            return null
        }
        if (CommonUtils2.equalStrings("native_header", header)) {
            // Parsing runs on the UI thread because the listener callbacks add and remove header
            // buttons.
            runOnUi { configListener.parseResponse(rawMessage) }
            return null
        }
        return super.handleCustomMessage(rawMessage, header)
    }

    override fun formatMessage(jsonObject: JSONObject): String? {
        try {
            // getJSONObject throws JSONException when P is missing or is not an object. The catch
            // logs the error and the method returns null.
            val data = jsonObject.getJSONObject("P")
            if (logger.extLogEnabled()) {
                // The message text passes through replaceLiteral with the current account key
                // before it is logged.
                logger.log(
                    ".preProcessReceivedData: " + StringUtils.replaceLiteral(
                        jsonObject.toString(),
                        BaseUrlBuilder.currentAccountKey()
                    )
                )
            }
            return data.toString()
        } catch (e: JSONException) {
            logger.err(".preProcessReceivedData" + e.message)
        }
        return null
    }

    override fun onUnsubscribe() {
        // Reverses startSession: the registered command is removed first, then the session stops,
        // then the parent finishes unsubscribing.
        Control.getInstance().unsetCommand(webDrivenCommand)
        stopSession()
        super.onUnsubscribe()
    }

    override fun getExtraFields(): MutableList<String> {
        val extraFields = super.getExtraFields()
        // The parent's list is extended in place and returned.
        extraFields.addAll(SERVER_ACTIONS)
        return extraFields
    }

    internal class MarketsWebAppPayloadHandler(version: String, previousPayload: String?) :
        HandshakePayload(version, previousPayload) {
        /**
         * Adds no fields beyond those HandshakePayload itself writes.
         */
        override fun addPayloadFields(payload: JSONObject) {

        }
    }

    internal inner class ConfigListener : QuoteResponseParser() {
        override fun onTitle(s: String) {
            this@MarketsWebAppSubscription.statusText = s
        }

        override fun onRightStart() {
            // A new right-side section starts, so the done buttons from the previous update are
            // removed and forgotten.
            removeHeaderActions(doneConfigs)
            doneConfigs.clear()
        }

        override fun onConfigPage(b: Boolean?) {
            // The menu update is posted instead of run inline. Only Boolean TRUE opens the markets
            // general menu; false or null closes it.
            BaseTwsPlatform.post { this.updateMenuState(b) }
        }

        override fun onRightItem(type: String, buttonTitle: String, buttonId: String?) {
            // Only COD_CONFIG_DONE items become header buttons, and every other type is ignored.
            if ("COD_CONFIG_DONE" == type) {
                addHeaderButton(buttonTitle, type, buttonId)
                doneConfigs.add(type)
            }
        }

        override fun onRightEmpty() {
            removeHeaderActions(doneConfigs)
            doneConfigs.clear()
        }

        private fun updateMenuState(b: Boolean?) {
            attachHelper.requestState(
                if (java.lang.Boolean.TRUE == b) WebappConfigureMenuState.MARKETS_GENERAL else WebappConfigureMenuState.CLOSED
            )
        }
    }

    internal inner class MarketsRestWebAppUrlLogic :
        TypedRestWebAppUrlLogic(this@MarketsWebAppSubscription, RestWebAppType.MARKETS) {
        /**
         * Of the injection switches in this URL logic, only account injection is enabled.
         */
        override fun injectsAccount(): Boolean {
            return true
        }

        override fun injectsSupportsLeaf(): Boolean {
            return false
        }

        override fun injectsTheme(): Boolean {
            return false
        }

        override fun injectsSupportsSharing(): Boolean {
            return false
        }

        override fun getAccountIdentifier(account: AllocationAccount): String {
            return ""
        }

        override fun getAccountFallbackId(account: AllocationAccount): String {
            return ""
        }
    }

    companion object {
        /**
         * getExtraFields appends these action names to the parent's extra fields.
         */
        private val SERVER_ACTIONS: List<String> = listOf(
            "get_crypto_watchlist",
            ExploreTopDialects.TOP_MARKET_MOVERS.actionName(),
            ExploreTopDialects.IPOS.actionName(),
            ExploreTopDialects.MOST_ACTIVE_OPTIONS.actionName(),
            ExploreTopDialects.TOP_TRADE_VOLUME.actionName()
        )
    }
}
