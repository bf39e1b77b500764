/*
 * Builds web addresses from base URLs kept in persistent storage, and opens the resulting pages.
 * Whenever a stored value is empty, a built-in default is used and an error is logged. Query
 * parameters are appended through BaseUrlBuilder, and addSignupParams chooses the sign-up set by
 * TwsSignupType. requestRestApiEndpoints fills the persistent base-URL store asynchronously, so
 * until its callback stores the "faq" entry, getFaqUrlFromMisc falls through to MiscUrlStorage and
 * then to its default.
 */
package atws.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import atws.shared.app.DeviceInfo;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.web.WebRequestParams;

import app.resources.AndroidResources;

import app.navigation.AppPlatformHolder;

import app.remote.CqeManager;
import app.remote.CqeServiceResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.links.Link;
import app.links.LinksListener;

import common.BaseUtils;

import utils.AppConfig;
import utils.BaseUrlBuilder;
import utils.Callback;
import utils.CommonUtils2;

import melneno.RestWebAppType;

/**
 * Common links utilities.
 */
public class LinksUtils {

    /**
     * Picks which query parameters addSignupParams adds: Individual, ContinueApplication and
     * Unknown each add their own set, while NonIndividual adds none.
     */
    public enum TwsSignupType {
        Individual, NonIndividual, ContinueApplication, Unknown
    }


    /**
     * The miscKey argument carries a URL value rather than a lookup key: when it is empty,
     * fallbackUrl substitutes the default, and the params are then appended to that base by
     * BaseUrlBuilder.
     */
    public static String appendParams(String miscKey, String fallbackUrl, Map<String, String> params) {
        final StringBuilder uri = new StringBuilder(fallbackUrl(miscKey, fallbackUrl));
        BaseUrlBuilder.appendParams(uri, params);
        return uri.toString();
    }

    public static String resolveProdOrNightly(String url) {
        // String.replace swaps every occurrence of the placeholder together with its trailing
        // slash, so "a/{prodOrNightly}/b" becomes "a/nightly/b" when the simulator flag is set and
        // "a/b" otherwise.
        return url.replace("{prodOrNightly}/", DeviceInfo.isSimulatorFlagged() ? "nightly/" : "");
    }

    public static String getHelpUrl() {
        return control.Control.isClientAm() ? "" : "https://www.broker.example/en/index.php?f=36735";
    }

    /**
     * Subclasses supply the remaining Callback methods; onError is implemented here and only logs
     * an error message.
     */
    public static abstract class UrlFetchCallback implements Callback<String> {

        @Override
        public void onError(String errorMsg) {
            CommonUtils2.logErrorMessage("Should not be called when fetching Url.");
        }
    }

    public static String getFaqUrlFromMisc() {
        // The base URL stored under "faq" by requestRestApiEndpoints wins; when it is empty, the
        // FAQ URL from MiscUrlStorage is tried and, failing that, the built-in default.
        String misc = TwsPersistentSettings.instance.getBaseUrl("faq");
        return BaseUtils.isEmpty(misc) ? fallbackUrl(MiscUrlStorage.getFaqUrl(), "https://www.broker.example/portal.proxy/v1/portal/faq/tag/") : misc;
    }

    public static String getGlobalTraderApplicationUrl() {
        return fallbackUrl(MiscUrlStorage.getSignUpUrl(), "https://www.broker.example/Universal/Application?globalTrader=T&ft=T");
    }

    public static String getImpactApplicationUrl() {
        // The "&ft=T" suffix is appended after the fallback choice, so a stored sign-up URL gets
        // it as well as the default, with no check for an existing query.
        return fallbackUrl(MiscUrlStorage.getSignUpUrl(), "https://www.broker.example/Universal/Application?impact=T") + "&ft=T";
    }

    public static String getPromoUrl() {
        // Three defaults are chosen by feature flags: impact with global trader, impact alone, and
        // neither; a stored promo URL overrides all of them.
        if (control.AllowedFeatures.isImpact()) {
            if (control.AllowedFeatures.isGlobalTrader()) {
                return fallbackUrl(MiscUrlStorage.getPromoUrl(), resolveProdOrNightly("https://api.broker.example/intimpact/{prodOrNightly}/globaltrader1/globaltrader.html#/promo/"));
            } else {
                return fallbackUrl(MiscUrlStorage.getPromoUrl(), resolveProdOrNightly("https://api.broker.example/intimpact/{prodOrNightly}/impact1/impact.html#/promo/"));
            }
        } else {
            return fallbackUrl(MiscUrlStorage.getPromoUrl(), resolveProdOrNightly("https://api.broker.example/intimpact/{prodOrNightly}/android1/android.html#/promo/"));
        }
    }

