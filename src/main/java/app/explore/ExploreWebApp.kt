/*
 * Connects an explore web page to native requests. handleCustomMessage matches the action sent by
 * the page against explore dialect action names. While a consumer is attached, it either sends a
 * payload through Control, paired with an ExploreJsonCommand that holds this subscription, the
 * message id and the dialect, or it starts a scanner screen. Unmatched actions go to the parent
 * handler. The subscription registers itself with SubscriptionManager when it is built, and
 * ExploreUrlLogic adds feature-dependent flags to the URL the parent composes.
 */
package app.explore

import app.message.FixMessage
import app.platform.SubscriptionManager
import urllogic.BaseUrlLogic
import atws.activity.base.BaseActivity
import atws.shared.ui.component.GuardedWebView
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.lens.LensWebAppSubscription
import atws.impact.explore.ExploreTopDialects
import atws.impact.search.scanner.ScannerFiltersSubscription
import atws.impact.search.scanner.ScannerInstrumentsActivity
import atws.impact.search.scanner.ScannerType
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.SelectContractIntents
import atws.shared.web.WebRequestParams
import control.Control
import org.json.JSONException
import org.json.JSONObject
import settings2.SdSettingsBasic
import ssoserver.RestWebAppSsoParamsMgr
import utils.BaseUrlBuilder
import melneno.TextPayload
import melneno.WebDrivenCommand

class ExploreWebApp(key: BaseSubscription.SubscriptionKey, webRequestParams: WebRequestParams?) : LensWebAppSubscription(key, webRequestParams) {

    override fun getCommandType() = WebDrivenCommand.Type.IMPACT_EXPLORE

    init {
        // Runs once per instance, after the parent constructor has finished.
        SubscriptionManager.setSubscription(this)
    }

    /**
     * Returns null for every action handled here, including actions dropped because no consumer is
     * attached; only the else branch returns a value, which comes from the parent. Each branch
     * checks the consumer first; when it is missing, the branch logs and sends nothing.
     */
    override fun handleCustomMessage(data: JSONObject, action: String?): String? {
        val view = currentConsumer()
        when (action) {
            ExploreTopDialects.TOP_ESG.actionName() -> {
                if (view != null) {
                    // Industry is read from the nested "data" object. If that object is absent the
                    // value is null, and optString gives an empty string for a missing key;
                    // ExploreSubTypeRequest omits the industry field in both cases.
                    val industryName = data.optJSONObject("data")?.optString("industry")
                    val msg = ExploreSubTypeRequest(industryName, ExploreTopDialects.TOP_ESG)
                    // The command gets the id of this exact message, so it is tied to this request
                    // and dialect.
                    Control.getInstance().sendMessage(msg, ExploreJsonCommand(this, msg.idValue,
                            ExploreTopDialects.TOP_ESG))
                } else {
                    logger.err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
                }
            }
            ExploreTopDialects.IPOS.actionName() -> {
                if (view != null) {
                    // IPOS sends a bare payload that carries only the dialect code.
                    val msg = TextPayload(ExploreTopDialects.IPOS.codeName())
                    Control.getInstance().sendMessage(msg, ExploreJsonCommand(this, msg.idValue,
                            ExploreTopDialects.IPOS))
                } else {
                    logger.err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
                }
            }
            ExploreTopDialects.MOST_ACTIVE_OPTIONS.actionName() -> {
                if (view != null) {
                    val msg = TextPayload(ExploreTopDialects.MOST_ACTIVE_OPTIONS.codeName())
                    Control.getInstance().sendMessage(msg, ExploreJsonCommand(this, msg.idValue,
                            ExploreTopDialects.MOST_ACTIVE_OPTIONS))
                } else {
                    logger.err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
                }
            }
            ExploreTopDialects.TOP_MARKET_MOVERS.actionName() -> {
                if (view != null) {
                    val industryName = data.optJSONObject("data")?.optString("industry")
                    val msg = ExploreSubTypeRequest(industryName, ExploreTopDialects.TOP_MARKET_MOVERS)
                    Control.getInstance().sendMessage(msg, ExploreJsonCommand(this, msg.idValue,
                            ExploreTopDialects.TOP_MARKET_MOVERS))
                } else {
                    logger.err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
                }
            }
            ExploreTopDialects.SCANNER_FILTERS_STOCKS.actionName() -> {
                if (view != null) {
                    // Unlike the other branches, the request here is an SdSettingsBasic built from
                    // the dialect code, not a TextPayload.
                    val msg: FixMessage = SdSettingsBasic(ExploreTopDialects.SCANNER_FILTERS_STOCKS.codeName())
                    Control.getInstance().sendMessage(msg, ExploreJsonCommand(this, msg.idValue,
                            ExploreTopDialects.SCANNER_FILTERS_STOCKS))
                } else {
                    logger.err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
                }
            }

            ExploreTopDialects.SCANNER_INSTRUMENTS_STOCKS.actionName() -> {
                if (view != null) {
                    // Sends no request; the filter object, which may be null, goes to an activity
                    // action that opens a scanner screen.
                    val filterData = data.optJSONObject("data")
                    ScannerInstrumentsAction(filterData).startAction()
                } else {
                    logger.err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
                }
            }
            else -> {

                // Any action not listed above is delegated, and the parent's result is returned
                // unchanged.
                return super.handleCustomMessage(data, action)
            }
        }
        return null
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return ExploreUrlLogic()
    }

