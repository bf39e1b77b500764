/*
 * Builds the URL for a REST-driven web app and drives its single sign-on before loading.
 * requestSsoAndLoad obtains SSO parameters, either from the SSO manager or as always-valid ones
 * when the request skips SSO. The shared ssoListener stores them in ssoHolder and calls
 * loadWebappIfReady, which runs composeUrl and hands the result to the WebAppContainer. composeUrl
 * starts from the base and relative URL in webAppData and appends query parameters in a fixed
 * order, each gated by an overridable injectsX flag. When the web page reports a failed SSO
 * validation, handleSsoValidationFailed clears cookies and asks for fresh SSO data, up to three
 * times, then gives up.
 */
package atws.activity.melneno.restapiwebapp;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;

import account.AllocationAccount;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.lens.LensStatesManager;
import atws.app.R;
import atws.shared.activity.login.LoginState;
import atws.shared.app.Analytics;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.DeviceInfo;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;
import atws.shared.web.WebRequestParams;

import app.alerts.SsoAuthenticator;
import app.lifecycle.LoggerNameProvider;

import branding.WbTypeHolder;

import utils.CommonUtils2;

import control.AllowedFeatures;
import control.AppType;
import control.Control;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import app.navigation.AppPlatformHolder;

import app.resources.AndroidResources;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.RestWebAppSsoParamsMgr.ISsoParametersListener;
import ssoserver.RestWebAppSsoParamsMgr.SsoParams;

import utils.AppConfig;
import utils.BaseUrlBuilder;

import melneno.WebAppUrl;

/**
 * Subclasses customise the URL mostly by overriding the injectsX flags and the getX value
 * providers, not composeUrl itself.
 */
public class RestWebAppUrlLogic extends BaseUrlBuilder implements LoggerNameProvider {

    /**
     * Static, so it is shared by every instance. Reading it with getAndSet(false) consumes it:
     * each time it is set to true, handleSsoValidationFailed schedules at most one delayed retry.
     */
    public static final AtomicBoolean initialSsoCheck = new AtomicBoolean(false);
    /**
     * These three parameter names are static and mutable. They are read by injectServiceParam,
     * injectVariant and injectWbFlag.
     */
    public static String serviceParam = "SERVICE";
    public static String faqParam = "faqPreference";
    public static String wbParam = "wb";
    /**
     * Holds the last URL composed by loadWebappIfReady. getEncodedUrl and createLoadRequest read
     * it, so it must be set before either is called.
     */
    public String url;
    public final AtomicBoolean webappLoaded = new AtomicBoolean();
    /**
     * Stays null until the listener first receives SSO parameters. resetSso sets it back to null,
     * and loadWebappIfReady treats null as a request to fetch parameters.
     */
    public final AtomicReference<SsoParams> ssoHolder = new AtomicReference<>(null);
    /**
     * Ensures only one SSO revalidation runs at a time. It is set by handleSsoValidationFailed and
     * cleared when parameters arrive, on SSO errors, and on every give-up path.
     */
    public final AtomicBoolean validationInProgress = new AtomicBoolean(false);
    /**
     * Counts validation failures. handleSsoValidationFailed compares the value before each
     * increment with 3.
     */
    public final AtomicInteger validationFailureCount = new AtomicInteger(0);
    /**
     * May be null when the one-argument constructor is used. In that case composeUrl rejects the
     * missing base URL.
     */
    public WebRequestParams webAppData;
    public final WebAppContainer container;

    public RestWebAppUrlLogic(WebAppContainer webAppContainer) {
        this.container = webAppContainer;
    }
    
    public RestWebAppUrlLogic(WebRequestParams webAppData, WebAppContainer webAppContainer) {
        this.webAppData = webAppData;
        this.container = webAppContainer;
    }

    /** The name of the logger that BaseUrlBuilder names after this (it asks before the web app data is set). */
    @Override
    public String getBaseUrl() {
        return loggerName();
    }

    /** The base URL of the web app data. */
    public String getBaseUrl2() {
        return webAppData.getBaseUrl();
    }

    public Integer getConid() {
        return null;
    }

    public String getContext() {
        return null;
    }

    public String getNewsId() {
        return null;
    }

