/*
 * Connects an Android WebView to a web app and to the native host that owns it. configureWebView
 * sets up the WebView settings, the page and chrome clients, the download listener, and the $app
 * and $blobSupport JavaScript bridges. loadWebViewData then loads the URL on the UI thread once a
 * theme cookie is stored. AppWebViewClient callbacks record HTTP errors, send the handshake and
 * mark the web app ready once per load through the shared readyHandled flag, which reset calls
 * clear before each new load. Page messages reach the host's subscription through sendJSON and
 * nativeHttpRequest, and sendToWebApp and sendHttpResponseToWebApp run scripts back in the page;
 * steps read the mutable contextProvider into a local and stop when it is null.
 */
package atws.activity.melneno.restapiwebapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import atws.activity.base.BackPressHandler;
import atws.activity.melneno.IAccountChooserContextProvider;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.login.LoginState;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.DeviceInfo;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.ui.component.PrivacyModeAware;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.MobileTool;
import atws.shared.util.ThemeUtils;
import atws.shared.util.TwsLinkUtil;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.DownloadMediator;
import atws.shared.web.DynamicWebAppParams;
import atws.shared.web.FullScreenHandler;
import atws.shared.web.InjectionChromeClient;
import atws.shared.web.WebViewScripts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.alerts.SsoAuthenticator;
import utils.CommonUtils2;
import app.text.Logger;

import control.Control;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

import utils.Base64Codec;
import utils.BaseUrlBuilder;
import utils.StringUtils;

import melneno.WebAppType;
import melneno.WebAppUrl;
import melneno.WebConsoleClient;

/**
 * Base processor that wires a WebView to a web app and its native bridges.
 */
public class WebAppProcessor implements FullScreenHandler, DownloadMediator.DownloadHost {

  public static final List<String> allowedHosts = Collections.unmodifiableList(Arrays.asList("play.google.com"));
  /**
   * Read-only views of the constructor maps, or null. They are handed to the $app bridge in
   * buildJavascriptInterfaces, and paramsMap also feeds the injection scripts in onWebappReady.
   */
  public final Map<String, Object> paramsMap;
  public final Map<String, Object> optionsMap;
  public final Logger m_logger;
  public DownloadListener2 downloadListener;
  public InjectionChromeClient injector;
  /**
   * Set once per page load by onWebappReady and cleared by resetReadyState, so ready handling and
   * JS injections run a single time per load even if several finish callbacks arrive.
   */
  public AtomicBoolean readyHandled = new AtomicBoolean(false);
  /**
   * httpError holds the code captured when the app became ready and is passed to the host in
   * updateUiOnWebappReady. httpErrorCode is the live value: the error callbacks write it and it is
   * cleared before each load.
   */
  public Integer httpError;
  public Integer httpErrorCode = null;
  /**
   * Nulled by destroy; methods copy it into a local before testing, so one null check covers the
   * rest of the call.
   */
  public WebDrivenHost contextProvider;

  public WebAppProcessor(WebDrivenHost contextProvider) {
    this(contextProvider, null, null);
  }

  public WebAppProcessor(WebDrivenHost drivenHost, Map<String, Object> params, Map<String, Object> options) {
    this.contextProvider = drivenHost;
    // The hash code suffix tells apart the log lines of processors that are alive at the same
    // time.
    m_logger = new utils.Logger(getLogName() + "@" + hashCode());
    m_logger.log(".new instance");
    // unmodifiableMap wraps the caller's map without copying, so later changes the caller makes
    // are still seen here.
    paramsMap = (params!=null ? Collections.unmodifiableMap(params) : null);
    optionsMap = (options!=null ? Collections.unmodifiableMap(options) : null);
  }

  public static WebAppProcessor newInstance(WebDrivenHost contextProvider) {
    return newInstance(contextProvider, null, null);
  }

  public static WebAppProcessor newInstance(WebDrivenHost contextProvider, Map<String, Object> params, Map<String, Object> options) {
    return new WebAppProcessor(contextProvider, params, options);
  }

  public String getLogName() {
    return "Gen2BaseWebAppProcessor";
  }

  /**
   * The plain web app shows nothing full screen; a video processor overrides this.
   */
  @Override
  public View getFullScreenView() {
    return null;
  }

  /**
   * Exposed to page JavaScript as $app. The page pulls its configuration with requestedParam and
   * requestedOption and pushes messages with sendJSON and nativeHttpRequest; only methods marked
   * JavascriptInterface are reachable from the page.
   */
  public class WebAppBridge {

    public Map<String, Object> paramMap;
    public Map<String, Object> optionMap;

    /**
     * Builds a tag from the login locale and forces the language to he when the login state
     * reports Hebrew. For example, language en with country US gives en_US, and an empty country
     * gives just the language, such as he.
     */
    public String getLocaleString() {
      Locale locale = LoginState.getLocale();
      String language = locale.getLanguage();
      String country = locale.getCountry();
      if (LoginState.isHebrew()) {
        language = "he";
      }
      if (CommonUtils2.isNotEmpty(country)) {
        return language + "_" + country;
      }
      return language;
    }

    public void setParamMap(Map<String, Object> paramMap) {
      this.paramMap = paramMap;
    }

    public void setOptionMap(Map<String, Object> optionMap) {
      this.optionMap = optionMap;
    }

