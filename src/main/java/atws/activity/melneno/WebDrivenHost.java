/*
 * Contract for an activity or fragment that hosts a web app. Implementers expose the WebView, the
 * loading views, the subscription and the processor, and carry messages in both directions. The
 * defaults decide SSO handling, show loading failures and results on the host's views, set WebView
 * appearance and scrolling, and decide download behaviour. The static helpers take the host as a
 * parameter, so they work on whichever implementer is passed in.
 */
package atws.activity.melneno;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import atws.activity.melneno.restapiwebapp.WebAppProcessor;
import atws.app.R;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.DownloadMediator;

import utils.StringUtils;

import ssoserver.RestWebAppSsoParamsMgr;

import melneno.WebAppType;
import melneno.WebAppUrl;

/**
 * Interface for all Activities/Fragments which can host web-app.
 */
public interface WebDrivenHost {

    boolean isWebViewZoomAllowed();

    WebView renewWebView();

    /**
     * View which used as a container for all WebApp elements.
     */
    View contentView();

    TextView loadingText();

    View loadingSign();

    ProgressBar loadingProgressBar();

    Activity activity();

    WebView webView();

    WebDrivenSubscription subscription();

    void sendHttpResponseToWebApp(String response);

    WebAppType webappType();

    Resources getResources();

    void loadWebViewData(WebAppUrl webAppUrl);

    void onWebappReady(String messageFromWebApp, Integer width);

    void sendToWebApp(String message);

    WebAppProcessor webAppProcessor();

    /**
     * Controls if web-app should send initial "handshake" message.
     */
    void sendHandshakeIfNeeded();

    default boolean handlesSSO() {
        // SSO is handled only when the app type needs a token and REUTERS2 SSO is allowed. The
        // REUTERS2 check applies to every app type, not only to REUTERS2 apps.
        return webappType().needSSOToken() && !isReutersSsoDisallowed();
    }

    /**
     * Hard-coded limitation on SSO REUTERS2 app type which disallow SSO.
     */
    static boolean isReutersSsoDisallowed() {
        return !RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2.isAllowed();
    }

    default void onAttemptToLoadEmptyURL() {
        // On an empty URL, the WebView is hidden and the loading sign is hidden. The failure text
        // is shown only if the host has a loading text view.
        BaseUIUtil.setVisible(webView(), false);
        TextView loadingText = loadingText();
        if (loadingText != null) {
            loadingText.setText(R.string.WEB_APP_LOADING_FAILED);
            BaseUIUtil.setVisible(loadingText, true);
        }
        BaseUIUtil.setVisible(loadingSign(), false);
    }

    default int webViewOverscrollMode() {
        return View.OVER_SCROLL_NEVER;
    }

    default boolean isWebViewVScrollVisible() {
        return true;
    }

    default boolean isWebViewHScrollVisible() {
        return true;
    }

    default int webViewBackgroundColor() {
        return Color.TRANSPARENT;
    }

    static void showLoadResult(int statusCode, String resultMessage, WebDrivenHost host) {
        // Nothing happens when the host has no WebView. The progress bar stays visible only for
        // status 200: for example, 200 keeps it shown while 404 hides it, and in both cases
        // resultMessage replaces the loading text.
        if (host.webView() != null) {
            WebDrivenSubscription.showWebView(false, host);
            TextView loadingText = host.loadingText();
            if (loadingText != null) {
                loadingText.setText(resultMessage);
            }
            BaseUIUtil.setVisible(host.loadingSign(), false);
            if (host.loadingProgressBar() != null) {
                BaseUIUtil.setVisible(host.loadingProgressBar(), statusCode == 200);
            }
        }
    }

    /**
     * MIME type expected for download requests. PDF by default.
     */
    default String expectedMimeTypeForDownload() {
        return "application/pdf";
    }

    default boolean supportsWebappHeightInstruction() {
        return false;
    }

    /**
     * Screen is closed on download only when there is no subscription URL or it matches the download URL.
     */
    default boolean closeScreenWhenDownloadStarted() {
        // webAppProcessor() must not return null, because it is dereferenced here. Example:
        // subscription URL "a" with download URL "a" closes the screen, while "a" with "b" keeps
        // it open. A missing subscription or subscription URL always closes it.
        DownloadMediator downloadMediator = webAppProcessor().getDownloadListener();
        String downloadUrl = (downloadMediator != null) ? downloadMediator.getDownloadUrl() : null;
        WebDrivenSubscription subscription = subscription();
        String rootUrl = (subscription != null) ? subscription.getUrl() : null;
        return rootUrl == null || StringUtils.equalStrings(rootUrl, downloadUrl);
    }

    /**
     * Whether the web-app may open a link in a new window.
     */
    default boolean allowToOpenNewWindow() {
        return false;
    }

    default boolean isWebViewMediaPlaybackRequiresUserGesture() {
        return false;
    }

    boolean pageLoaded();
}
