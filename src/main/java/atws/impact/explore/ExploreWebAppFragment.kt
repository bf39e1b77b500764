/*
 * Runs the explore content as a REST SSO web app, with a back-press mode that depends on whether
 * the page is at its navigation root. The fragment is retained across configuration changes. It
 * links vertical scrolling of a nested-scrolling web view to the host launchpad's floating button.
 * When a REFRESH_WEBAPP result arrives after the page has loaded, it asks the web app to refresh.
 * The title is blanked when the URL's display rules match NO_TITLE.
 */
package atws.impact.explore

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import app.explore.ExploreWebApp
import atws.activity.base.BaseFragmentActivity
import atws.activity.base.PageMode
import atws.activity.base.TradeLaunchpadActivity
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.component.NestedScrollingWebView
import atws.shared.util.RequestCodes
import atws.shared.util.WebHtmlUtil
import atws.shared.web.FullscreenPolicy
import atws.shared.web.WebRequestParams
import app.resources.AndroidResources
import melneno.WebAppType

class ExploreWebAppFragment : RestWebAppFragment<ExploreWebApp>() {

    companion object Factory {
        fun create(args: Bundle?) = ExploreWebAppFragment().apply {
            arguments = args
        }
    }

    private val backPressAction =
        object : PageMode() {
            // Checked on each query, so the mode follows the current navigation: standard at the
            // root, alternate anywhere deeper.
            override fun isStandard(): Boolean = isNavigationRoot()

            override fun isAlternate(): Boolean = !isNavigationRoot()
        }

    override fun backPressActionForLoadedWebApp(): PageMode {
        return backPressAction
    }

    override fun getTitle(): String {
        return if (FullscreenPolicy.matches(FullscreenPolicy.NO_TITLE, WebHtmlUtil.getWebAppUrlData(arguments)?.displayRules)) {
            ""
        } else {
            AndroidResources.getString(R.string.IMPACT_EXPLORE_)
        }
    }

    override fun onActivityResultGuarded(requestCode: Int, resultCode: Int, data: Intent?) {
        // Skipped when the page hasn't loaded, so the refresh message only goes to a loaded page;
        // super runs in every case.
        if (requestCode == RequestCodes.REFRESH_WEBAPP && this@ExploreWebAppFragment.pageLoaded()) {
            this@ExploreWebAppFragment.sendToWebApp("{\"action\":\"refresh\"}")
        }
        super.onActivityResultGuarded(requestCode, resultCode, data)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        setRetainInstance(true)
    }

    override fun onWebViewInstanceUpdated(webView: WebView) {
        if (webView is NestedScrollingWebView) {
            // The safe cast makes scroll events do nothing when the host isn't a
            // TradeLaunchpadActivity; other web view types get no listener.
            webView.setOnVerticalScrollChangeListener {
                (activity as? TradeLaunchpadActivity<*>)?.shrinkExpandFab(webView)
            }
        }
    }

    override fun toolbarBehavior(): BaseFragmentActivity.ToolbarBehavior {
        return BaseFragmentActivity.ToolbarBehavior.ALPHA
    }

    override fun webappType() = WebAppType.RestApi_SSO
    /**
     * Builds the subscription with a key from createSubscriptionKey rather than the key passed in.
     */
    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        requestParams: WebRequestParams?,
    ) = ExploreWebApp(createSubscriptionKey(), requestParams)

    override fun getWebDrivenLayout() = R.layout.scrolling_web_driven_layout
    override fun loggerName() = "ExploreWebAppFragment"
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun privacyModeSupport(): Boolean {
        return true
    }

    override fun supportsAccountChange(): Boolean {
        return true
    }
}