    @JavascriptInterface
    public final String requestedParam() {
      // Built fresh on each call from buildParamsMap; the logged copy passes through sanitizeLog
      // and is written only when full logging is on.
      String data = WebViewScripts.toJson(buildParamsMap(), getLogger()).toString();
      if (getLogger().logAll()) {
        getLogger().log(".Gen2BaseWebappBridge.requestedParam data = " + sanitizeLog(data));
      }
      return data;
    }

    @JavascriptInterface
    public final String requestedOption() {
      Map<String, Object> options = buildOptionsMap();
      String data = WebViewScripts.toJson(options, getLogger()).toString();
      if (getLogger().logAll()) {
        // the SSO header carries credentials and must not reach the log
        Map<String, Object> loggedOptions = new HashMap<>(options);
        loggedOptions.remove("header");
        String loggedData = WebViewScripts.toJson(loggedOptions, getLogger()).toString();
        getLogger().log(".Gen2BaseWebappBridge.requestedOption data = " + sanitizeLog(loggedData));
      }
      return data;
    }

    /**
     * Starts from the logging options and lays optionMap over them, so an optionMap entry named
     * extLogs replaces the computed one; requestedParam returns this map.
     */
    public final Map<String, Object> buildParamsMap() {
      Map<String, Object> options = buildLogOptions();
      if (!CommonUtils2.isEmptyMap(optionMap)) {
        options.putAll(optionMap);
      }
      return options;
    }

    /**
     * Starts from buildBaseOptions and lays paramMap over it, so a supplied value wins over a
     * computed one with the same key, such as language; requestedOption returns this map.
     */
    public final Map<String, Object> buildOptionsMap() {
      Map<String, Object> optionsMap = buildBaseOptions();
      if (!CommonUtils2.isEmptyMap(paramMap)) {
        optionsMap.putAll(paramMap);
      }
      return optionsMap;
    }

    /**
     * Holds only extLogs=true on a device flagged as a simulator and is empty otherwise; a new map
     * is returned each time, so callers may add to it.
     */
    public Map<String, Object> buildLogOptions() {
      final Map<String, Object> options = new HashMap<>();
      if (DeviceInfo.isSimulatorFlagged()) {
        options.put("extLogs", true);
      }
      return options;
    }

    /**
     * Collects fixed flags, the font size and the locale. With a host it adds the activity's
     * dynamic parameters, the privacy flag, and, for hosts that handle SSO, the user id and a
     * header map; without a host the dynamic parameters come from the application context.
     */
    public Map<String, Object> buildBaseOptions() {
      Map<String, Object> options = new HashMap<>();

      options.put("englishNumbers", true);
      options.put("platform", "android");
      options.put("fontSize", BaseUIUtil.getWebFontSize());
      options.put("language", getLocaleString());

      WebDrivenHost drivenContextProvider = contextProvider;
      if (drivenContextProvider != null) {
        WebDrivenSubscription subscription = drivenContextProvider.subscription();
        Activity activity = drivenContextProvider.activity();

        options.putAll(DynamicWebAppParams.asNameValueMap(contextProvider.activity()));

        // True only when the subscription exists and supports privacy mode, and the activity
        // implements PrivacyModeAware and reports the mode on; any missing part gives false.
        final boolean privacy = subscription != null && subscription.hasPrivacyModeSupport() && activity instanceof PrivacyModeAware && ((PrivacyModeAware) activity).privacyMode();
        options.put("privacyMode", privacy);

        if (drivenContextProvider.handlesSSO()) {
          RestWebAppSsoParamsMgr.SSOTypeForWebApps strategy = RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
          RestWebAppSsoParamsMgr.SsoParams params = RestWebAppSsoParamsMgr.getSsoParams(strategy);
          // When the SSO parameters are invalid, neither userid nor header is added, and the page
          // gets the remaining options without credentials.
          if (!params.isValid()) {
            getLogger().err(".SSOGen2WebappBridge.mandatoryOptionsMap can't add option userid due ssoResponseParamsHolder is invalid");
          } else {
            options.put("userid", params.getUserId());
            Map<String, String> additional = new HashMap<>();
            additional.put("X-XYZAB", params.getToken());
            additional.put("X-USERID", params.getUserId());
            // X-USERNAME is sent only when an account key is known; X-SERVICE carries the action
            // of the fixed REUTERS2 strategy.
            if (CommonUtils2.isNotEmpty(BaseUrlBuilder.currentAccountKey())) {
              additional.put("X-USERNAME", BaseUrlBuilder.currentAccountKey());
            }
            additional.put("X-SERVICE", strategy.ssoAction().getAction());
            options.put("header", additional);
          }
        }
      } else {
        options.putAll(DynamicWebAppParams.asNameValueMap(TwsApp.getInstance().getApplicationContext()));
      }
      return options;
    }

    /**
     * The method is executed outside of the UI thread.
     */
    @JavascriptInterface
    public void nativeHttpRequest(String msgData) {
      // Null messages and a detached host are dropped without a log entry; only a missing
      // subscription is logged.
      if (msgData != null) {
        WebDrivenHost context = contextProvider;
        if (context != null) {
          WebDrivenSubscription subscription = context.subscription();
          if (subscription != null) {
            subscription.performHttpRequest(msgData);
          } else {
            getLogger().err(".Gen2BaseWebappBridge.nativeHttpRequest failed due null subscription");
          }
        }
      }
    }