    /**
     * Parameters appear in the URL in the same order as the checks below, with the SSO credentials
     * first. Changing the order changes the URL the web app receives.
     */
    public StringBuilder composeUrl(final SsoParams holder) throws URLComposeException {
        WebRequestParams data = webAppData;
        String baseUrl;
        if (data != null) {
            baseUrl = data.getBaseUrl();
        } else {
            baseUrl = null;
        }
        // Without a base URL there is nothing to load. loadWebappIfReady catches this exception
        // and shows error 300.
        if (CommonUtils2.isEmptyText(baseUrl)) {
            throw new URLComposeException("URL was not found in webapp init data");
        }
        String relUrl = data.getRelUrl();
        final StringBuilder sb = new StringBuilder(baseUrl);
        if (CommonUtils2.isNotEmpty(relUrl)) {
            sb.append(relUrl);
        }

        if (injectsSso()) {
            injectSso(sb, holder);
        }

        if (injectsEnv()) {
            injectEnv(sb);
        }
        if (injectsDebug()) {
            injectDebug(sb);
        }
        if (injectsPlatform()) {
            injectPlatform(sb);
        }
        if (injectsOriginator()) {
            injectOriginator(sb);
        }
        if (injectsBuild()) {
            injectBuild(sb);
        }
        if (injectsUpgradeState()) {
            injectUpgradeState(sb);
        }
        if (injectsClientApp()) {
            injectClientApp(sb);
        }
        if (injectsAccount()) {
            injectAccount(sb);
        }
        if (injectsUserName()) {
            injectUserName(sb);
        }
        if (injectsTheme()) {
            injectTheme(sb);
        }
        if (injectsLang()) {
            injectLang(sb);
        }
        if (injectsTimeZone()) {
            injectTimeZone(sb);
        }
        if (injectsUserState()) {
            injectUserState(sb);
        }
        if (injectsSessionId()) {
            injectSessionId(sb);
        }

        // No injectsX flag gates this step. injectConid itself skips the parameter when there is
        // no conid or no inject method.
        injectConid(sb);

        if (injectsContext()) {
            injectContext(sb);
        }

        if (injectsFrom()) {
            injectFrom(sb);
        }

        if (injectsNewsId()) {
            injectNewsId(sb);
        }

        if (injectsVariant()) {
            injectVariant(sb);
        }

        if (injectsServiceParam()) {
            injectServiceParam(sb);
        }

        if (injectsWb()) {
            injectWbFlag(sb);
        }

        if (injectsWbType()) {
            injectWbType(sb);
        }

        if (injectsSupportsLeaf()) {
            injectSupportsLeaf(sb);
        }

        if (injectsSupportsSharing()) {
            injectSupportsSharing(sb);
        }

        if (injectsSolvaLix()) {
            injectSolvaLix(sb);
        }

        if (injectsSupportsInput()) {
            injectSupportsInput(sb);
        }

        if (injectsLastMutedReset()) {
            injectLastMutedReset(sb);
        }

        if (injectsManageAccountFlag()) {
            injectManageAccountFlag(sb);
        }

        if (injectsSource()) {
            injectSource(sb);
        }

        if (injectsCustomParams()) {
            injectCustomParams(sb);
        }

        // The fragment is appended after every query parameter because anything after the '#' is
        // not part of the query.
        appendFragment(sb, data.getFragment());
        return sb;
    }

    public boolean injectsAccount() {
        return false;
    }

    public void injectAccount(final StringBuilder url) {
        // With REPLACE, the value fills a "{account}" placeholder already present in the base or
        // relative URL instead of being appended.
        getAccountInjectMethod().inject(url, "account", "{account}", getAccountId());
    }

    public AllocationAccount getAccount() {
        return Control.getInstance().getAccount();
    }

    /**
     * Chooses the id by account kind. An aggregate account uses getAccountIdentifier. A
     * non-aggregate account that is not an allocation type uses getAccountFallbackId. An
     * allocation-type account keeps its plain account number. With no account, the result is "",
     * and the inject methods then skip the parameter.
     */
    public String getAccountId() {
        String accountId = "";
        AllocationAccount account = getAccount();
        if (account != null) {
            accountId = account.getAccountNumber();
            if (account.isAggregate()) {
                accountId = getAccountIdentifier(account);
            } else if (!account.isAccountAllocationType()) {
                accountId = getAccountFallbackId(account);
            }
        }
        return accountId;
    }

    public String getAccountFallbackId(AllocationAccount account) {
        return account.getAccountNumber();
    }

