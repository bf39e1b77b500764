/*
 * Hosts the AdsWebApp subscription in a REST web-app fragment of type RestApi_SSO. It supplies a
 * web-driven processor keyed by the user entry, keeps the fragment instance across recreation, and
 * hides the web view's scroll bars.
 */
package atws.activity.melneno.restapiwebapp.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ads.AdsWebApp
import atws.activity.melneno.WebDrivenSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.activity.melneno.restapiwebapp.WebAppProcessor
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import melneno.WebAppType

class AdsFragment : RestWebAppFragment<AdsWebApp>() {

    override fun createWebDrivenWebAppProcessor(): WebAppProcessor {
        val userEntry = WebDrivenSubscription.getUserEntry()
        // The user entry pair becomes a one-entry map, with the key from first and the value from
        // second; the last argument is passed as null.
        return WebAppProcessor.newInstance(this, mapOf(userEntry.first to userEntry.second), null)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Set after the base onCreate, so this fragment instance survives activity recreation such
        // as configuration changes.
        retainInstance = true
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        // When webView() returns null, the scroll bar settings are skipped and the base view is
        // still returned.
        webView()?.let {
            it.isHorizontalScrollBarEnabled = false
            it.isVerticalScrollBarEnabled = false
        }
        return view
    }

    override fun webappType(): WebAppType = WebAppType.RestApi_SSO

    /**
     * Each call builds a new AdsWebApp from the key and the possibly null request data.
     */
    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, webAppData: WebRequestParams?) = AdsWebApp(key, webAppData)

    override fun getWebDrivenLayout(): Int = R.layout.web_driven_layout_section

    override fun loggerName(): String = "AdsFragment"

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun privacyModeSupport(): Boolean = true
}