    /**
     * Called back with data received from the Web-App; asks the native application
     * to process it.
     */
    @JavascriptInterface
    public void sendJSON(String rawData) {
      if (Control.isExtLogEnabled()) {
        getLogger().log(".Gen2BaseWebappBridge.sendJSON rawData: " + (CommonUtils2.isNotEmpty(rawData) ? sanitizeLog(rawData) : "empty string"), WebDrivenFragment.DEBUG_WEB_APPS);
      }
      // The message goes to the native app unless handleSpecificMessage reports it processed; a
      // null or empty rawData skips parsing and is still forwarded.
      boolean processed = false;
      if (CommonUtils2.isNotEmpty(rawData)) {
        processed = handleSpecificMessage(rawData);
      }
      if (!processed) {
        sendToNativeApp(rawData);
      }
    }
  }

  /**
   * Exposed to page JavaScript as $blobSupport, so the page can hand over blob content as a data
   * URL and have it written to the public Downloads folder.
   */
  public class BlobSupportBridge {

    @JavascriptInterface
    public void saveBlobData(String dataURL, String fileName) {
      WebDrivenHost context = contextProvider;
      if (context != null) {
        // For a data URL such as data:application/pdf;base64,... the text between the first colon
        // and the first semicolon gives application/pdf. If that is empty, the type is guessed
        // from the file name and then taken from the host's expected download type.
        String mimeType = dataURL.substring(dataURL.indexOf(":") + 1, dataURL.indexOf(";"));
        if (CommonUtils2.isEmptyText(mimeType)) {
          mimeType = BaseUIUtil.getMimeType(fileName);
        }
        if (CommonUtils2.isEmptyText(mimeType)) {
          mimeType = context.expectedMimeTypeForDownload();
        }
        // Everything after the first comma is treated as the Base64 payload.
        byte[] bytes = Base64Codec.decode(dataURL.substring(dataURL.indexOf(",") + 1).getBytes());
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file2 = new File(downloadsDir + "/" + fileName);
        // The canonical path check rejects names that resolve outside Downloads, such as one
        // starting with ../, before anything is written.
        if (!isInsideFolder(downloadsDir, file2)) {
          getLogger().err("BlobSupportWebappBridge.saveBlobData can't save file " + file2);
          return;
        }
        // Opened without append, so an existing file of the same name is overwritten; any failure
        // while writing or opening is logged and the file is not shown.
        try (FileOutputStream os = new FileOutputStream(file2, false)) {
          os.write(bytes);
          os.flush();

          Activity activity = context.activity();
          // The file is exposed through the atws.fileprovider authority with read permission
          // granted, so the viewer app can open it.
          Uri uriForFile = FileProvider.getUriForFile(activity, "atws.fileprovider", file2);
          BaseUIUtil.openFile(activity, uriForFile, Intent.FLAG_GRANT_READ_URI_PERMISSION, mimeType);
        } catch (Exception e) {
          getLogger().err("BlobSupportWebappBridge.saveBlobData can't save file " + file2);
        }
      }
    }
  }

  /**
   * WebViewClient subclass that tracks page loading and handles URL overrides.
   */
  public class AppWebViewClient extends WebViewClient {

    /**
     * Gives TwsLinkUtil.openUri a tool context with no title and no display rules.
     */
    public final MobileTool.ToolContext mobileToolCallbacks = new MobileTool.ToolContext() {

      @Override
      public String getTitle() {
        return null;
      }

      @Override
      public List<String> getDisplayRules() {
        return null;
      }
    };

    /**
     * Detects if WebView has finished initial load and then injects ready
     * callback.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
      String displayUrl = toDisplayUrl(url);
      getLogger().log(".onPageFinished URL: " + displayUrl + (httpErrorCode != null ? " with HTTP error: " + httpErrorCode : ""));

      super.onPageFinished(view, url);
      // Nothing runs once the host is gone or its subscription is not subscribed. On a clean load,
      // the handshake is sent if the web app talks to the server and none has been sent yet, and
      // the decoded URL is stored on the subscription. On an error page in dark mode, the text
      // turns white after 100 ms. In all these cases onWebappReady runs, and its flag keeps it to
      // once per load.
      if (isProcessingAllowed()) {
        if (httpErrorCode == null) {
          WebDrivenHost context = contextProvider;
          if (context != null) {
            WebDrivenSubscription subscription = context.subscription();
            if (subscription != null) {
              if (contextProvider.webappType().iServerInteraction() && !subscription.isHandshakeSent()) {
                contextProvider.sendHandshakeIfNeeded();
              }
              subscription.setUrl(CommonUtils2.decodeUrl(url, getLogger()));
            }
          }
        } else {
          if (view != null && ThemeUtils.isDarkMode(view.getContext())) {
            BaseTwsPlatform.postDelayed(() -> applyBodyStyle(view), 100);
          }
        }
        onWebappReady(httpErrorCode);
      }
    }

    /**
     * Makes the page text white, used for error pages in dark mode.
     */
    private void applyBodyStyle(WebView webView) {
      WebViewScripts.executeScripts(webView, Collections.singletonList("document.body.style.color = \"white\""), Optional.empty(), Optional.of(getLogger()));
    }