    public String getAccountIdentifier(AllocationAccount account) {
        return account.getAccountNumber();
    }

    public UrlParamInjectMethod getAccountInjectMethod() {
        return UrlParamInjectMethod.APPEND;
    }

    public boolean injectsBuild() {
        return false;
    }

    public String getBuildType() {
        // Returns "daily" when the device is flagged as a simulator, otherwise "production".
        return DeviceInfo.isSimulatorFlagged() ? "daily" : "production";
    }

    public void injectBuild(StringBuilder url) {
        appendParam(url, "build", getBuildType());
    }

    public boolean injectsUserName() {
        return false;
    }

    public boolean injectsCustomParams() {
        return false;
    }

    public void injectCustomParams(StringBuilder url) {
        // Forwards every entry of the request's URI query as an extra parameter. Nothing is added
        // when the map is empty.
        Map<String, String> customParams = webAppData.getUriQuery();
        if (!CommonUtils2.isEmpty(customParams)) {
            appendParamsWithEncoding(url, customParams, true);
        }
    }

    public void injectUserName(StringBuilder url) {
        appendParam(url, "userName", currentAccountKey());
    }

    public boolean injectsContext() {
        return false;
    }

    public void injectContext(StringBuilder url) {
        appendParam(url, "context", getContext());
    }

    public boolean injectsClientApp() {
        return true;
    }

    public String getClientAppName() {
        return SsoAuthenticator.buildClientApp();
    }

    public void injectClientApp(StringBuilder url) {
        appendParam(url, "client_app", getClientAppName());
    }

    public boolean injectsEnv() {
        return true;
    }

    /**
     * Returns "nightly" when the configured farm name contains "nightly" or the forcing feature
     * flag is on, otherwise null. A null farm is turned into "" before the check.
     */
    public String getEnvType() {
        String farm = CommonUtils2.nullToEmpty(TwsPersistentSettings.instance.getFarm());
        return farm.contains("nightly") || AllowedFeatures.FORCE_NIGHTLY_REUTERS_ENV.isEnabled() ? "nightly" : null;
    }

    public void injectEnv(StringBuilder sb) {
        appendParam(sb, "env", getEnvType());
    }

    public boolean injectsOriginator() {
        return false;
    }

    public String getOriginator() {
        return AppConfig.getInstance().getOriginatorName();
    }

    public void injectOriginator(StringBuilder url) {
        appendParam(url, "originator", getOriginator());
    }

    public boolean injectsVariant() {
        return false;
    }

    public String getAppVariant() {
        // Returns "globaltrader" or "impact" for the impact variant, otherwise null. The value is
        // sent under the faqParam name, not a "variant" name.
        return AllowedFeatures.isImpact() ? (AllowedFeatures.isGlobalTrader() ? "globaltrader" : "impact") : null;
    }

    public void injectVariant(StringBuilder sb) {
        appendParam(sb, faqParam, getAppVariant());
    }

    public boolean injectsLang() {
        return true;
    }

    public String getLanguage() {
        return LoginState.getLanguage();
    }

    public void injectLang(StringBuilder url) {
        appendParam(url, "lang", getLanguage());
    }

    public boolean injectsSource() {
        return false;
    }

    public void injectSource(StringBuilder url) {
        appendParam(url, "source", AppType.currentApp().srcSite());
    }

    public boolean injectsSessionId() {
        return true;
    }

    public String getSessionId() {
        return Control.getInstance().getServerSessionId();
    }

    public void injectSessionId(StringBuilder url) {
        // The session id is added with appendEncodedParam, not appendParam like most values, so
        // its value goes through the encoding path.
        appendEncodedParam(url, "SESSIONID", getSessionId());
    }

    public boolean injectsDebug() {
        return false; // by default switch on when needed
    }

    public String getDebugFlag() {
        return DeviceInfo.isSimulatorFlagged() ? "true" : null;
    }

    public void injectDebug(StringBuilder url) {
        appendParam(url, "debug", getDebugFlag());
    }

    public boolean injectsSolvaLix() {
        return false; // by default switch on when needed
    }

    public String getSolvaLixFlag() {
        // Returns the string "true" only when the feature is enabled, otherwise null.
        return Control.getInstance().getAllowedFeatures().isSolvaLixEnabled() ? Boolean.TRUE.toString() : null;
    }

