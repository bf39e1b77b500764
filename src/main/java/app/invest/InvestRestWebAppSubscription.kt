/*
 * Runs a REST web app subscription whose URLs come from the SSO URL logic. It also pushes an
 * "invest" action to the web app when the selection changes without a direction.
 */
package app.invest

import atws.activity.melneno.restapiwebapp.RestWebAppSsoUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import org.json.JSONObject

class InvestRestWebAppSubscription(key: BaseSubscription.SubscriptionKey, requestParams: WebRequestParams?) : RestWebAppSubscription(key, requestParams) {

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return RestWebAppSsoUrlLogic(urlBuilder, this)
    }

    override fun onSelectionChanged(newSelection: String?, direction: Int?) {
        super.onSelectionChanged(newSelection, direction)

        // A change with a direction gets only the base handling.
        if (direction == null) {
            val json = JSONObject().apply {
                put("action", "invest")
                // The SSO action's params map becomes the data object. If there is no current
                // consumer, nothing is sent.
                put("data", JSONObject(urlBuilder?.ssoAction?.params?.toMap()))
            }
            currentConsumer()?.sendToWebApp(json.toString())
        }
    }
}
