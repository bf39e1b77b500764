/*
 * Drives one contract-details section whose content comes from a REST web app. The constructor
 * builds request parameters from the section's URLs and the record, and takes the base URL either
 * from a configured custom URL, which also turns SSO off, or from the section's own URLs. It then
 * hands the parameters to an inner URL logic that reads the conid back from this subscription.
 * startSession asks that logic to request SSO and load, handleCustomMessage lets it catch SSO
 * validation failures first, and onUnsubscribe resets its SSO state. The ssoPending flag is shared
 * with the paired section view.
 */
package atws.activity.melneno.restapiwebapp;

import android.app.Activity;
import android.content.Intent;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.CdSection;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.RequestCodes;
import atws.shared.web.WebRequestParams;

import control.Record;

import app.navigation.AppPlatformHolder;


import atws.activity.melneno.restapiwebapp.InitialDataRestWebAppUrlLogic;

import utils.AppConfig;
import utils.CommonUtils2;

import webapp.SectionWebAppSubscription;
import atws.activity.base.BaseActivity;
import melneno.RestWebAppType;

import melneno.HandshakePayload;
import melneno.WebAppUrl;
import melneno.WebDrivenCommand;

import performance.PerformanceDetailsWebViewWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web driven subscription of a contract details section which is loaded from a REST web app.
 */
public class RestWebAppSectionSubscription extends SectionWebAppSubscription<BaseActivity> {

  /**
   * Null until setConidForUrl is called; canSubscribe refuses while it is null, and the URL logic
   * reads it live through getConid.
   */
  public Integer conidForUrl;
  /**
   * Cleared by showMessage and set again when a response needs a reload; the view shows the
   * "more" link only while it is true.
   */
  public boolean ssoPending = true;
  public final CdSection appData;
  public boolean webAppEnabled;
  public final SubscriptionUrlLogic urlLogic;
  public final Record record;

  /**
   * Inner (non-static) class so that getConid can read the enclosing subscription's current conid;
   * it fixes the web app type to FUNDAMENTALS and always asks for initial data to be applied.
   */
  public class SubscriptionUrlLogic extends InitialDataRestWebAppUrlLogic {

    public SubscriptionUrlLogic(WebRequestParams params, RestWebAppUrlLogic.WebAppContainer webApp) {
      super(webApp, RestWebAppType.FUNDAMENTALS, params);
    }

    @Override
    public Integer getConid() {
      return RestWebAppSectionSubscription.this.getConidForUrl();
    }

    @Override
    public RestWebAppUrlLogic.UrlParamInjectMethod getConidInjectMethod() {
      return RestWebAppUrlLogic.UrlParamInjectMethod.REPLACE;
    }

    @Override
    public boolean shouldApplyInitialData() {
      return true;
    }   
  }
  
  public RestWebAppSectionSubscription(CdSection appData, boolean webAppEnabled, Record record) {
    super(appData.getId());
    this.appData = appData;
    this.webAppEnabled = webAppEnabled;
    this.record = record;
    CdSection.SectionUrls urls = appData.getUrls();
    WebRequestParams params = new WebRequestParams()
      .setRelUrl(urls.getPathValue())
      .setConid(getConidForUrl())
      .setTradingIneligibilityReasons(record.getSupportedTimeZones());
    
    // The custom URL wins only when the app config allows custom URLs and the stored value is
    // non-empty; otherwise the section's own base URL is used and SSO stays on.
    String customUrl = TwsPersistentSettings.instance.getReuters2NossoCustomUrl();
    if (AppConfig.getInstance().customUrlAllowed() && CommonUtils2.isNotEmpty(customUrl)) {
      params.setBaseUrl(customUrl);
      params.setSkipSsoAuthentication(true);
      CommonUtils2.logWarning("RestWebAppSectionSubscription: is using custom URL, it will skip SSO authentication");
    }
    else {
      params.setBaseUrl(urls.getBaseUrlValue());
    }
    
    // Built last, after the parameters are complete. createUrlLogic is overridable, but it runs
    // inside this constructor, so an override runs before any subclass fields are assigned.
    this.urlLogic = createUrlLogic(params);
  }
  