    /**
     * The feature properties have getters and no stored value, so every read, including each
     * composeUrl call, queries the current state.
     */
    inner class ExploreUrlLogic : BaseUrlLogic(this@ExploreWebApp, webAppParams()) {

        val isAvailable: Boolean
            get() = GuardedWebView.isAvailable()

        val isOptSupported: Boolean
            get() = Control.getInstance().allowedFeatures.isTortaRexExplore

        val isAds: Boolean
            get() = Control.getInstance().allowedFeatures.isSolvaLixExplore

        /**
         * showPopular and showScanner are always appended. Example: with ads, opt support and the
         * not-global-trader feature all on, the URL gains showIaAd, showPopular, showScanner and
         * supportsOpt=true. If only the last of these is off, it gains showPopular, showScanner
         * and supportsOpt=blocked.
         */
        override fun composeUrl(ssoParams: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
            val baseUrl = super.composeUrl(ssoParams)
            if (isAds) {
                BaseUrlBuilder.appendBooleanParam(baseUrl, "showIaAd", true)
            }
            BaseUrlBuilder.appendBooleanParam(baseUrl, "showPopular", true)
            BaseUrlBuilder.appendBooleanParam(baseUrl, "showScanner", true)
            if (isOptSupported) {
                /*Add opt filters availability*/
                val supports = if (Control.getInstance().allowedFeatures.isImpactNotGlobalTraderAllowed) "true" else "blocked"
                BaseUrlBuilder.appendParam(baseUrl, "supportsOpt", supports)
            }

            return baseUrl
        }
    }

    /**
     * Runs against the current activity. With filter data it opens the stock scanner instrument
     * list; with null data it opens the generic scanner selection screen.
     */
    inner class ScannerInstrumentsAction(val m_data: JSONObject?) : ActivityState() {
        override fun runOnActivity(activity: BaseActivity<*>) {
            if (m_data != null) {
                // Starts empty so a parse failure still opens the instrument screen, only without
                // filters.
                var scannerFilters: ArrayList<ScannerFiltersSubscription.ScannerFilterOption> = ArrayList()
                try {
                    // The whole JSON object is parsed as a single filter option.
                    scannerFilters = arrayListOf(ScannerFiltersSubscription.ScannerFilterOption(m_data))
                } catch (e: JSONException) {
                    /*ignore filter parameters when a parse error happens*/
                }

                activity.startActivity(ScannerInstrumentsActivity.createIntent(activity,
                        ScannerType.STOCKS, scannerFilters, false, false))
            } else {
                activity.startActivity(SelectContractIntents.createScannerIntent(activity))
            }
        }
    }
}
