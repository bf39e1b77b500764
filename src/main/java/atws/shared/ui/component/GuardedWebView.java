/*
 * WebView that cancels in-page navigations through its own client, counts live instances and logs
 * cookies on load when a feature flag allows it. Exceptions from key and touch dispatch and from
 * destroy are logged rather than thrown. A static state shared by all instances records whether
 * the platform WebView can be used. setAcceptFileSchemeCookies computes it once, state(State) can
 * set it directly, and isAvailable, isAvailableOrOld and state() read it. Before the check runs
 * the state is null, and both availability readers return false.
 */
package atws.shared.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import atws.activity.base.HotKeyHandler;
import atws.shared.activity.login.LoginState;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.BaseUIUtil;

import control.Control;

import java.util.concurrent.atomic.AtomicInteger;


import utils.CommonUtils2;

public class GuardedWebView extends WebView {

    private static final String WEBVIEW_VERSION_PATTERN = "^(\\s*(\\d+\\s*\\.)?)*\\s*(\\d+)?\\s*(\\d+)?\\s*(\\d+)?\\s*";
    public static final String MINIMAL_WEBVIEW_VERSION = "68.0.0";
    /**
     * Instance count above which the number of instances is logged.
     */
    private static final int START_TO_LOG_AMMOUNT = 5;
    /**
     * Live instance count, raised in init for each construction and lowered only in finalize. It
     * therefore counts instances not yet garbage collected rather than ones not yet destroyed.
     */
    private static AtomicInteger s_counter = new AtomicInteger(0);
    /**
     * Shared availability state, null until setAcceptFileSchemeCookies or state(State) sets it.
     */
    private static State s_state = null;

    public GuardedWebView(Context context) {

        super(context);

        init();
    }

    public GuardedWebView(Context context, AttributeSet attrs) {

        super(context, attrs);

        init();
    }