  public SubscriptionUrlLogic createUrlLogic(WebRequestParams params) {
    return new SubscriptionUrlLogic(params, this);
  }
  
  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + appData.getId() + ";conidForURL=" + getConidForUrl();
  }
  
  @Override
  public String getWebAppName() {
    return null;
  }

  @Override
  public String loggerName() {
    return "RestWebAppSectionSubscription";
  }

  @Override
  public WebDrivenCommand.Type getCommandType() {
    return WebDrivenCommand.Type.FUNDUMENTALS;
  }

  public Integer getConidForUrl() {  return conidForUrl;  }
  public void setConidForUrl(Integer conidForURL) { conidForUrl = conidForURL; }
  
  @Override
  public void startSession() {
    CommonUtils2.logMessageWithFlag(toString() +  ".onSubscribeImpl", true);
    
    urlLogic.requestSsoAndLoad();
  }
  
  @Override
  public String handleCustomMessage(JSONObject params, String from) throws JSONException {
    // When the URL logic claims the message as an SSO validation failure, null is returned and the
    // base class never sees it.
    if (urlLogic.handleSsoValidationFailed(from, currentConsumer())) {
      return null;
    }
    
    return super.handleCustomMessage(params, from);
  }
  
  @Override
  public boolean canSubscribe() {
    // All four must hold: the base check passes, the web app is enabled, a conid has been set, and
    // the URL is non-empty.
    return super.canSubscribe() && webAppEnabled && getConidForUrl() != null && !CommonUtils2.isEmptyText(getUrl());
  }
  
  @Override
  public void onDataUpdate(final String reuterString, final String disclaimer) {
    // An update whose string equals the current URL, compared case-insensitively and null-safely,
    // is dropped, so an unchanged URL does not reach the base handling.
    if (!CommonUtils2.equalsIgnoreCaseNullable(getUrl(), reuterString)) {
      super.onDataUpdate(reuterString, disclaimer);
    }
  }
 
  @Override
  public void onCleanup() {}
  
  @Override
  public void onUnsubscribe() {
    CommonUtils2.logMessageWithFlag("RestWebAppSectionSubscription.unsubscribe", true);
    // Resetting SSO here means the next startSession goes through requestSsoAndLoad from a clean
    // state.
    urlLogic.resetSso();
    
    updateRecords(true);
  }
  
  @Override
  public String getStorageKey() {
    // The section id is appended so each section of the same subscription type stores under its
    // own key.
    return super.getStorageKey() + "_" + sectionId;
  }
  
  @Override  
  public BaseSubscription.SurvivalLevel getSurvivalLevel() { 
    return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT; 
  } 
  
  @Override
  public boolean loadWebView(WebAppUrl webApp) {
    // A reload re-arms ssoPending before the base load runs, so the "more" link can show again
    // after the reloaded page reports back.
    if (webApp.isReloadRequired()) {
      ssoPending = true;
    }
    
    boolean handled = super.loadWebView(webApp);
    
    // The web view is only made visible when the base class actually handled the load.
    if (handled) {
      WebDrivenSubscription.showWebView(true, currentConsumer());
    }

    return handled;
  }
  
  @Override
  public boolean showMessage(int status, String message) {
    ssoPending = false;
    // The current consumer is passed as is, whatever view type it is.
    WebDrivenHost consumer = currentConsumer();
    // Returns false, and only logs, when no consumer is bound.
    if (consumer != null) {
      WebDrivenHost.showLoadResult(status, message, consumer);
      return true;
    }
    else {
      CommonUtils2.logErrorMessage("RestWebAppSectionSubscription.showMessage: no consumer found");
      return false;
    }
  }

  public boolean isSsoPending() {
    return ssoPending;
  }

  @Override
  public String getPageFileName() {
   // The page file is named after the section type; for example, a type of "news" gives
   // "news.html".
   return appData.getType() + ".html";
  }

  @Override
  public HandshakePayload getHandshakePayload() {
    return null;
  }

  public void openMoreUrl(String sectionCaption) {
    Activity activity = activity();
    // Guards against a missing or destroyed activity, which cannot start another activity.
    if (activity != null && !activity.isDestroyed()) {
      String moreUrl = appData.getUrls().getMoreUrlValue();
      Integer conid = getConidForUrl();
      getLogger().log(String.format("RestWebAppSectionSubscription.openMoreUrl %s (%s)", moreUrl, conid));
      Intent intent = AppPlatformHolder.getOrderIntentFactory().createIntent(activity, moreUrl, conid, record.getExchange(), record.getSupportedTimeZones(),
          sectionCaption, "CD", null);
      // createIntent may return null, in which case nothing is started and an error is logged.
      if (intent != null) {
        activity.startActivityForResult(intent, RequestCodes.OPEN_MORE_URL);
      }
      else {
        getLogger().err(".openMoreUrl: can't start new activity, FUNDAMENTALS webapp descriptor is missing.");
      }
    }
    else {
      getLogger().err(".openMoreUrl: activity is null OR already destroyed");
    }
  }

  public void setWebAppEnabled(boolean webAppEnabled) {
    this.webAppEnabled = webAppEnabled;
  }
}
