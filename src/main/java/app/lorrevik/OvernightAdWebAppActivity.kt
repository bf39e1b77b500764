/*
 * Runs a web page as a subscription whose URL logic injects theme, platform and build. When the
 * page asks to exit, it closes the host activity.
 */
package app.lorrevik

import atws.activity.base.BaseActivity
import atws.activity.orders.BaseOrderEditActivity
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams

/**
 * Hosts Overnight Trading about ad page as [WebView]
 */
class OvernightAdWebAppActivity(key: BaseSubscription.SubscriptionKey, urlBuilder: WebRequestParams?) : RestWebAppSubscription(key, urlBuilder) {

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return WebAppUrlLogic()
    }

    /**
     * The exit argument is ignored; the close is posted to the UI thread because it works on the
     * activity.
     */
    override fun exitWebAppAsync(s: String?) {
        runOnUi { hideAdAndRefresh(this) }
    }

    inner class WebAppUrlLogic : RestWebAppUrlLogic(this@OvernightAdWebAppActivity.urlBuilder, this@OvernightAdWebAppActivity) {
        override fun injectsTheme(): Boolean = true
        override fun injectsPlatform(): Boolean = true
        override fun injectsBuild(): Boolean = true
    }

    companion object {
        /**
         * When the host is an order-edit activity, the overnight trading ad is also hidden and
         * suppressed before the activity finishes. A null activity skips both steps.
         */
        private fun hideAdAndRefresh(subscription: OvernightAdWebAppActivity) {
            (subscription.activity() as BaseActivity?)?.also {
                if (it is BaseOrderEditActivity<*, *>) {
                    it.hideAndSuppressOvernightTradingAd()
                }
                subscription.finishActivity(it)
            }
        }
    }
}
