/*
 * Hosts a web app that is loaded through a REST SSO request. The fragment keeps its instance
 * across configuration changes and creates its subscription during creation. It also declares
 * privacy-mode support, account-change support, and closing on nav-menu clicks. getInstance passes
 * the caller's bundle straight through as the arguments.
 */
package atws.impact.cynefen

import android.os.Bundle
import atws.activity.base.PageMode
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import control.Control
import cynefen.CyneFenSubscription
import melneno.WebAppType

class CyneFenWebAppFragment : RestWebAppFragment<CyneFenSubscription>() {

    override fun privacyModeSupport(): Boolean = true

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // retainInstance keeps this fragment instance across configuration changes. It is set
        // before getOrCreateSubscription is called.
        retainInstance = true
        getOrCreateSubscription()
    }

    // The passed key is ignored; a fresh subscription key is always created.
    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, r: WebRequestParams?) =
        CyneFenSubscription(createSubscriptionKey(), r, Control.getInstance().account)

    override fun getWebDrivenLayout(): Int = R.layout.scrolling_web_driven_layout

    override fun loggerName(): String = "CyneFenWebAppFragment"

    /**
     * Back press on a loaded web app switches to PageMode.ALTERNATE.
     */
    override fun backPressActionForLoadedWebApp(): PageMode = PageMode.ALTERNATE

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun webappType(): WebAppType = WebAppType.RestApi_SSO

    override fun supportsAccountChange(): Boolean = true

    override fun closeOnNavMenuClick() = true

    companion object {
        @JvmStatic
        fun getInstance(bundle: Bundle?): CyneFenWebAppFragment = CyneFenWebAppFragment().apply { arguments = bundle }
    }
}
