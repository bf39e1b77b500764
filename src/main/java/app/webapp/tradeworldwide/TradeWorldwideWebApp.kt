/*
 * Subscription for the Trade Worldwide REST web app. It supplies a URL logic typed to
 * RestWebAppType.TRADE_WORLDWIDE and lets that logic claim custom messages before the base class
 * sees them. How finishing works depends on whether the hosting TradeWorldwideFragment is the
 * navigation root.
 */
package app.webapp.tradeworldwide

import atws.activity.base.BaseActivity
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.TypedRestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.tradeworldwide.TradeWorldwideFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import org.json.JSONException
import org.json.JSONObject
import melneno.RestWebAppType

class TradeWorldwideWebApp(key: BaseSubscription.SubscriptionKey, requestParams: WebRequestParams?) :
    RestWebAppSubscription(key, requestParams) {

    /**
     * Does nothing when the fragment is not a TradeWorldwideFragment. A root fragment is asked to
     * finish the web app itself instead of finishing the activity.
     */
    override fun finishActivity(activity: BaseActivity<*>) {
        val activityDelegate = fragment
        if (activityDelegate is TradeWorldwideFragment) {
            if (!activityDelegate.isNavigationRoot) {
                super.finishActivity(activity)
            } else {
                activityDelegate.onFinishWebApp()
            }
        }
    }

    @Throws(JSONException::class)
    override fun handleCustomMessage(rawMessage: JSONObject, str: String?): String? {
        // Returns null when the URL logic already handled the message, so the base handler is
        // skipped.
        if (isHandledByUrlLogic(str)) {
            return null
        }
        return super.handleCustomMessage(rawMessage, str)
    }

    override fun createUrlLogic(): TradeWorldwideWebAppHandler {
        return TradeWorldwideWebAppHandler()
    }

    inner class TradeWorldwideWebAppHandler :
        TypedRestWebAppUrlLogic(this@TradeWorldwideWebApp, RestWebAppType.TRADE_WORLDWIDE)
}
