/*
 * News web subscription whose URL logic uses the "languages" relative URL when none was already
 * set on the builder.
 */
package app.news.web

import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams

class LanguageSettingsSubscription(key: BaseSubscription.SubscriptionKey, initData: WebRequestParams) : NewsWebSubscription(key, initData) {
    override fun loggerName() = "NewsLanguageSettingsSubscription"
    override fun createUrlLogic(): SearchableNewsUrlLogic = SearchableNewsUrlLogic(this, getUrlBuilder().apply {
        setRelUrl(relUrl ?: "languages")
    })

    companion object
}
