package ssoserver;

import android.app.Activity;

import atws.shared.activity.login.LoginState;
import atws.shared.app.BaseClient;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;

import control.AllowedFeatures;

import app.ids.StringIds;

import app.links.Link;

import app.locale.LocalizedStrings;

import app.navigation.AppPlatformHolder;

import app.resources.AndroidResources;

import utils.CommonUtils2;
import utils.Logger;

import utils.BaseUrlBuilder;
import utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Representation of SSO (Single Sign-On) action.
 * <p>
 * An SSO link starts with {@code sso://} followed by {@code key=value} parameters separated by {@code &}.
 * <p>
 * Note that {@code action} is required but {@code service} is an optional parameter, the default value
 * "AM.LOGIN" will be used if no service specified.
 */
public class SsoAction implements Serializable {

    public static final Logger log = new Logger("SsoAction");

    // must be declared before any init
    public static final List<SsoAction> actions = new ArrayList<>();
    /**
     * May be null, as for taMobileReadonly, qrCodeActivate and feedback; a service taken from a
     * URL only applies when no registered action matches.
     */
    public final String service;
    /**
     * The registering constructor always passes true; only the four- and five-argument
     * constructors, or a webaccess URL parameter, can make it false.
     */
    public final boolean webAccess;
    public final boolean external;
    /**
     * Filled from the constructor, addParams, updateLink and initParams; copy() gives each copy
     * its own map, so changes to a copy's parameters do not reach the registered instance.
     */
    public final Map<String, String> params = new HashMap<>();
    public final String name;
    /**
     * Starts equal to name for all constructors except the six-argument one, and can later be
     * replaced by updateLink; it is the code sent to the server, while name stays the lookup key.
     */
    public String action;
    /**
     * Set only by updateLink, and only for external actions or when the link resolves to an
     * http(s) address.
     */
    public String url;

    /**
     * Holds a localized label for several predefined actions; fromSsoUrl overrides it on a copy
     * only when a non-empty tag is passed.
     */
    public String tag;
    public Class<? extends Activity> activity;
    public boolean enabled = true;

    public static boolean isWebAppAction(SsoAction action) {
        // Compares the action codes, not the names, so an action whose code was remapped to the
        // web-app code also counts.
        return action != null && CommonUtils2.equalStrings(webAppAction.getAction(), action.getAction());
    }

    public boolean showUi = true;
    /** A progress toast shows while the action authenticates; no action sets it yet. */
    public boolean progressToast;
    // the action works while the session is read-only
    public boolean readOnlyAllowed = false;
    public SsoActionBrowserType browserType = SsoActionBrowserType.INTERNAL;

    // Pre-defined SSO actions

    public static SsoAction taMobileReadonly = new SsoAction("TA_MOBILE_READONLY", (String) null);

    public static SsoAction taMarketData = new SsoAction("TA_MARKET_DATA", Default.SERVICE);
    public static SsoAction webAppAction = new SsoAction("WEB_APP_ACTION", Default.SERVICE);
    public static SsoAction cqeLogin = new SsoAction("CQE.LOGIN", Default.SERVICE);
    /**
     * The six-argument constructor lets the action code differ from the name; here the name
     * PEND_ACC_COMPLETE_IB_APP sends ACCT_MGMT_MAIN, and the static block registers it and adds
     * the default parameters.
     */
    public static SsoAction pendAccCompleteIbApp = new SsoAction("PEND_ACC_COMPLETE_IB_APP", "ACCT_MGMT_MAIN", null, true, null, false);
    public static SsoAction openPlusPendComplete = new SsoAction("OPEN_PLUS_PEND_COMPLETE_IB_APP", "OPEN_PLUS_PEND_COMPLETE_IB_APP", null, true, null, false);
    /**
     * Both action code and service are null here, so toString shows "NO action;" until updateLink
     * remaps it.
     */
    public static SsoAction appComplete = new SsoAction("APP_COMPLETE", null, null, true, null, false);
    public static SsoAction lorvaviaHelpTool = new SsoAction("LORVAVIA_HELP_TOOL", "LORVAVIA.UTL", AndroidResources.getString(StringIds.lorvaviaHelpTool));
    /**
     * Built with the four-argument constructor, so it is not registered and a link naming it
     * yields a new unregistered action instead of a copy.
     */
    public static SsoAction qrCodeActivate = new SsoAction("QR_CODE_ACTIVATE", (String) null, false, null).setEnabled(false);
    public static SsoAction feedback = new SsoAction("FEEDBACK", (String) null).setEnabled(false);
    public static SsoAction accountSettings = new SsoAction("ACCOUNT_SETTINGS", Default.SERVICE, AndroidResources.getString(StringIds.accountSettings));
    public static SsoAction accountSettingsPage = new SsoAction("AccountSettings", Default.SERVICE, true, null);
    public static SsoAction emailVerification = new SsoAction("EMAIL_VERIFICATION", Default.SERVICE);
    public static SsoAction impactIbToIa = new SsoAction("IMPACT_IB_TO_IA", Default.SERVICE).setEnabled(false);
    /**
     * Neither impactInvest nor csWebTicket below is registered, because the five-argument
     * constructor does not add to the list.
     */
    public static SsoAction impactInvest = new SsoAction("IMPACT_INVEST", Default.SERVICE, true, new HashMap<String, String>(), AndroidResources.getString(StringIds.impactInvest)).setEnabled(false);
    public static final SsoAction settings = new SsoAction("Settings", Default.SERVICE);
    public static final SsoAction taTradePerm = new SsoAction("TA_TRADE_PERM", Default.SERVICE);
    public static final SsoAction taFundAccount = new SsoAction("TA_FUND_ACCOUNT", Default.SERVICE);
    public static final SsoAction csWebTicket = new SsoAction("CS_WEB_TICKET", Default.SERVICE, true, null, AndroidResources.getString(StringIds.lorvaviaHelpTool));
    public static final SsoAction viewTransHistory = new SsoAction("VIEW_TRANS_HISTORY", Default.SERVICE);
    public static final SsoAction taTradePermBeta = new SsoAction("TA_TRADE_PERM_BETA", Default.SERVICE);
    public static final SsoAction closeAccount = new SsoAction("CLOSE_ACCOUNT", Default.SERVICE);
    public static final SsoAction eventTrader = new SsoAction("EVENT_TRADER", Default.SERVICE);
    public static final SsoAction crypto = new SsoAction("CRYPTO", Default.SERVICE, AndroidResources.getString(StringIds.crypto));
    public static final SsoAction cryptoPlus = new SsoAction("CRYPTO_PLUS", Default.SERVICE);
    public static final SsoAction ipoSubscription = new SsoAction("IpoSubscription", Default.SERVICE, AndroidResources.getString(StringIds.ipoSubscription));
    /**
     * The activity class is carried over by copy(), so copies made in fromSsoUrl keep it.
     */
    public static final SsoAction recurrInv = new SsoAction("RECURR_INV", Default.SERVICE, LocalizedStrings.translate(LocalizedStrings.recurringInvestments)).setActivity(AppPlatformHolder.getActivityRouter().torviTecActivity());
    public static final SsoAction REUTERS2 = new SsoAction("REUTERS2", Default.SERVICE).setReadOnlyAllowed(true);
    public static final SsoAction PORTFOLIO_ANALYST = new SsoAction("PORTFOLIO_ANALYST", Default.SERVICE);
    public static final SsoAction completeApplicationHelper = new SsoAction("COMPLETE_APPLICATION_HELPER", Default.SERVICE);
    public static final SsoAction completeApplicationForm = new SsoAction("COMPLETE_APPLICATION_FORM", Default.SERVICE);
    public static final SsoAction accountManagementDashboard = new SsoAction("ACCOUNT_MANAGEMENT_DASHBOARD", Default.SERVICE);
    public static final SsoAction hostedWebApp = new SsoAction("HOSTED_WEB_APP", Default.SERVICE);
    public static final SsoAction rmPortfolioAnalystPdfReports = new SsoAction("RM_PORTFOLIO_ANALYST_PDF_REPORTS", Default.SERVICE, AndroidResources.getString(StringIds.portfolioAnalystReports));

    public SsoAction(String name, String service) {
        this(name, service, (String) null);
    }

    public SsoAction(String name, String service, String tag) {
        // Chains into the registering constructor with external false, so every action built
        // through this or the two-argument form lands in the registry.
        this(name, service, false);
        this.tag = tag;
    }

    public String getService() {
        return service;
    }

    public SsoAction(String name, String service, boolean external) {
        // Passes the name as the action code and enables web access before registering this
        // instance.
        this(name, name, service, true, null, external);
        actions.add(this);
    }

    public SsoAction(String name, String service, boolean webAccess, Map<String, String> params, String tag) {
        this(name, name, service, webAccess, params, false);
        this.tag = tag;
    }

    public SsoAction(String name, String service, boolean webAccess, Map<String, String> params) {
        this(name, name, service, webAccess, params, false);
    }

    /**
     * Does not register the instance; callers that need fromSsoUrl or updateLinks to find it must
     * add it to actions themselves, as the static block does.
     */
    public SsoAction(String name, String action, String service, boolean webAccess, Map<String, String> params, boolean external) {
        this.name = name;
        this.action = action;
        this.service = service;
        this.webAccess = webAccess;
        // A null map leaves params empty; otherwise the entries are copied, so later changes to
        // the caller's map have no effect here.
        if (params != null) this.params.putAll(params);
        this.external = external;
    }

    public SsoAction setShowUi(boolean showUi) {
        this.showUi = showUi;
        return this;
    }

    public SsoAction setReadOnlyAllowed(boolean readOnlyAllowed) {
        this.readOnlyAllowed = readOnlyAllowed;
        return this;
    }

    public boolean isReadOnlyAllowed() {
        return readOnlyAllowed;
    }

    public boolean isShowUi() {
        return showUi;
    }

    public SsoAction setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static boolean showsProgressToast(SsoAction action) {
        return action != null && action.progressToast;
    }

    public static boolean isActionEnabled(SsoAction action) {
        return action != null && action.isEnabled();
    }

    public static boolean matchesName(String name, SsoAction action) {
        // Throws if action is null; fromSsoUrl only passes registry entries, which are all
        // non-null.
        return action.getName().equals(name);
    }

    static {
        // Runs after every field initializer above it, so these three six-argument actions are
        // appended at the end of the registry.
        actions.add(pendAccCompleteIbApp);
        actions.add(openPlusPendComplete);
        actions.add(appComplete);
        // One map is passed to four actions, but addParams copies its entries into each action's
        // own map, so they share no state.
        Map<String, String> defaultParams = new HashMap<>(BaseUrlBuilder.defaultExcludedParams());
        emailVerification.addParams(defaultParams);
        pendAccCompleteIbApp.addParams(defaultParams);
        openPlusPendComplete.addParams(defaultParams);
        appComplete.addParams(defaultParams);
        Map<String, String> accStParams = new HashMap<>();
        accStParams.put("config", "VirtualFxPortfolioTracking");
        accountSettingsPage.addParams(accStParams);
    }

    public static SsoAction getEventTraderAction() {
        // Works on a copy so the shared eventTrader keeps its INTERNAL browser type for other
        // callers.
        return eventTrader.copy().setBrowserType(SsoActionBrowserType.EXTERNAL);
    }

    public static Map<String, String> parseSsoParams(String url) {
        Map<String, String> params = new HashMap<>();
        // A non-sso link yields an empty map, which makes fromSsoUrl log a missing action and
        // return null.
        if (!isSsoUrl(url)) return params;
        String ssoParams = url.substring(Default.LINK_PREFIX.length());
        parseParamsFrom(url, params, ssoParams);
        return params;
    }

    public static void parseParams(Map<String, String> params, String ssoParams) {
        parseParamsFrom(null, params, ssoParams);
    }

    public static void parseParamsFrom(String url, Map<String, String> params, String ssoParams) {
        // Each '?' becomes '&' before splitting, so "action=X?foo=1" gives the pairs action=X and
        // foo=1; the url argument is used only to label error logs.
        StringUtils.split(ssoParams.replace(Default.PARAM_START.charAt(0), Default.PARAM_DELIMETER.charAt(0)), Default.PARAM_DELIMETER)
                .stream()
                .map(SsoAction::parseParam)
                .forEach(p -> putSsoParam(params, url, ssoParams, p));
    }

    public static List parseParam(String v) {
        return StringUtils.split(v, Default.PARAM_EQ);
    }

    public static void putSsoParam(Map<String, String> params, String url, String ssoParams, List v) {
        // Only tokens that split into exactly two parts are stored; "flag" or "a=b=c" is logged
        // and skipped without stopping the rest.
        if (v.size() == 2) {
            params.put((String) v.get(0), (String) v.get(1));
        } else {
            // Logs the full url when one was given, otherwise the raw parameter string.
            log.err(".parseSsoParams Encountered problem parsing SSO params: " + BaseUIUtil.buildTaggedMessage(CommonUtils2.isNotEmpty(url) ? url : ssoParams));
        }
    }

    public static boolean isPendingCompleteAction(SsoAction action) {
        // Uses identity, so copies made by fromSsoUrl or copy() do not match even when equal by
        // name and action.
        return action == pendAccCompleteIbApp || action == openPlusPendComplete;
    }

    /**
     * Returns the authentication URL to use for the given SSO action.
     */
    public static String getActionUrl(SsoAction action) {
        // Only the action equal to crypto gets the fixed address; every other action uses the
        // authenticate URL from the client instance.
        return CommonUtils2.equalObjects(crypto, action) ? "https://www.broker.example/sso/AuthenticateTWS" : BaseClient.instance().getSsoAuthenticateUrl();
    }

    /**
     * Without the restriction every SSO link is allowed; with it only the close account action is.
     */
    public static boolean isSsoUrlAllowed(String ssoUrl) {
        if (!AllowedFeatures.isRestrictedMode()) {
            return true;
        }
        // fromSsoUrl returns null for a malformed link, and closeAccount.equals(null) is false, so
        // such links are refused in restricted mode.
        SsoAction ssoAction = fromSsoUrl(ssoUrl, null);
        return closeAccount.equals(ssoAction);
    }

    public static boolean isCloseAccountUrl(String url) {
        return closeAccount.equals(fromSsoUrl(url, null));
    }

    /**
     * Gets the SSO action corresponding to the given URL.
     *
     * @param ssoUrl URL in SSO format
     * @return SSO action or {@code null} if the given URL does not represent valid SSO action.
     */
    public static SsoAction fromSsoUrl(String ssoUrl, String tag) {
        Map<String, String> params = parseSsoParams(ssoUrl);

        String action = params.get(Default.PARAM_ACTION_KEY);
        String serviceStr = params.get(Default.PARAM_SERVICE_KEY);
        // A URL without service falls back to AM.LOGIN, but this value is used only when no
        // registered action matches.
        String service = serviceStr != null ? serviceStr : Default.SERVICE;

        SsoAction ssoAction = null;
        if (action != null) {
            String webAccessParam = params.get(Default.PARAM_WEBACCESS);
            // The control keys are removed so only the remaining pairs become request parameters
            // of the result.
            params.remove(Default.PARAM_ACTION_KEY);
            params.remove(Default.PARAM_SERVICE_KEY);
            params.remove(Default.PARAM_WEBACCESS);
            SsoAction template = actions
                    .stream()
                    .filter(candidate -> matchesName(action, candidate))
                    .findAny()
                    .orElse(null);
            if (template == null) {
                ssoAction = new SsoAction(action, service, !CommonUtils2.isNotEmpty(webAccessParam) || Boolean.TRUE.toString().equals(webAccessParam), params, tag);
            } else {
                // clones SsoAction
                ssoAction = template.copy()
                        .addParams(params);
                if (CommonUtils2.isNotEmpty(tag)) {
                    ssoAction.setTag(tag);
                }
            }
        } else {
            CommonUtils2.logErrorMessage("SSO parameter '" + Default.PARAM_ACTION_KEY + "' is missing in '" + ssoUrl + "'");
        }

        // Null only when the link has no action key, which includes every non-sso link.
        return ssoAction;
    }

    /**
     * Updates SSO actions from provided links.
     * <p>
     * Looks through all registered actions and updates them with corresponding links (if any).
     *
     * @param links links to update from
     */
    public static void updateLinks(List<Link> links) {
        for (SsoAction aSsoAction : actions) {
            // Only registered actions are updated, so unregistered ones such as
            // accountSettingsPage keep their constructor values.
            aSsoAction.updateLink(links);
        }
    }

    public final void updateLink(List<Link> links) {
        for (Link link : links) {
            String displayName = link.getDisplayName();
            // Matches the link's display name against name, not the current action code, so an
            // action stays findable after being remapped.
            if (this.name.equals(displayName)) {
                String rurl = link.getResolvedUrl();
                Map<String, String> params = new HashMap<>();
                if (rurl.startsWith(Default.LINK_PREFIX)) {
                    params = parseSsoParams(rurl);
                } else {
                    parseParamsFrom(rurl, params, rurl);
                }
                String actionStr = params.get(Default.PARAM_ACTION_KEY);
                if (actionStr != null) {
                    action = actionStr;
                    params.remove(Default.PARAM_ACTION_KEY);
                    log.log(BaseUIUtil.buildTaggedMessage(String.format(".updateLink SSO link '%s' action remapped to '%s'", this.name, actionStr)));
                }
                if (!params.isEmpty()) {
                    // Merged into the long-lived registered instance, so parameters from earlier
                    // updates stay unless replaced by the same key.
                    this.params.putAll(params);
                    log.log(BaseUIUtil.buildTaggedMessage(String.format(".updateLink SSO link '%s' extraParams added: '%s'", this.name, params)));
                }

                if (isExternal()) {
                    url = rurl;
                    if (log.extLogEnabled())
                        log.log(BaseUIUtil.buildTaggedMessage(String.format(".updateLink SSO link: action '%s' was updated to use url=%s.", this.name, url)));
                } else if (isHttpUrl(rurl)) {
                    url = rurl;
                    if (log.extLogEnabled())
                        log.log(BaseUIUtil.buildTaggedMessage(String.format(".updateLink SSO link: action '%s' was updated to use (http|https) url=%s.", this.name, url)));
                }
                // Stops at the first matching link, so later links with the same display name are
                // ignored.
                break;
            }
        }
    }

    public static boolean isHttpUrl(String url) {
        return CommonUtils2.isNotEmpty(url) && url.matches(Default.HTTP_URL_PATTERN);
    }

    public static boolean isAmLoginService(String url) {
        // Compares against the default service code, so a service taken from a URL or constructor
        // qualifies only when it is exactly AM.LOGIN.
        return Default.SERVICE.equals(url);
    }

    public String getUrl() {
        return url;
    }

    public String getAction() {
        return action;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;

        final SsoAction that = (SsoAction) o;

        // Two actions are equal when both name and action code match, regardless of service,
        // params, url or flags; this is why a copy returned by fromSsoUrl equals closeAccount.
        return CommonUtils2.equalStrings(this.name, that.name) && CommonUtils2.equalStrings(this.action, that.action);
    }

    public Class<? extends Activity> getActivity() {
        return activity;
    }

    public SsoAction setActivity(Class<? extends Activity> activity) {
        this.activity = activity;
        return this;
    }

    public boolean isHelpOrWebApp() {
        // Relies on equals, so copies of these two actions also count, but a registry entry whose
        // code was remapped by updateLink would no longer match the other.
        return lorvaviaHelpTool.equals(this) ||
                webAppAction.equals(this);
    }

    public SsoAction setBrowserType(SsoActionBrowserType type) {
        browserType = type;
        return this;
    }

    public SsoActionBrowserType getBrowserType() {
        return browserType;
    }

    public SsoAction copy() {
        // The constructor already copies params into a fresh map, so the copy never shares its map
        // with this instance.
        SsoAction ssoAction = new SsoAction(name, action, service, webAccess, params, external);
        ssoAction.url = url;
        ssoAction.tag = tag;
        ssoAction.activity = activity;
        ssoAction.enabled = enabled;
        ssoAction.showUi = showUi;
        ssoAction.progressToast = progressToast;
        ssoAction.browserType = browserType;
        ssoAction.readOnlyAllowed = readOnlyAllowed;
        ssoAction.params.putAll(params);
        return ssoAction;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public SsoAction addParams(Map<String, String> params) {
        this.params.putAll(params);
        return this;
    }

    public String getTag() {
        return tag;
    }

    public SsoAction setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public void initParams(String ssoParams) {
        // Drops every earlier parameter, including the static-block defaults and ones merged by
        // updateLink, before setting the four client parameters.
        params.clear();
        String theme = ThemeUtils.getThemeName(AppPlatformHolder.getApplicationHolder().getApplication());
        params.put("lang", LoginState.getLanguage());
        params.put("IB_THEME", theme);
        params.put("IB_PLATFORM", "android");
        params.put("referrer", Default.REFERRER);
        if (ssoParams != null) {
            // Parsed pairs are added after the defaults, so "lang=fr&x=1" replaces the language
            // and adds x; the prefix is added only to make error logs show a full link.
            parseParamsFrom(Default.LINK_PREFIX + ssoParams, params, ssoParams);
        }
    }

    @Override
    public String toString() {
        // Produces for example "SsoAction:CRYPTO:CRYPTO;AM.LOGIN;", with "URL=...;" appended once
        // updateLink has set a URL.
        return SsoAction.class.getSimpleName() + ":" + name + ":" + (CommonUtils2.isNotEmpty(action) ? action + ";" : "NO action;") + (CommonUtils2.isNotEmpty(service) ? service + ";" : "") + (CommonUtils2.isNotEmpty(url) ? "URL=" + url + ";" : "");
    }

    public static boolean isSsoUrl(String link) {
        return link != null && link.toLowerCase().startsWith(Default.LINK_PREFIX);
    }

    public boolean hasActionOrUrl() {
        return CommonUtils2.isNotEmpty(action) || CommonUtils2.isNotEmpty(url);
    }

    public boolean isExternal() {
        return external;
    }

    private static class Default {
        /**
         * Shared by parsing, updateLink and initParams; isSsoUrl lowercases the link before
         * comparing against this lowercase prefix.
         */
        private static final String LINK_PREFIX = "sso://";
        private static final String PARAM_START = "?";
        private static final String PARAM_DELIMETER = "&";
        private static final String PARAM_EQ = "=";
        private static final String PARAM_SERVICE_KEY = "service";
        private static final String PARAM_ACTION_KEY = "action";
        private static final String PARAM_WEBACCESS = "webaccess";

        private static final String REFERRER = "tws-android";

        /**
         * Used when a URL omits the service and as the service of most predefined actions.
         */
        private static final String SERVICE = "AM.LOGIN";
        private static final String HTTP_URL_PATTERN = "^(http|https)://.*$";
    }
}