    public static String getHsbcDisclaimerUrl() {
        // A service response from CqeManager under this name supplies the disclaimer URL when it
        // is present and non-empty; otherwise the built-in default is returned.
        final CqeServiceResponse fakeResponse = CqeManager.getInstance().getService("hsbc_disclaimer");
        if (fakeResponse != null && BaseUtils.isNotEmpty(fakeResponse.getDisclaimerUrl())) {
            return fakeResponse.getDisclaimerUrl();
        }
        return "https://www.bank.example/terms/trader-disclaimer/";
    }

    public static String getSignupUrl(TwsSignupType signupType) {
        Map<String, String> params = new HashMap<>();
        addSignupParams(params, signupType);
        String fallBackUrl;
        // Continue-application requests use their own stored URL or a login default, so their base
        // is never empty when appendParams runs; other types use the stored sign-up URL, which
        // appendParams replaces with the application default only if empty. Individual, for
        // example, adds ibkr=T, ft=T and hardware_info.
        if (signupType == TwsSignupType.ContinueApplication) {
            fallBackUrl = MiscUrlStorage.getContinueApplicationUrl();
            if (BaseUtils.isEmpty(fallBackUrl)) {
                fallBackUrl = "https://ndcdyn.broker.example/sso/Login";
            }
        } else {
            fallBackUrl = MiscUrlStorage.getSignUpUrl();
        }
        return appendParams(fallBackUrl, "https://gdcdyn.broker.example/Universal/Application", params);
    }

    public static String fallbackUrl(String key, String fallbackUrl) {
        // The key parameter carries a URL value; an empty value is logged and replaced, so the
        // result is the fallback unless key has content.
        if (BaseUtils.isEmpty(key)) {
            CommonUtils2.logErrorMessage("Misc url is missing using fallback: " + fallbackUrl);
            key = fallbackUrl;
        }
        return key;
    }

    public static void openFaqPageWithIcon(final String tag, int iconResId) {
        // A zero resource id means no title; any other id is resolved to its string, which becomes
        // the page title.
        openFaqPage(tag, iconResId == 0 ? null : AndroidResources.getString(iconResId));
    }

    public static void openFaqPage(final String tag, final String title) {
        openFaqPageInternal(tag, title, false);
    }