    public void injectSolvaLix(StringBuilder url) {
        appendParam(url, "showSolvaLix", getSolvaLixFlag());
    }

    public boolean injectsSupportsSharing() {
        // Unlike most flags, this one depends on a runtime feature, so the parameter appears only
        // when sharing is supported.
        return Control.getInstance().getAllowedFeatures().isSharingSupported();
    }

    public void injectSupportsSharing(StringBuilder url) {
        appendBooleanParam(url, "supportsSharing", Boolean.TRUE);
    }

    public boolean injectsWb() {
        // Tied to the login state, so the wb parameter, and with it wbType, appears only for a
        // logged-in session.
        return Control.getInstance().isLoggedIn();
    }

    public String getNextGenFlagWb() {
        return Control.getInstance().isLoggedIn() ? "1" : null;
    }

    public void injectWbFlag(StringBuilder sb) {
        appendParam(sb, wbParam, getNextGenFlagWb());
    }

    public boolean injectsWbType() {
        return injectsWb() && (WbTypeHolder.wbType != null);
    }

    /**
     * These helpers are static so the UrlParamInjectMethod constants, which have no outer
     * instance, can reach the BaseUrlBuilder helpers.
     */
    protected static StringBuilder replacePlaceholder(final StringBuilder url, final String paramPlaceHolder, final String paramValue) {
        return BaseUrlBuilder.replaceParam(url, paramPlaceHolder, paramValue);
    }

    protected static String escapeValue(final String value) {
        return BaseUrlBuilder.encodeParamValue(value);
    }

    public void injectWbType(StringBuilder sb) {
        // Reads the static holder once into a local so the null check and toLowerCase see the same
        // value.
        String wbTypeStr = WbTypeHolder.wbType;
        appendParam(sb, "wbType", wbTypeStr != null ? wbTypeStr.toLowerCase() : null);
    }

    public boolean injectsNewsId() {
        return false;
    }

    public void injectNewsId(StringBuilder sb) {
        appendParam(sb, "newsId", getNewsId());
    }

    public boolean injectsFrom() {
        return false;
    }

    /** Whether the page only shows data (no trading); none by default. */
    public boolean isReadOnlyPage() {
        return false;
    }

    /** Whether the page opens on its own, outside the app's navigation; none by default. */
    public boolean isStandalonePage() {
        return false;
    }

    public String getFromValue() {
        return null;
    }

    public void injectFrom(StringBuilder sb) {
        appendParam(sb, "from", getFromValue());
    }

    public void injectConid(StringBuilder sb) {
        // For example, the default getConid returns null, so nothing is added. A subclass
        // returning 265598 with APPEND adds conid=265598, and with REPLACE it fills "{conid}"
        // instead. Returning a null inject method turns the parameter off.
        Integer conid = getConid();
        UrlParamInjectMethod injectMethod = getConidInjectMethod();
        if ((conid != null) && (injectMethod != null)) {
            injectMethod.inject(sb, "conid", "{conid}", conid.toString());
        }
    }

    public UrlParamInjectMethod getConidInjectMethod() {
        return UrlParamInjectMethod.APPEND;
    }

    public boolean injectsSupportsInput() {
        return false;
    }

    public void injectSupportsInput(StringBuilder sb) {
        appendBooleanParam(sb, "supportsInput", Boolean.TRUE);
    }

    public boolean injectsSupportsLeaf() {
        return true;
    }

    public void injectSupportsLeaf(StringBuilder sb) {
        appendBooleanParam(sb, "supportsLeaf", Boolean.TRUE);
    }

    public boolean injectsUpgradeState() {
        return false;
    }

    public void injectUpgradeState(StringBuilder sb) {
        // Sends 1 when the platform's upgrade state is UPGRADE and 0 for every other state.
        appendIntParam(sb, "isaupgraded", BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.UPGRADE ? 1 : 0);
    }

    public boolean injectsPlatform() {
        return false;
    }

    public String getPlatformName() {
        return "aTWS";
    }

    public void injectPlatform(StringBuilder sb) {
        appendParam(sb, "platform", getPlatformName());
    }

    public boolean injectsServiceParam() {
        return false;
    }

    public String getServiceName() {
        return null;
    }

    public void injectServiceParam(StringBuilder sb) {
        appendParam(sb, serviceParam, getServiceName());
    }

    public boolean injectsTimeZone() {
        return true;
    }