    /**
     * True only when a host with a subscription exists and that subscription is subscribed; each
     * missing part logs a warning.
     */
    public final boolean isProcessingAllowed() {
      WebDrivenHost context = contextProvider;
      if (context == null) {
        getLogger().warning(".processingAllowed Context provider missed");
        return false;
      }
      BaseSubscription subscription = context.subscription();
      if (subscription == null) {
        getLogger().warning(".processingAllowed Context subscription missed");
        return false;
      }
      return subscription.isSubscribed();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      String displayUrl = toDisplayUrl(url);
      getLogger().log(".onPageStarted URL: " + displayUrl + (httpErrorCode != null ? " with HTTP error: " + httpErrorCode : ""));
      // Clears the ready state, so the following onPageFinished can report readiness again.
      if (isProcessingAllowed()) {
        onPageLoadStarted();
      }
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView myWebView, WebResourceRequest request, WebResourceError error) {
      super.onReceivedError(myWebView, request, error);
      // errors are only recorded while no page has been loaded yet
      if (myWebView.getOriginalUrl() == null) {
        httpErrorCode = error.getErrorCode();
      }
    }

    @Override
    public void onReceivedHttpError(WebView myWebView, WebResourceRequest request, WebResourceResponse errorResponse) {
      super.onReceivedHttpError(myWebView, request, errorResponse);
      // Same rule as onReceivedError: a status such as 404 is stored only while the WebView has no
      // original URL.
      if (myWebView.getOriginalUrl() == null) {
        httpErrorCode = errorResponse.getStatusCode();
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // A null result falls back to the default decision of WebViewClient.
      Boolean b = handleUrlOverride(request.getUrl());
      return b == null ? super.shouldOverrideUrlLoading(view, request) : b;
    }

    /**
     * Exact comparison with the URI host, with no subdomain matching; a URI without a host never
     * matches.
     */
    public static boolean hostMatches(Uri uri, String allowedHost) {
      return allowedHost.equals(uri.getHost());
    }

    /**
     * Overridable list consulted for http and https links in handleUrlOverride.
     */
    public List<String> allowedHostList() {
      return allowedHosts;
    }

    public MobileTool.ToolContext getMobileToolCallbacks() {
      return mobileToolCallbacks;
    }

    /**
     * @param uri to handle.
     * @return true if the link has been handled, false to let the WebView load it, null to use the default handling
     */
    public final Boolean handleUrlOverride(Uri uri) {
      // With no host, false lets the WebView load the link itself.
      WebDrivenHost context = contextProvider;
      if (context == null) {
        return Boolean.FALSE;
      }
      Activity activity = context.activity();
      if (activity != null) {
        String url = uri.toString();
        // SSO links are always taken by the app. They open through SsoAuthenticator when a user
        // name is set and the session is logged in; otherwise the login page opens in a browser.
        if (SsoAction.isSsoUrl(url)) {
          if (CommonUtils2.isNotEmpty(BaseClient.getInstance().getUsername()) && Control.getInstance().isLoggedIn()) {
            SsoAuthenticator.openSsoLink(activity, url);
          } else {
            BaseUIUtil.openUrl("https://sso.example/sso/Login?" + url.substring(6));
          }
          return Boolean.TRUE;
        }

        // Only a non-null result from TwsLinkUtil.openUri leads to the checks below; a null result
        // ends at the final true, so the WebView does not load that link.
        if (TwsLinkUtil.openUri(activity, uri, getMobileToolCallbacks()) != null) {
          String protocol = uri.getScheme();
          if (TwsLinkUtil.isBlobUrl(protocol)) {
            return Boolean.FALSE;
          }

          // An http or https link to an allowed host, such as a play.google.com link, is opened
          // outside, and on success the web app screen closes. If opening returns false, the
          // WebView loads the link instead; only an exception falls through to the checks below.
          if (TwsLinkUtil.isHttpUrl(protocol) || TwsLinkUtil.isHttpsUrl(protocol)) {
            if (!allowedHostList().stream().anyMatch(allowedHost -> hostMatches(uri, allowedHost))) {
              return Boolean.FALSE;
            }
            try {
              boolean success = BaseUIUtil.openUri(activity, uri);
              if (success) {
                if (activity instanceof BackPressHandler) {
                  ((BackPressHandler)activity).finishWebAppActivity();
                }  else {
                  activity.finish();
                }
              }
              return success;
            } catch (Throwable e) {
              getLogger().err(String.format("failed to open \"%s\" externally", uri), e);
            }
          }

          SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
          // URIs that the storage marks as web app URIs stay in the WebView instead of being
          // opened outside.
          if (storage.isWebAppUri(uri)) {
            getLogger().err(String.format("Gen2BaseWebAppProcessor '%s' can't be opened externally", uri));
            return Boolean.FALSE;
          }
          if (getLogger().extLogEnabled()) {
            String displayUrl = contextProvider.webAppProcessor().toDisplayUrl(url);
            getLogger().log(".WebViewClient.overrideUrlLoading: request " + displayUrl + " overridden");
          }
          // Any other link is handed to the system; an exception gives null, so the default of
          // WebViewClient decides.
          try {
            return BaseUIUtil.openUri(activity, uri);
          } catch (Throwable e) {
            getLogger().err(String.format("failed to open \"%s\" externally", uri), e);
            return null;
          }
        }
        return Boolean.TRUE;
      } else {
        getLogger().err(".WebViewClient.shouldOverrideUrlLoading: can't get activity to start dialer");
        // we do not process this URL if we can't resolve activity we also can't open it.
        // so we shall return handler
        return null;
      }
    }
  }