    public static void openFaqPageInternal(final String tag, final String title, final boolean transparent) {
        // The page opens only from the current activity held by AppPlatformHolder; when that is
        // null the request is logged and nothing is opened.
        Activity currentActivity = AppPlatformHolder.getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.startActivity(LinksUtils.createFaqIntentWithTransparency(currentActivity, tag, title, null, transparent));
        } else {
            CommonUtils2.logErrorMessage("LinksUtils.openFAQ Failed to open FAQ page '" + tag + "' due absent activity");
        }
    }

    public static Intent createWebAppIntent(Context context, String miscId, String title, List<String> displayRules, Map<String, String> params) {
        Intent intent = new Intent(context, AppPlatformHolder.getActivityRouter().getWebAppActivityClass());
        // The whole request travels as one WebRequestParams extra, with miscId used directly as
        // the base URL and params as the query.
        intent.putExtra("atws.activity.webapp.url.data", new WebRequestParams()
                .setBaseUrl(miscId)
                .setTitle(title)
                .setDisplayRules(displayRules)
                .setUriQuery(params));
        return intent;
    }

    public static Intent createFaqIntent(Context context, final String tag, String title, List<String> displayRules) {
        return createFaqIntentWithTransparency(context, tag, title, displayRules, false);
    }

    public static Intent createFaqIntentWithTransparency(Context context, final String tag, String title, List<String> displayRules, boolean transparent) {
        // The FAQ base URL becomes the page base and the tag its relative part, so each tag opens
        // a different page under the same base; the transparency flag travels in a separate extra.
        final String baseUrl = getFaqUrlFromMisc();
        if (BaseUtils.isNotEmpty(baseUrl)) {
            Intent intent = new Intent(context, AppPlatformHolder.getActivityRouter().getWebAppActivityClass());
            intent.putExtra("atws.activity.webapp.url.data", new WebRequestParams()
                    .setBaseUrl(baseUrl)
                    .setRelUrl(tag)
                    .setTitle(title)
                    .setDisplayRules(displayRules));
            intent.putExtra("atws.activity.transparent", transparent);
            return intent;
        } else {
            CommonUtils2.logErrorMessage(String.format("'%s' misc url is missing using! Couldn't open FAQ page for '%s' tag.", "faq_tag", tag));
        }
        return null;
    }

    public static void openSignupPage() {
        Map<String, String> params = new HashMap<>();
        addSignupParams(params, TwsSignupType.Unknown);
        openUrlWithParams(MiscUrlStorage.getSignUpUrl(), "https://gdcdyn.broker.example/Universal/Application", null, params);
    }

    public static void openUrl(final String miscKey, final String fallbackUrl) {
        openUrlWithParams(miscKey, fallbackUrl, null, null);
    }

    public static void openUrlWithParams(final String miscKey, final String fallbackUrl, String title, final Map<String, String> params) {
        // The final URL, stored or default base plus parameters, is logged before it is handed on
        // with the title.
        String url = appendParams(miscKey, fallbackUrl, params);
        CommonUtils2.logMessageWithFlag(String.format("Opening %s", url), true);
        BaseUIUtil.canTradeSymbol(url, title);
    }

    public static void openWhyIbPage() {
        openUrl(MiscUrlStorage.getWhyIbUrl(), "https://www.broker.example/mobile/whyib.php");
    }

    public static String getRegistrationUrl() {
        return control.Control.isClientAm() ? "https://www.client-broker.example/en/index.php?f=43423"
                : "https://www.broker.example/en/index.php?f=43423";
    }

    public static void requestRestApiEndpoints() {
        // Requests six link names in one call; the answer arrives later in onLinks, so readers of
        // the stored base URLs see earlier values until then.
        control.LinksManager.getInstance().requestLinks(Arrays.asList("rest_telemetry", "eu_costs_report_ibkr", "faq", "fyifaq", "ibotticket", RestWebAppType.CES_and_RATING2.codeName()),
                new LinksListener() {
                    @Override
                    public void onLinks(Map<String, List<Link>> linksMap) {
                        // The telemetry link is stored through its own setter first and, because
                        // the loop below walks every returned key, stored again as a base URL.
                        Link link = CommonUtils2.isNotEmptyCollection(linksMap.get("rest_telemetry")) ? linksMap.get("rest_telemetry").get(0) : null;
                        final String linkLinkStr = link != null ? link.getResolvedUrl() : null;
                        if (!BaseUtils.isEmpty(linkLinkStr)) {
                            TwsPersistentSettings.instance.setRestTelemetryUrl(linkLinkStr);
                        } else {
                            CommonUtils2.logErrorMessage(String.format("LinksUtils.request-> '%s' failed: no links:%s",
                                    "rest_telemetry", linksMap));
                        }
                        // For each returned key only the first link's resolved URL is kept as that
                        // key's base URL; an empty list or URL is logged and leaves any previously
                        // stored value in place.
                        for (String key : linksMap.keySet()) {
                            link = CommonUtils2.isNotEmptyCollection(linksMap.get(key)) ? linksMap.get(key).get(0) : null;
                            final String linkStr = link != null ? link.getResolvedUrl() : null;
                            if (!BaseUtils.isEmpty(linkStr)) {
                                TwsPersistentSettings.instance.setBaseUrl(key, linkStr);
                            } else {
                                CommonUtils2.logErrorMessage(String.format("LinksUtils.request-> '%s' failed: no links:%s",
                                        key, linksMap));
                            }
                        }
                    }

                    @Override
                    public void report(String msg) {
                        CommonUtils2.logErrorMessage("LinksUtils.requestRestApiEndpoint can't receive link for REST API. Reason:" + msg);
                    }
                });
    }

    /**
     * Adds to the caller's map rather than building a new one, so keys already present under the
     * same names are overwritten.
     */
    public static void addSignupParams(final Map<String, String> params, TwsSignupType signupType) {
        if (signupType == TwsSignupType.Individual) {
            params.put("ibkr", "T");
            params.put("ft", "T");
            params.put("hardware_info", AppConfig.getInstance().getHardwareInfo());
        } else if (signupType == TwsSignupType.ContinueApplication) {
            params.put("c", "t");
        } else if (signupType == TwsSignupType.Unknown) {
            params.putAll(BaseUrlBuilder.defaultExcludedParams());
        }
    }
}