    public void injectTimeZone(StringBuilder sb) {
        // Sends the default zone's ID, for example "America/New_York", under the name from
        // getTimeZoneParamName. The slash in such IDs goes through the encoding path.
        appendEncodedParam(sb, getTimeZoneParamName(), getTimeZone().getID());
    }

    public TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    public String getTimeZoneParamName() {
        return "tz";
    }

    public boolean injectsTheme() {
        return true;
    }

    public boolean injectsLastMutedReset() {
        return true;
    }

    public boolean injectsUserState() {
        return false;
    }

    public boolean needsToolbar() {
        return true;
    }

    public boolean showsLoading() {
        return true;
    }

    public boolean allowsReload() {
        return true;
    }

    public LensStatesManager.UserState getLensUserState() {
        return LensStatesManager.getInstance().getUserState();
    }

    public void injectUserState(StringBuilder sb) {
        LensStatesManager.UserState state = getLensUserState();
        // An undefined lens state adds nothing, so the web app receives no userState parameter.
        if (LensStatesManager.UserState.defined(state)) {
            appendParam(sb, "userState", state.codeName());
        }
    }

    public void injectLastMutedReset(StringBuilder sb) {
        appendLongParam(sb, "lastMutedReset", getLastMutedReset());
    }

    /**
     * Returns null when there is no user storage instance. The caller passes that null straight to
     * appendLongParam.
     */
    public Long getLastMutedReset() {
        Long result;
        AppSettings appSettings = UserPersistentStorage.getInstance();
        if (appSettings != null) {
            result = appSettings.getWebMessagesMuteTime();
        } else {
            result = null;
        }
        return result;
    }

    public String getDeviceTheme(Context ctx) {
        return ThemeUtils.getThemeName(ctx);
    }

    public void injectTheme(StringBuilder sb) {
        // Resolves the theme through the application context, not an activity, so it works before
        // a container activity exists.
        appendEncodedParam(sb, "theme", getDeviceTheme(AppPlatformHolder.getApplicationHolder().getApplication()));
    }

    public String encodeUrl(String str) {
        return BaseUIUtil.buildTaggedMessage(str);
    }

    /**
     * Encodes the current url field. This encoded form is what gets logged and what
     * createLoadRequest passes as the second WebAppUrl argument.
     */
    public String getEncodedUrl() {
        return encodeUrl(url);
    }

    public boolean injectsManageAccountFlag() {
        return true;
    }

    public void injectManageAccountFlag(StringBuilder sb) {
        appendIntParam(sb, "nextGenManageAccountConvDepWith", 1);
    }

    public boolean injectsSso() {
        return true;
    }

    public void injectSso(StringBuilder url, final SsoParams holder) {
        // When the request skips SSO, no credentials are added at all. When SSO is required but
        // the holder is invalid, the error is only logged and the URL is built without USERID and
        // XYZAB.
        if (!webAppData.isSkipSsoAuthentication()) {
            if (holder.isValid()) {
                appendParam(url, "USERID", holder.getUserId());
                appendParam(url, "XYZAB", holder.getToken());
            } else {
                source.err(".injectSSO: holder is invalid");
            }
        }
    }

    /**
     * Acts only when the host handles SSO and the event name equals "sso_validation_failed"
     * ignoring case. It returns true when this call handled the event. The first three handled
     * failures (count 0, 1, 2) clear cookies and request fresh SSO data, and the fourth and later
     * ones report the failure to the user and to analytics.
     */
    public boolean handleSsoValidationFailed(String eventName, WebDrivenHost b_) {
        boolean handled = false;
        if (b_ != null && b_.handlesSSO() && CommonUtils2.equalsIgnoreCaseNullable(eventName, "sso_validation_failed")) {
            // The scheduled retry re-enters this method after 100 ms. By then initialSsoCheck is
            // false, so the retry cannot schedule another one. If the first attempt is still
            // running, the retry just returns true.
            if (AppConfig.getInstance().isOnline() && initialSsoCheck.getAndSet(false)) {
                BaseTwsPlatform.postDelayed(() -> retrySsoValidation(eventName, b_), 100L);
            }
            // Returns true without counting the failure, so repeated events during one
            // revalidation use up only one of the three attempts.
            if (validationInProgress.getAndSet(true)) {
                source.log(".handleSsoValidationFailed SSO validation is in progress already", true);
                return true;
            } else {
                if (validationFailureCount.getAndIncrement() < 3) {
                    BaseTwsPlatform.post(() -> clearCookiesThenRevalidate());
                } else {
                    BaseTwsPlatform.post(() -> onSsoRetriesExhausted());
                    Map<String, String> params = new HashMap<>();
                    // The user name is hashed before it is sent to analytics.
                    params.put(Analytics.Param.METHOD.id(), Analytics.hashWithProjectId(TwsPersistentSettings.instance.getUname()));
                    params.put(Analytics.Param.URL.id(), getBaseUrl2());
                    Analytics.logAnalyticsEvent(Analytics.Event.WEBAPP_SSO_VALIDATION_FAILED, params);
                }
                handled = true;
            }
        }
        return handled;
    }