  /**
   * Loads the given web app URL on the UI thread.
   */
  public void loadWebViewData(WebAppUrl webAppUrl) {
    // WebView calls must run on the UI thread, so the load is posted there through the activity;
    // with no activity, nothing is loaded.
    WebDrivenHost context = contextProvider;
    if (context != null) {
      Activity activity = context.activity();
      if (activity != null) {
        activity.runOnUiThread(() -> loadWebViewDataOnUiThread(webAppUrl));
      } else {
        getLogger().err(".loadWebViewData Webapp is not loaded. Activity is null");
      }
    }
  }

  private void loadWebViewDataOnUiThread(WebAppUrl webAppUrl) {
    // The host is checked again because destroy may have cleared it between posting and running.
    if (contextProvider != null) {
      WebView myWebView;
      // A reload request asks the host for a new WebView; otherwise the current one is reused.
      if (webAppUrl.isReloadRequired()) {
        myWebView = contextProvider.renewWebView();
      } else {
        myWebView = contextProvider.webView();
      }
      if (myWebView != null) {
        if (CommonUtils2.isNotEmpty(webAppUrl.getUrl())) {
          loadUrl(myWebView, webAppUrl);
        } else {
          contextProvider.onAttemptToLoadEmptyURL();
          getLogger().log(".loadWebViewData Web app not loaded, url is null", WebDrivenFragment.DEBUG_WEB_APPS);
        }
      }
    } else {
      getLogger().err(".loadWebViewData Webapp is not loaded. context is null");
    }
  }

  /**
   * Loads the URL into the WebView unless the same URL is already shown; the theme cookie is set first.
   */
  public void loadUrl(WebView myWebView, WebAppUrl webAppUrl) {
    if (contextProvider == null) {
      return;
    }
    String currentUrl = myWebView.getUrl();
    String loadedUrl = CommonUtils2.isNotEmpty(currentUrl) ? CommonUtils2.decodeUrl(currentUrl, getLogger()) : currentUrl;
    String url = webAppUrl.getUrl();
    // Java groups this as (server interaction and not signed on) or reload required or URL
    // changed. The page loads when sign-on is pending, when a reload is requested, or when the
    // decoded current URL differs from the target; the same URL with a signed-on session skips
    // loading.
    if (contextProvider.webappType().iServerInteraction() && !contextProvider.subscription().isSignedOn() || webAppUrl.isReloadRequired() || !CommonUtils2.equalStrings(loadedUrl, url)) {
      // The URL is loaded from the setCookie callback, so the IB_THEME cookie is in place before
      // the request; the callback's result is not checked.
      CookieManager.getInstance().setCookie(url, "IB_THEME=" + ThemeUtils.getThemeName(myWebView.getContext()), cookieSet -> loadUrlAfterCookie(url, myWebView, cookieSet));
    }
  }

  private void loadUrlAfterCookie(String url, WebView myWebView, Boolean cookieSet) {
    String displayUrl = toDisplayUrl(url);
    // Clearing the code here keeps an error from the previous load from marking this one as
    // failed.
    httpErrorCode = null;
    if (myWebView instanceof GuardedWebView) {
      ((GuardedWebView) myWebView).loadUrl(url, displayUrl);
    } else {
      myWebView.loadUrl(url);
    }
    getLogger().log(".loadWebViewData Web app loaded. URL = " + displayUrl, WebDrivenFragment.DEBUG_WEB_APPS);
  }

  /**
   * Notifies native bridge about resetting of the URL loading.
   */
  public void onPageLoadStarted() {
    resetReadyState();
  }

  /**
   * @return true if the web app is ready to be interacted with.
   */
  public boolean isReady() {
    return readyHandled.get();
  }

  /**
   * If WebView has loaded data to update the UI.
   */
  public void onWebappReady(Integer httpError0) {
    // getAndSet lets only the first call per load do the work; later calls return at once until
    // resetReadyState clears the flag.
    if (!readyHandled.getAndSet(true)) {
      this.httpError = httpError0;
      boolean showOnReadyData = false;
      WebDrivenHost context = contextProvider;
      if (context != null) {
        WebView myWebView = context.webView();
        WebAppType webAppType = context.webappType();
        showOnReadyData = webAppType.showOnReadyMessage();
        // Injection scripts run only when the load is clean, a WebView exists and the web app type
        // needs them; the scripts are built with paramsMap.
        if (httpError0 == null && myWebView != null && webAppType.needJSInjections()) {
          WebViewScripts.executeScripts(myWebView, WebViewScripts.buildInjectionScripts(this, paramsMap, getLogger()), Optional.empty(), Optional.of(getLogger()));
        }
      }
      // For types that show an on-ready message, the UI update waits for the page's ready message,
      // which handleSpecificMessage handles; other types update the UI here with no height.
      if (!showOnReadyData) {
        updateUiOnWebappReady(null);
      }
    }
  }

