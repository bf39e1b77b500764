/*
 * Sets up a Discover-type web app subscription whose URL logic adds a container id, the feature
 * tag list and a font size to the query sent to the web app. The subscription builds a
 * DiscoverUrlLogic and passes itself as the web app container along with its container id. That
 * logic runs the base decoration first and then layers its own keys on top.
 */
package app.discover

import app.resources.AndroidResources
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic.WebAppContainer
import atws.activity.melneno.restapiwebapp.TypedRestWebAppUrlLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebRequestParams
import utils.FeaturesHelper
import melneno.RestWebAppType
import java.util.HashMap

/**
 * Discover Page that uses WebApp for content
 */
class DiscoverWebAppSubscription(
    key: SubscriptionKey,
    webRequestParams: WebRequestParams?,
    private val containerId: String
) : RestWebAppSubscription(key, webRequestParams) {

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return DiscoverUrlLogic(this, containerId)
    }

    class DiscoverUrlLogic(
        webappProvider: WebAppContainer,
        private val containerId: String
    ) : TypedRestWebAppUrlLogic(webappProvider, RestWebAppType.DISCOVER) {

        override fun decorateWebAppData(initData: WebRequestParams): WebRequestParams {
            val webParams: WebRequestParams = super.decorateWebAppData(initData)
            // When the decorated params carry no query map, a new one is made. Any existing keys
            // with these names are overwritten. The font size is the pixel value as a decimal
            // string, so 18 becomes "18".
            val uriQuery = (webParams.uriQuery ?: HashMap<String, String>(2)).apply {
                put("container_id", containerId)
                put("abfeatures", FeaturesHelper.getInstance().featureTagList)
                put("font_size", AndroidResources.getDimensionPixels(R.dimen.window_title_text_size).toString())
            }
            webParams.setUriQuery(uriQuery)
            return webParams
        }

        /**
         * Both overrides return true so the base logic adds upgrade state and custom params for
         * Discover.
         */
        override fun injectsUpgradeState(): Boolean {
            return true
        }

        override fun injectsCustomParams(): Boolean {
            return true
        }
    }

}