    private void retrySsoValidation(String eventName, WebDrivenHost b_) {
        handleSsoValidationFailed(eventName, b_);
    }

    private void clearCookiesThenRevalidate() {
        source.log(".handleSsoValidationFailed", true);
        // Cookie removal is asynchronous. The fresh SSO request starts only in the callback, so it
        // cannot race with cookies being removed.
        CookieManager.getInstance().removeAllCookies(value -> onCookiesCleared(value));
    }

    private void onCookiesCleared(Boolean res) {
        source.log(".handleSsoValidationFailed cookies have been cleaned");
        // The SSO request is made only when the container accepts the in-progress message; the
        // default showMessage does. Otherwise the flag is cleared so a later failure event is not
        // blocked.
        if (container.showMessage(200, AndroidResources.getString(R.string.SESSION_HAS_EXPIRED_AUTHENTICATION_IN_PROGRESS))) {
            RestWebAppSsoParamsMgr.requestSsoParamsWithMode(container.activity(), RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, ssoListener, true);
        } else {
            source.err(".handleSsoValidationFailed webapp container doesn't handle SSO invalidation");
            validationInProgress.set(false);
        }
    }

    private void onSsoRetriesExhausted() {
        source.log(".handleSsoValidationFailed thrice", true);
        container.showMessage(200, AndroidResources.getString(R.string.SOMETHING_WENT_WRONG_SSO));
        // Clearing the flag lets later failure events through. Because the count is already at
        // least 3, they go straight back to this give-up path.
        validationInProgress.set(false);
    }

    public void onSsoParams(SsoParams params, boolean isReset) {
        // The SSO listener calls this before it clears validationInProgress, so the load counts as
        // a reload exactly when the parameters arrived during a revalidation.
        loadWebappIfReady(validationInProgress.get());
    }

    public void requestSsoAndLoad() {
        WebRequestParams data = webAppData;
        if (data != null && data.isSkipSsoAuthentication()) {
            // Skipping SSO still goes through the listener, so loading follows the same path.
            // injectSso later adds no credentials because of the skip flag.
            ssoListener.onParamsReceived(SsoParams.ALWAYS_VALID);
        } else if (SsoAuthenticator.isSsoAvailable()) {
            RestWebAppSsoParamsMgr.requestSsoParams(container.activity(), RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, ssoListener);
        } else {
            ssoListener.onError("Misconfiguration happened. Client can't request SSO but SSO data is require", ISsoParametersListener.ErrorCode.MISCONFIGURATION);
            source.log(".requestSsoParamsAndLoadWebapp skipped - !canRequestSSO", true);
        }
    }

    public void loadWebappIfReady(final boolean isReload) {
        // Clears the flag on every call, including calls that only trigger a new SSO request.
        validationInProgress.set(false);
        SsoParams ssoParams = ssoHolder.get();
        // With no parameters yet, this requests them. The listener stores them in ssoHolder and
        // calls back here through onSsoParams.
        if (ssoParams == null) {
            requestSsoAndLoad();
        } else if (ssoParams.isValid()) {
            try {
                url = composeUrl(ssoParams).toString();
                String encodedUrl = getEncodedUrl();
                // createLoadRequest reads the url field assigned just above, so the assignment
                // must come first.
                container.loadWebView(createLoadRequest(isReload));
                source.log(String.format(".loadWebappIfReady: %s", encodedUrl), true);
            } catch (URLComposeException e) {
                // The error is shown through runWhenReady rather than directly.
                BaseUIUtil.runWhenReady(() -> notifyLoadError());
                source.err(".loadWebappIfReady exception occurred during URL composing: " + e.getMessage());
            }
        } else {
            source.err(".loadWebappIfReady can't load webapp. holder.isValid() = " + ssoParams.isValid());
        }
    }