    public GuardedWebView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Any download started in the given WebView is passed to BaseUIUtil.openUrl with its URL, and
     * the other download details are ignored.
     */
    public static void addFileOpeningCapability(final Context context, WebView webView) {

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                BaseUIUtil.openUrl(context, url);
            }
        });
    }

    private void init() {

        LoginState.ensureInitialized(getContext());

        // Every constructor goes through init, so each instance gets the blocking client and is
        // counted once. A caller can still replace the client afterwards.
        setWebViewClient(new atws.shared.ui.component.GuardedWebView.BlockingWebViewClient());

        updateCounterAndLog(true);
    }

    public static boolean isAvailable() {
        return s_state == State.AVAILABLE;
    }

    public static boolean isAvailableOrOld() {
        // True for AVAILABLE or OLD_VERSION, and false for UNAVAILABLE or while the state is still
        // null.
        return isAvailable() || s_state == State.OLD_VERSION;
    }

    /**
     * Check, that we can use web view for WebApps
     */
    public static void setAcceptFileSchemeCookies() {
        try {
            CookieManager.setAcceptFileSchemeCookies(true);

            // The check runs only while the state is null, so later calls only re-enable file
            // scheme cookies.
            if (s_state == null) {
                PackageInfo pi = WebView.getCurrentWebViewPackage();
                if (pi != null) {
                    final String versionName = CommonUtils2.nullToEmpty(pi.versionName);
                    TwsPersistentSettings.instance.setWebViewVersion(versionName);
                    // On SDK levels below P, a negative result from comparing the minimal version
                    // with the installed one marks OLD_VERSION. On P and later the version is not
                    // compared at all.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && CommonUtils2.compareVersions(MINIMAL_WEBVIEW_VERSION, versionName, WEBVIEW_VERSION_PATTERN) < 0) {
                        s_state = State.OLD_VERSION;
                        return;
                    }
                } else {
                    // A missing WebView package still ends as AVAILABLE, with a placeholder text
                    // stored as the version.
                    CommonUtils2.logWarning("Web view component was not found");
                    TwsPersistentSettings.instance.setWebViewVersion("Web view component not found");
                }
                s_state = State.AVAILABLE;
            }
        } catch (IllegalArgumentException e) {
            CommonUtils2.logWarning("WebView versions can't be compared. Minimal version is: " + MINIMAL_WEBVIEW_VERSION + ". Compare issue: " + e.getMessage());
            s_state = State.AVAILABLE;
        } catch (Throwable e) {
            s_state = State.UNAVAILABLE;
            CommonUtils2.logErrorMessage("WebView is not available, CookieManager couldn't be set to accept FileSchemeCookies. Web Apps will fail to load.");
        }
    }

    public static State state() {
        return s_state;
    }

    /**
     * increase or decrease the instance counter
     */
    private void updateCounterAndLog(boolean plus) {

        int count = plus ? s_counter.incrementAndGet() :
                s_counter.decrementAndGet();

        // Only increments log, and only above the threshold, so the sixth live instance logs a
        // count of 6.
        if (plus && count > START_TO_LOG_AMMOUNT) {
            CommonUtils2.logMessage("GuardedWebView has " + count + " instances");
        }
    }

    @Override
    public void destroy() {

        try {
            // The clients and the download listener are detached and the children removed before
            // the platform destroy runs. Any Exception along the way is logged.
            setWebChromeClient(null);
            setWebViewClient(null);

            setDownloadListener(null);

            removeAllViews();
            super.destroy();
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("Failed to destroy GuardedWebView: " + e, e);

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean result = false;
        try {
            // If dispatch itself throws, false is returned. If only the hot-key step throws, the
            // dispatch result is kept.
            result = super.dispatchKeyEvent(event);

            // On key release, and only while BaseUIUtil.initialized is false, the typed character
            // goes to HotKeyHandler for the hosting activity. A key with no character yields a 0
            // char.
            if (event.getAction() == KeyEvent.ACTION_UP && !BaseUIUtil.initialized) {
                Activity activity = BaseUIUtil.findActivity(getContext());

                if (activity != null) {
                    int i = event.getUnicodeChar();
                    HotKeyHandler.getInstance().handleKeyChar((char) i, activity);
                }
            }
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("Failed dispatchKeyEvent: " + e, e);
        }
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        boolean result = false;
        try {
            // An exception from touch dispatch is logged and reported as not handled.
            result = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("Failed dispatchTouchEvent: " + e, e);
        }

        return result;
    }

    @Override
    public void finalize() throws Throwable {

        updateCounterAndLog(false);

        super.finalize();
    }

    /*
     * Extra web view methods + logging
     */

    @Override
    public void loadUrl(String url) {

        logCookieIfNeeded(url, url);

        super.loadUrl(url);
    }

    /**
     * url is the address whose cookies are read, and realUrl is only written into the message, so
     * the logged text can differ from the looked-up address.
     */
    public void logCookieIfNeeded(String url, String realUrl) {

        // Cookies are looked up only when logging is enabled and the URL is not empty.
        if (Control.getInstance().getAllowedFeatures().isCookieLoggingEnabled() && CommonUtils2.isNotEmpty(url)) {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(url);

            String msg = "Cookies of URL(" + realUrl + "): " + (CommonUtils2.isEmptyText(cookie) ? "no cookies have been set." : cookie);

            CommonUtils2.logMessageWithFlag(msg, true);
        }
    }

    public void loadUrl(String url, String printableUrl) {

        logCookieIfNeeded(url, printableUrl);

        super.loadUrl(url);
    }

    /**
     * Sets the shared state directly, without the version check. A non-null value also stops
     * setAcceptFileSchemeCookies from checking again.
     */
    public static void state(State newState) {
        GuardedWebView.s_state = newState;
    }

    public enum State {AVAILABLE, UNAVAILABLE, OLD_VERSION}

    /**
     * Returning true from shouldOverrideUrlLoading makes the WebView abort the requested load, and
     * nothing else is done. Navigations that reach this callback, such as link clicks in a page,
     * therefore go nowhere.
     */
    public static class BlockingWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return true;
        }
    }
}
