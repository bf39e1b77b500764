/*
 * News web subscription that opens on the "news" page by default and can restore its URL from
 * saved state.
 */
package app.news.web

import android.os.Bundle
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.WebHtmlUtil
import atws.shared.web.WebRequestParams

class NewsSubscription(key: BaseSubscription.SubscriptionKey, initData: WebRequestParams) : NewsWebSubscription(key, initData) {

    override fun createUrlLogic(): SearchableNewsUrlLogic =
        SearchableNewsUrlLogic(this, getUrlBuilder().apply {
            // default page is "news"
            setRelUrl(relUrl ?: "news")
        })

    fun restoreState(bundle: Bundle?): Boolean {
        // Returns false without touching the URL builder when the bundle holds no web app URL
        // data.
        val webAppUrlData = WebHtmlUtil.getWebAppUrlData(bundle) ?: return false
        getUrlBuilder().merge(webAppUrlData, true)
        return true
    }

    companion object
}