    private void notifyLoadError() {
        container.showMessage(300, null);
    }

    public void resetSso() {
        // The listener is unregistered only when webAppData is set. The holder and the loaded flag
        // are cleared in every case, so the next loadWebappIfReady asks for new SSO parameters.
        if (webAppData != null) {
            RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, ssoListener);
        }
        ssoHolder.set(null);
        webappLoaded.set(false);
    }

    public WebAppUrl createLoadRequest(boolean isReload) {
        String encodedUrl = getEncodedUrl();
        return new WebAppUrl(url, encodedUrl).setReloadRequired(isReload);
    }

    public void doNothing() {
    }

    @Override
    public String loggerName() {
        return "RestWebAppUrlLogic";
    }

    /**
     * A single listener instance is used both to register with and to remove from the SSO manager,
     * so the same reference must be kept.
     */
    public final ISsoParametersListener ssoListener = new ISsoParametersListener() {
        @Override
        public void onError(String msg, ErrorCode errorCode) {
            Activity activity = container.activity();
            if (activity != null) {
                // The message is shown on the UI thread. When there is no activity, only the log
                // and the flag reset happen.
                activity.runOnUiThread(() -> {
                    showNothingToDisplay();
                });
            }
            validationInProgress.set(false);
            source.err(".onSsoError Error: " + msg + " errorCode: " + errorCode.name());
        }

        @Override
        public void onParamsReceived(SsoParams holder) {
            SsoParams oldValue = ssoHolder.get();
            // A token change counts as a reset. The first receipt, with no earlier value, never
            // does.
            boolean isReset = (oldValue != null) && !CommonUtils2.equalStrings(oldValue.getToken(), holder.getToken());
            if (oldValue != null) {
                source.log(String.format("onSsoParams: SSO token %s",
                        isReset ? "has been changed" : " has not change"), true);
            }
            // The holder must be stored before onSsoParams runs, because loadWebappIfReady reads
            // ssoHolder and would request parameters again if it were still null.
            ssoHolder.set(holder);
            onSsoParams(holder, isReset);
            validationInProgress.set(false);
        }

        private void showNothingToDisplay() {
            container.showMessage(100, AndroidResources.getString(R.string.NOTHING_TO_DISPLAY_AT_THIS_TIME));
        }
    };

    /**
     * Callers use message codes 100, 200 and 300. The default showMessage returns true, meaning
     * the message was handled.
     */
    public interface WebAppContainer {

        Activity activity();

        boolean loadWebView(WebAppUrl url);

        default boolean showMessage(int msgCode, String msg) {
            return true;
        }
    }

    /**
     * Both strategies skip a null or empty value with a log line instead of adding an empty
     * parameter. For example, REPLACE turns a URL containing "/acct/{account}" with value "U123"
     * into "/acct/U123", the value escaped first. APPEND adds account=U123 with encoding.
     */
    public enum UrlParamInjectMethod {
        APPEND {
            @Override
            public void inject(StringBuilder sb, String paramName, String paramPlaceHolder, String paramValue) {
                if (CommonUtils2.isEmptyText(paramValue)) {
                    CommonUtils2.logMessage("UrlParamInjectMethod.APPEND.inject didn't add param " + paramName + " due value is null or empty");
                    return;
                }
                appendEncodedParam(sb, paramName, paramValue);
            }
        },
        REPLACE {
            @Override
            public void inject(StringBuilder sb, String paramName, String paramPlaceHolder, String paramValue) {
                if (CommonUtils2.isEmptyText(paramValue)) {
                    CommonUtils2.logMessage("UrlParamInjectMethod.REPLACE.inject didn't replace place holder " + paramPlaceHolder + " due value is null or empty");
                    return;
                }
                replacePlaceholder(sb, paramPlaceHolder, escapeValue(paramValue));
            }
        };

        public abstract void inject(StringBuilder sb, String paramName, String paramPlaceHolder, String paramValue);
    }

    /**
     * This exception is an inner class, so it can only be created through an instance of the outer
     * class, as composeUrl does.
     */
    public class URLComposeException extends Exception {

        public URLComposeException(String msg) {
            super(msg);
        }
    }

}
