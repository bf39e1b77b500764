/*
 * Preloads a web app in a WebView and reports the outcome once through PreloadCallback.
 * startPreload records the start time and arms a ten-second timer. After each finished page, a
 * script is injected that lets the page call sendJSON, and a telemetry message reporting the app
 * as mounted completes the preload successfully. A timeout or any resource error completes it with
 * an error message instead. The finished flag lets only the first outcome reach the callback.
 */
package app.platform;

import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebViewScripts;

import app.text.CommonUtils2;
import app.text.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * WebViewClient to preload the web app
 */
public class PreloadWebViewClient extends WebViewClient {

    // total timeout for preloading the web app
    private static final long PRELOAD_TIMEOUT = 10000;

    public final Logger logger = new utils.Logger("PreloadWebViewClient." );
    public final PreloadCallback callback;
    /**
     * Single-use timer: both the timeout task and finishPreload cancel it, and a cancelled Timer
     * cannot schedule again.
     */
    public final Timer timer = new Timer();
    public long startTime;
    public boolean mounted;
    /**
     * Set by the first finishPreload call, so later timeouts, errors or mounted messages never
     * call the callback again.
     */
    private final AtomicBoolean finished = new AtomicBoolean();

    public interface PreloadCallback {
        void onPreloadDone(String errorMessage);
    }

    public PreloadWebViewClient(PreloadCallback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void sendJSON(String rawData) {
        logger.log( "sendJSON rawData = " + rawData, true );
        handleWebAppMessage(rawData);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        logger.log( "shouldInterceptRequest " + request.getUrl().toString() );
        // Returning null lets the WebView load every request normally; this override only logs.
        return null;
    }

    /** Injects the script through which the web app passes messages to the native side */
    private void injectBridge(WebView mWebView) {
        // Defines a global sendToNativeApp that stringifies its argument and hands it to
        // $app.sendJSON, which leads to handleWebAppMessage.
        List<String> javascripts = Collections.singletonList("javascript:" + "function sendToNativeApp(data) " +
                "{var str = JSON.stringify(data); console.debug('sendToNativeApp data: '+ str); $app.sendJSON(str); }" );

        WebViewScripts.executeScripts(mWebView, javascripts, Optional.empty(), Optional.of(logger));
    }

    public final void finishPreload() {
        long duration = System.currentTimeMillis() - startTime;
        logger.log("preLoadFinished" + " duration: " + duration + " ms", true);
        finishPreload(null);
    }

    private void finishPreload(String errorMessage) {
        // Cancelling first stops a pending timeout from producing a second, error outcome after
        // success.
        timer.cancel();
        // The flag is set even when callback is null, so the preload still counts as finished.
        if (finished.compareAndSet(false, true) && callback != null) {
            callback.onPreloadDone(errorMessage);
        }
    }

    // Start preloading the web app
    public void startPreload() {
        logger.log("Preload started", true);
        startTime = System.currentTimeMillis();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (callback != null) {
                    String errorMsg = " predownload finished by timeout. Timeout: " + PRELOAD_TIMEOUT + " ms";
                    logger.err(errorMsg);
                    finishPreload(errorMsg);
                }
            }
        };
        // Timer.schedule throws IllegalStateException on a cancelled timer, so startPreload works
        // only once per instance and only before any finish.
        timer.schedule(timerTask, PRELOAD_TIMEOUT);
    }

    public void handleWebAppMessage(String rawData) {
        // Once mounted is set, later messages are ignored without parsing.
        if (!mounted) {
            try {
                JSONObject jsonObject = new JSONObject(rawData);
                // For example, {"action":"web_app_telemetry","data":{"a":"mounted"}} finishes the
                // preload. optString returns an empty string for missing keys, so only malformed
                // JSON reaches the catch.
                if (CommonUtils2.equalStrings("web_app_telemetry", jsonObject.optString("action"))) {
                    JSONObject metrics = jsonObject.optJSONObject("data");
                    if (metrics != null && CommonUtils2.equalStrings("mounted", metrics.optString("a"))) {
                        mounted = true;
                        finishPreload(); // app loaded
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                logger.err("processMessageFromWebApp error parse to JSON rawData = " + rawData);
            }
        }
    }

    @Override
    public void onPageFinished(WebView mWebView, String url) {
        logger.log( "onPageFinished URL: " + BaseUIUtil.buildTaggedMessage(url), true);
        super.onPageFinished(mWebView, url);

        // The bridge is injected again after every finished page, so each loaded page can call
        // sendToNativeApp.
        BaseTwsPlatform.post(() -> injectBridge(mWebView));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        logger.err("onReceivedError. Error occured on request URL: " + request.getUrl().toString());
        // Any failed request ends the preload with its error message.
        finishPreload("onReceivedError: " + error.getDescription());
    }
}
