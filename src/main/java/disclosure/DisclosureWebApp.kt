/*
 * Opens the disclosure web app by setting the relative URL "disclosure" on the init data before
 * the parent constructor receives it, and builds its URL with BaseUrlLogic.
 */
package disclosure

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import urllogic.BaseUrlLogic

class DisclosureWebApp(key: BaseSubscription.SubscriptionKey, initData: WebRequestParams) : RestWebAppSubscription(key, initData.setRelUrl("disclosure")) {
    override fun createUrlLogic(): RestWebAppUrlLogic = BaseUrlLogic(this, getUrlBuilder())

    companion object
}
