/*
 * Hosts a web app of type RestApi_READYMSG, using a SignUpWebAppHandler as its subscription. The
 * handler is built from the subscription key and the request params passed to
 * newSubscriptionInstance.
 */
package atws.activity.promotion

import app.promotion.SignUpWebAppHandler
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import melneno.WebAppType

internal class PromotionWebAppFragment : RestWebAppFragment<SignUpWebAppHandler>() {
    override fun loggerName() = "PromotionWebAppFragment"
    override fun webappType() = WebAppType.RestApi_READYMSG

    override fun newSubscriptionInstance(subscriptionKey: BaseSubscription.SubscriptionKey, params: WebRequestParams?): SignUpWebAppHandler {
        return SignUpWebAppHandler(subscriptionKey, params)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