  /**
   * Loads the current page of the attached WebView again; the web app counts as not ready until
   * the new load reports ready.
   */
  public void reload() {
    WebDrivenHost context = contextProvider;
    WebView myWebView = context != null ? context.webView() : null;
    if (myWebView != null) {
      // The reset comes before the reload, so readiness from the old page is not carried over.
      resetReadyState();
      myWebView.reload();
    }
  }

  /**
   * Indicates that WebView is not yet ready for interaction with native app.
   */
  public void resetReadyState() {
    readyHandled.set(false);
    // injector exists only when createChromeClient chose an InjectionChromeClient.
    if (injector != null) {
      injector.resetInjectionState();
    }
  }

  /**
   * Restarts the download listener state while a context provider is attached.
   */
  public void clearDownloadState() {
    // downloadListener is assigned in configureWebView, so that call has to come first.
    WebDrivenHost context = contextProvider;
    if (context != null) {
      downloadListener.restartDownload();
    }
  }

  public String buildReceiveScript(String msgData) {
    // The data is placed verbatim as the call argument, so it must be a JavaScript expression such
    // as a JSON object; for {"a":1} the script is javascript:$app.receive({"a":1}).
    return "javascript:$app.receive(" + msgData + ")";
  }

  public void sendHttpResponseToWebApp(String httpResponse) {
    if (httpResponse != null) {
      WebDrivenHost context = contextProvider;
      if (context != null) {
        // As in buildReceiveScript, the response is spliced in as is and must already be valid
        // JavaScript.
        String msg = "javascript:nativeHttpResponse(" + httpResponse + ")";
        Activity activity = context.activity();
        WebView myWebView = context.webView();
        if (activity != null && myWebView != null) {
          activity.runOnUiThread(() -> {
            runJavascript(myWebView, msg);
          });
        }
      }
    }
  }

  private void runJavascript(WebView myWebView, String msg) {
    WebViewScripts.executeScripts(myWebView, Collections.singletonList(msg), Optional.empty(), Optional.of(getLogger()));
  }

  /**
   * Called for each page message that handleSpecificMessage did not mark processed; with no host,
   * the data is dropped without a log entry.
   */
  public void sendToNativeApp(String data) {
    WebDrivenHost context = contextProvider;
    if (context == null) {
      return;
    }
    WebDrivenSubscription subscription = context.subscription();
    if (subscription != null) {
      subscription.send(data);
    } else {
      getLogger().err(".sendToNativeApp failed due null subscription");
    }
  }

  public void sendToWebApp(final String processedData) {
    WebDrivenHost context = contextProvider;
    if (context == null) {
      return;
    }
    // Null data is ignored; the logged copy is sanitized and written only when extended logging is
    // on.
    if (processedData != null) {
      if (Control.isExtLogEnabled()) {
        getLogger().log(".sendToWebApp processedData: " + sanitizeLogData(processedData), true);
      }
      Activity activity = context.activity();
      WebView myWebView = context.webView();
      if (activity != null && myWebView != null) {
        // Posted to the UI thread because running the script touches the WebView.
        activity.runOnUiThread(() -> injectReceiveCall(myWebView, processedData));
      }
    }
  }

  private void injectReceiveCall(WebView myWebView, String processedData) {
    WebViewScripts.executeScripts(myWebView, Collections.singletonList(buildReceiveScript(processedData)), Optional.empty(), Optional.of(getLogger()));
  }

  /**
   * Registers the JavaScript bridges on the given WebView.
   */
  @SuppressLint("JavascriptInterface")
  public void addJavascriptInterfaces(WebView myWebView) {
    // Each map entry becomes a global object in the page, named by the entry's key: $app and
    // $blobSupport by default.
    Map<String, Object> interfaces = buildJavascriptInterfaces();
    Set<String> keySet = interfaces.keySet();
    for (String interfaceName : keySet) {
      Object interfaceObj = interfaces.get(interfaceName);
      myWebView.addJavascriptInterface(interfaceObj, interfaceName);
    }
  }

  /**
   * Setups web view client for redirecting web site URLs.
   */
  public void configureWebView(WebView myWebView) {
    WebDrivenHost context = contextProvider;
    if (context == null) {
      return;
    }
    // The container is hidden before loading for web app types that ask for it.
    BaseUIUtil.setVisible(context.contentView(), !contextProvider.webappType().hideContainerBeforeWebappLoaded());
    configureWebSettings(myWebView);
    // createChromeClient below also sets injector, which resetReadyState and destroy use later.
    myWebView.setWebViewClient(createWebViewClient());
    myWebView.setWebChromeClient(createChromeClient());
    myWebView.setVerticalScrollBarEnabled(contextProvider.isWebViewVScrollVisible());
    myWebView.setHorizontalScrollBarEnabled(contextProvider.isWebViewHScrollVisible());
    addJavascriptInterfaces(myWebView);
    // Kept in downloadListener, which clearDownloadState and getDownloadListener read.
    myWebView.setDownloadListener(downloadListener = createDownloadListener());
    configureAppearance(myWebView);
  }

  /**
   * Setups appearance for provided web view
   * Override in subclass to customize background/overscroll
   */
  public void configureAppearance(WebView myWebView) {
    myWebView.setBackgroundColor(contextProvider.webViewBackgroundColor());
    myWebView.setOverScrollMode(contextProvider.webViewOverscrollMode());
  }

