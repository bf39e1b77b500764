/*
 * A web view fragment for login messages, in which a feature flag decides whether the user may
 * leave the page. The flag is read once in onCreateGuarded and consulted by the back-press and
 * toolbar overrides; when closing is not allowed, back press yields PageMode.STANDARD and the
 * toolbar shows no navigation icon. The processor installs a chrome client that never opens a new
 * WebView window. Instead, anchor links that ask for a new window are passed to the external link
 * opener.
 */
package atws.activity.completelogin

import android.os.Bundle
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView
import atws.activity.base.PageMode
import atws.activity.melneno.restapiwebapp.WebAppProcessor
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.TwsToolbar
import atws.shared.util.BaseUIUtil
import atws.shared.web.FullScreenHandler
import atws.shared.web.WebRequestParams
import utils.FeaturesHelper
import utils.Optional2
import app.melneno.sso.LoginWebAppFragment

class CompleteLoginCQEMessagesFragment : Gen2WebViewFragment() {
    /**
     * Stays null until onCreateGuarded runs. Every check compares it with false, so null behaves
     * the same as true and keeps the page from closing.
     */
    private var preventCloseOnBackPress: Boolean? = null

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        preventCloseOnBackPress = FeaturesHelper.getInstance().isPreventLoginMessagesClose()
    }

    override fun createWebDrivenWebAppProcessor(): WebAppProcessor = ChromeClientProcessor()

    inner class ChromeClientProcessor : Gen2WebViewFragment.Gen2WebAppProcessor() {
        override fun createChromeClient(): WebChromeClient {
            // The same client is stored as the processor's injector, so both roles use one
            // instance.
            return PopupWindowChromeClient(this).also {
                injector = it
            }
        }
    }

    inner class PopupWindowChromeClient(processor: FullScreenHandler) : Gen2WebChromeClient(processor) {
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            val hrv = view.hitTestResult
            // Only anchor hits that carry a url are opened externally, and other hit types are
            // ignored. Either way, the true result below is returned without using resultMsg, so
            // no child window is created.
            if (hrv.type == WebView.HitTestResult.SRC_ANCHOR_TYPE && hrv.extra != null) {
                BaseUIUtil.openExternalLink(view.context, hrv.extra)
            }
            return true
        }

        /**
         * Left empty, so the page's requests to close a window have no effect.
         */
        override fun onCloseWindow(webView: WebView) {
        }
    }

    override fun backPressAction(): Optional2<PageMode> {
        return if (preventCloseOnBackPress == false) {
            super.backPressAction()
        } else {
            // Wrapped in Optional2 so the result has the same type as the parent's back-press
            // answer.
            Optional2.of(BACKPRESS_ACTION_PREVENT_CLOSE)
        }
    }

    override fun backPressActionForLoadedWebApp(): PageMode {
        return if (preventCloseOnBackPress == false) {
            super.backPressActionForLoadedWebApp()
        } else {
            BACKPRESS_ACTION_PREVENT_CLOSE
        }
    }

    override fun navigationType(toolbar: TwsToolbar): TwsToolbar.NavDefaultDrawable {
        return if (preventCloseOnBackPress == false) {
            super.navigationType(toolbar)
        } else {
            TwsToolbar.NavDefaultDrawable.NONE
        }
    }

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebRequestParams?): LoginWebAppFragment {
        // Subscriptions are created as LoginWebAppFragment instances, built from the given key and
        // params.
        return LoginWebAppFragment(key, params)
    }

    override fun loggerName(): String = "CompleteLoginCQEMessagesFragment"

    companion object {
        private val BACKPRESS_ACTION_PREVENT_CLOSE = PageMode.STANDARD
    }
}
