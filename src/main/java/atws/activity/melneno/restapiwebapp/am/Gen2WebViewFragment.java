package atws.activity.melneno.restapiwebapp.am;

import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.melneno.sso.LoginWebAppFragment;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.activity.melneno.restapiwebapp.WebAppProcessor;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.FullScreenHandler;
import atws.shared.web.InjectionChromeClient;
import atws.shared.web.WebRequestParams;

import java.util.ArrayDeque;
import java.util.Deque;

import melneno.WebAppType;

import ssoserver.SsoAction;

/**
 * Web app screen of the second generation web apps; windows the page opens (popups) are stacked
 * over the page's WebView until the page closes them.
 */
public class Gen2WebViewFragment extends RestWebAppFragment<LoginWebAppFragment> {

    private final Deque<WebView> m_stackedWebViews = new ArrayDeque<>();

    @Override
    public LoginWebAppFragment newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams webappInitData) {
        return new LoginWebAppFragment(key, webappInitData);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO_JSI;
    }

    @Override
    public WebAppProcessor createWebDrivenWebAppProcessor() {
        return new Gen2WebAppProcessor();
    }

    /**
     * Its pages show without a login too (the welcome screen's Why NW?), as its subscription
     * takes them ({@link LoginWebAppFragment#isLoggedIn}).
     */
    @Override
    public boolean allowedToShow() {
        return true;
    }

    public boolean stackedWebViewPresent() {
        return !m_stackedWebViews.isEmpty();
    }

    @Override
    public void onDestroyView() {
        while (!m_stackedWebViews.isEmpty()) {
            closeStackedWebView(m_stackedWebViews.peek());
        }
        super.onDestroyView();
    }

    /**
     * Email verification mode ends with this screen unless the completion SSO action is still
     * pending.
     */
    public boolean resetEmailVerificationMode() {
        WebRequestParams initData = webappInitData();
        return !SsoAction.isPendingCompleteAction(initData != null ? initData.getSsoAction() : null);
    }

    private void closeStackedWebView(WebView webView) {
        if (m_stackedWebViews.remove(webView)) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
        }
    }

    public class Gen2WebAppProcessor extends WebAppProcessor {
        public Gen2WebAppProcessor() {
            super(Gen2WebViewFragment.this);
        }

        @Override
        public WebChromeClient createChromeClient() {
            injector = new Gen2WebChromeClient(this);
            return injector;
        }
    }

    /**
     * Opens each window the page asks for in a new WebView stacked over the page.
     */
    public class Gen2WebChromeClient extends InjectionChromeClient {
        public Gen2WebChromeClient(FullScreenHandler handler) {
            super(handler);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView stacked = new WebView(view.getContext());
            stacked.getSettings().setJavaScriptEnabled(true);
            stacked.setWebViewClient(new WebViewClient());
            stacked.setWebChromeClient(this);
            ((ViewGroup) view.getParent()).addView(stacked, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            m_stackedWebViews.push(stacked);
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(stacked);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            closeStackedWebView(window);
        }
    }
}