  /**
   * Setups options for our WebView like JavaScript enabling.
   */
  @SuppressLint("SetJavaScriptEnabled")
  public void configureWebSettings(WebView myWebView) {
    WebSettings webSettings = myWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setDefaultFontSize(BaseUIUtil.getWebFontSize());
    // A fixed text zoom of 100 percent stops the system font scale from enlarging text on top of
    // the font size from BaseUIUtil.getWebFontSize; that same size also reaches the page as the
    // fontSize option.
    webSettings.setTextZoom(100);

    WebDrivenHost context = contextProvider;
    if (context != null) {
      if (context.isWebViewZoomAllowed()) {
        enableZoom(webSettings);
      }
      // it needs for opening the link with target="_blank" in web view
      webSettings.setSupportMultipleWindows(context.allowToOpenNewWindow());
      webSettings.setMediaPlaybackRequiresUserGesture(context.isWebViewMediaPlaybackRequiresUserGesture());
      // Zoom, new windows, the media gesture rule and file access are set only while a host is
      // attached.
      WebHtmlUtil.enableFileAccess(myWebView);
    }
  }

  /**
   * Pinch zoom works while the on-screen zoom buttons stay hidden.
   */
  public void enableZoom(WebSettings webSettings) {
    webSettings.setSupportZoom(true);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setDisplayZoomControls(false);
  }

  /**
   * Displays loading progress indicator prior to <code>updateUiOnWebappReady</code> call performing.
   */
  public void showLoadingIndicator() {
    WebDrivenHost context = contextProvider;
    // The indicator shows only before the app is ready, so a late call does not cover a ready
    // page.
    if (context != null && !readyHandled.get()) {
      BaseUIUtil.setVisible(context.loadingSign(), true);
    }
  }

  /**
   * Updates the UI once the web app is ready to be interacted with.
   *
   * @param webappHeightInPixels optional web app height in pixels
   */
  public void updateUiOnWebappReady(Integer webappHeightInPixels) {
    WebDrivenHost context = contextProvider;
    if (context == null) {
      getLogger().log(".updateUIonWebappReady UI can't be updated. Context provider is null");
      return;
    }
    // These lines below remove web view placeholder, leaving only web view content displayed
    WebView myWebView = context.webView();
    if (myWebView != null) {
      // sometimes we need more control over the web app height.
      int webAppHeightInPixels = CommonUtils2.intOrDefault(webappHeightInPixels, 0);
      ViewGroup.LayoutParams params = myWebView.getLayoutParams();
      if (webAppHeightInPixels > 0 && contextProvider.supportsWebappHeightInstruction()) {
        params.height = webAppHeightInPixels;
        myWebView.setLayoutParams(params);
      }
      BaseUIUtil.setVisible(contextProvider.webView(), true);
    }
    // The loading sign and text are hidden even when no WebView exists; the progress bar is hidden
    // only when the host provides one.
    BaseUIUtil.setVisible(contextProvider.loadingSign(), false);
    BaseUIUtil.setVisible(contextProvider.loadingText(), false);
    if (contextProvider.loadingProgressBar() != null) {
      BaseUIUtil.setVisible(contextProvider.loadingProgressBar(), false);
    }
    // The host receives the current URL and the httpError captured in onWebappReady.
    contextProvider.onWebappReady(myWebView != null ? myWebView.getUrl() : null, httpError);
    // only web app that supports account chooser should run that logic
    if (contextProvider.webappType().supportAccountChooser() && contextProvider instanceof IAccountChooserContextProvider) {
      ((IAccountChooserContextProvider) contextProvider).showAccountChooserInGUI(true);
    }
  }

  @Override
  public Activity getActivity() {
    WebDrivenHost context = contextProvider;
    return context != null ? context.activity() : null;
  }

  /**
   * Asks the context provider whether the screen should be closed when a download starts.
   */
  @Override
  public boolean closeScreenWhenDownloadStarted() {
    WebDrivenHost context = contextProvider;
    // False when no host is attached.
    return context != null && context.closeScreenWhenDownloadStarted();
  }

  /** Creates the WebView client. */
  public WebViewClient createWebViewClient() {
    return new AppWebViewClient();
  }

  public void setContextProvider(WebDrivenHost contextProvider) {
    this.contextProvider = contextProvider;
    m_logger.log(".contextProvider: " + contextProvider);
  }

  public Logger getLogger() {
    return m_logger;
  }


  public DownloadListener2 createDownloadListener() {
    return new DownloadListener2(this, m_logger);
  }

  /**
   * By default, we assign the chrome client to inject the data and track the progress,
   * otherwise, we assign the base.
   *
   * @return the web chrome client implementation
   */
  public WebChromeClient createChromeClient() {
    WebDrivenHost context = contextProvider;
    if (context == null) {
      getLogger().err(".createWebChromeClient context provider missed. Using BaseWebChromeClient");
      return new WebConsoleClient();
    }
    // Web app types that need injections get an InjectionChromeClient, kept in injector; others
    // get a WebConsoleClient.
    if (context.webappType().needJSInjections()) {
      injector = new InjectionChromeClient(this);
      return injector;
    } else {
      return new WebConsoleClient();
    }
  }

  public Integer getHttpError() {
    return httpErrorCode;
  }

  public DownloadMediator getDownloadListener() {
    return downloadListener;
  }

  public void destroy() {
    getLogger().log(".destroy");
    // Clearing the host turns later bridge calls and page callbacks into no-ops; the injector is
    // detached as well.
    contextProvider = null;
    if (injector != null) {
      injector.detach();
    }
  }

  public String toDisplayUrl(String url) {
    // The URL is masked through BaseUIUtil before it reaches the log.
    return BaseUIUtil.maskUrl(url);
  }

  /**
   * Handle messages if specific action is defined.
   *
   * @param  rawData JSON message received from the web app
   * @return always false, so the message is passed on to the native app as well
   */
  public final boolean handleSpecificMessage(String rawData) {
    // Only messages whose action is ready are acted on. A height of 120px gives 120, 50dp is
    // converted with dpToPx, and a bare 80 gives 80; text that cannot be parsed is logged and
    // leaves the height null. The UI update then runs on the UI thread with that height, and
    // invalid JSON is only logged.
    try {
      JSONObject json = new JSONObject(rawData);
      String action = json.optString("action");
      if ("ready".equals(action)) {
        JSONObject webappReadyData = json.optJSONObject("data");
        Integer heightParsedValue = null;
        if (webappReadyData != null) {
          String height = webappReadyData.optString("height");
          if (CommonUtils2.isNotEmpty(height)) {
            try {
              if (height.endsWith("px")) {
                height = height.substring(0, height.length() - 2);
              } else if (height.endsWith("dp")) {
                height = height.substring(0, height.length() - 2);
                // in case we receive webappheight in DP's, we should convert it to pixels.
                heightParsedValue = BaseUIUtil.dpToPx(Integer.parseInt(height));
              }
              if (heightParsedValue == null) {
                heightParsedValue = Integer.parseInt(height);
              }
            } catch (NumberFormatException e) {
              getLogger().err(".handleSpecificWebappMessages can't parse string: '" + height + "' as integer");
            }
          }
        }
        Activity activity = getActivity();
        if (activity != null) {
          Integer finalHeightParsedValue = heightParsedValue; // have to workaround java Lambda
          activity.runOnUiThread(() -> updateUiHeight(finalHeightParsedValue));
        } else {
          getLogger().err(".handleSpecificWebappMessages can't update UI. Activity is null");
        }
      }
    } catch (JSONException e) {
      getLogger().err(".handleSpecificWebappMessages can't parse string: '" + rawData + "' to JSON object");
    }
    return false;
  }

  private void updateUiHeight(Integer webappHeightInPixels) {
    updateUiOnWebappReady(webappHeightInPixels);
  }


  /**
   * Builds interface map that will later be added to the JS window object.
   * The map is filled with the $app and $blobSupport bridges.
   * @return map with all JavaScript interfaces
   */
  public Map<String, Object> buildJavascriptInterfaces() {
    // A new pair of bridges is built on each call, and each bridge reads the processor's current
    // host.
    Map<String, Object> interfaceMap = new HashMap<>();
    WebAppBridge bridge = new WebAppBridge();
    bridge.setParamMap(paramsMap);
    bridge.setOptionMap(optionsMap);
    interfaceMap.put("$app", bridge);

    interfaceMap.put("$blobSupport", new BlobSupportBridge());
    return interfaceMap;
  }

  public static String sanitizeLog(String text) {
    return sanitizeLogData(text);
  }

  /**
   * Canonical paths resolve .. and symbolic links, and the trailing separator keeps a sibling such
   * as Downloads2 from passing as inside Downloads; an IOException counts as outside.
   */
  private static boolean isInsideFolder(File folder, File file) {
    try {
      String folderPath = folder.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      return filePath.startsWith(folderPath + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  public static String sanitizeLogData(String data) {
    // Runs StringUtils.replaceLiteral on the text with the current account key; the bridges,
    // sendJSON and sendToWebApp pass their log text through here.
    return StringUtils.replaceLiteral(data, BaseUrlBuilder.currentAccountKey());
  }

  /**
   * Blob URLs exist only inside the page, so blob downloads are run by a script in the WebView;
   * any other scheme takes the DownloadMediator path.
   */
  public class DownloadListener2 extends DownloadMediator {

    public DownloadListener2(DownloadMediator.DownloadHost host, Logger logger) {
      super(host, logger, null);
    }

    @Override
    public void enqueueDownload(Activity activity, String url, String userAgent, String contentDisposition) {
      WebDrivenHost context = contextProvider;
      if (context == null) {
        return;
      }
      String downloadURL = getDownloadUrl();
      String scheme = Uri.parse(downloadURL).getScheme();
      if (TwsLinkUtil.isBlobUrl(scheme)) {
        WebView myWebView = context.webView();
        String mimeType = getMimeType();
        if (CommonUtils2.isNotEmpty(downloadURL) && CommonUtils2.isNotEmpty(mimeType) && myWebView != null) {
          // The file name is composed from the URL, the content disposition and the MIME type; a
          // missing URL, MIME type or WebView is logged instead.
          WebViewScripts.downloadBlob(myWebView, downloadURL, composeFileName(downloadURL, getContentDisposition(), mimeType));
        } else {
          WebAppProcessor.this.getLogger().err(".DownloadFileListener.addDownloadRequest failed. downloadURL: " + downloadURL + " mimeType: " + mimeType + " webView: " + myWebView);
        }
      } else {
        super.enqueueDownload(activity, url, userAgent, contentDisposition);
      }
    }
  }
}
