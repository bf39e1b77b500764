package atws.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import app.uar.UarDataManager;

import account.AccountNotice;
import account.AllocationAccount;
import account.AllocationProperties;

import atws.activity.portfolio.PortfolioPageNames;
import atws.activity.portfolio.PortfolioPageSwitcher;
import atws.shared.activity.base.ActivityVisibilityListener;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.orders.OrderSizeSetter;
import atws.shared.activity.orders.OvernightTradingListener;
import atws.shared.app.BaseClient;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.selectcontract.RedirectTarget;
import atws.shared.ui.ComplianceAnnotationBinder;
import atws.shared.uar.UserAccessRight;
import atws.shared.web.FullscreenPolicy;
import atws.shared.web.Lens;
import atws.shared.web.WebAppRules;
import atws.shared.web.WebRequestParams;

import contract.OptionsWizardMode;

import control.AllowedFeatures;
import control.AppType;
import control.Control;
import control.Record;

import common.BaseUtils;
import utils.Logger;

import feature.fyi.lib.communication.FYIFields;

import app.fyi.FyiIntroActions;

import app.ids.StringIds;

import app.contract3.SecType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import app.nav.FragmentSwitcher;

import app.events.OptionChainIntents;

import app.records2.ContractInfo;
import app.records2.OptionsWizardParams;

import app.navigation.AppPlatformHolder;
import app.navigation.MultiIntentFactory;
import app.navigation.Reloadable;

import app.delayed.DelayedRecordSubscriber;

import app.launch.LaunchConfig;

import app.resources.AndroidResources;

import app.scanner.ScannerManager;

import app.alerts.SsoAuthenticator;

import ssoserver.SsoAction;

import utils.BaseUrlBuilder;
import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.Triple2;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;

import org.json.JSONArray;

/**
 * Mobile tools from mobile-tool link
 */
public enum MobileTool {
    /**
     * Offered only when AllowedFeatures.isImpact() is false; the link opens the activity class
     * supplied by the router and uses nothing from the URI.
     */
    MTA(FYIFields.ToolId.MTA.name()) {
        @Override
        public boolean isSupported() {
            return !AllowedFeatures.isImpact();
        }

        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            return new ToolIntent(new Intent(a_currentActivity, AppPlatformHolder.getActivityRouter().mtaActivity()));
        }
    },
    PORTFOLIO("prt") {
        // Predicate shared by the launcher and the visibility listener below, so both agree that
        // the target is reached as soon as any PortfolioPageSwitcher is in front.
        private boolean isTargetActivityReached(Activity a_activity) {
            return a_activity instanceof PortfolioPageSwitcher;
        }

        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            // With an active subscription the existing portfolio screen is brought up through the
            // launcher and told to show POSITIONS once visible. Returning null then makes the base
            // openTool call runAction, which this constant leaves as the empty default, so nothing
            // else is started.
            if (AppPlatformHolder.getSubscriptionManager().isActive()) {
                AppPlatformHolder.getLauncher().launchActivityWithCallback(a_currentActivity,
                        this::isTargetActivityReached,
                        new ActivityVisibilityListener() {
                            @Override
                            public void setActivityVisible(Activity a_activity, boolean a_visible) {
                                // Only the call that reports the activity as visible performs the
                                // switch to the POSITIONS page.
                                if (a_visible) {
                                    ((PortfolioPageSwitcher) a_activity).switchToPortfolioPage(PortfolioPageNames.POSITIONS, false);
                                }
                            }

                            @Override
                            public boolean isActivityVisible(Activity a_activity) {
                                return isTargetActivityReached(a_activity);
                            }
                        }
                );
                return null;
            }

            // Without an active subscription a fresh portfolio intent aimed at POSITIONS goes
            // through the normal openTool path.
            return new ToolIntent(AppPlatformHolder.getPortfolioNavigator().createPortfolioIntent(a_currentActivity, PortfolioPageNames.POSITIONS));
        }
    },
    ACCOUNT("acn") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // In the ATWS app this tool behaves exactly as ACCOUNT_BALANCES, including its null
            // result on a root activity, which openTool answers by calling this constant's
            // runAction; runAction below forwards to ACCOUNT_BALANCES too, so both halves stay
            // matched.
            return AppType.currentApp() == AppType.ATWS ?
                    ACCOUNT_BALANCES.getToolStartingIntent(a_activity, a_uri, a_context) :
                    new ToolIntent(new Intent(a_activity, AppPlatformHolder.getActivityRouter().accountActivity()));
        }

        @Override
        public void runAction(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Mirrors the split in getToolStartingIntent; other apps fall back to the empty
            // default action.
            if (AppType.currentApp() == AppType.ATWS) {
                ACCOUNT_BALANCES.runAction(a_activity, a_uri, a_context);
            } else {
                super.runAction(a_activity, a_uri, a_context);
            }
        }
    },
    ORDERS("ods") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            // Returns an intent only when the orders screen cannot be shown as a page in place;
            // otherwise null sends openTool on to runAction, which switches the root activity's
            // page.
            return tryToOpenTransactionsScreeenAsLeaf(a_currentActivity, OrdersTradesPageType.ORDERS);
        }

        @Override
        public void runAction(Activity a_activity, Uri a_uri, ToolContext a_context) {
            tryToSwitchToTransactionsScreen(a_activity, OrdersTradesPageType.ORDERS);
        }

        @Override
        public int startForResultCode() {
            // A code other than -1 makes openTool use startActivityForResult instead of
            // startActivity.
            return RequestCodes.ORDERS;
        }

        @Override
        public String featureFlagId() {
            // Reported by getToolsFeatureFlags together with isSupported, which for this constant
            // is the default true.
            return "supportsOdsLink";
        }
    },
    TRADES("tds") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            // Same leaf-or-page decision as ORDERS with the TRADES page type; TRADES has no result
            // code, so the screen starts with plain startActivity.
            return tryToOpenTransactionsScreeenAsLeaf(a_currentActivity, OrdersTradesPageType.TRADES);
        }

        @Override
        public void runAction(Activity a_activity, Uri a_uri, ToolContext a_context) {
            tryToSwitchToTransactionsScreen(a_activity, OrdersTradesPageType.TRADES);
        }
    },
    CALENDAR("cld") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            Intent intent = new Intent(a_activity, AppPlatformHolder.getActivityRouter().calendarActivity());
            WebRequestParams webRequestParams = new WebRequestParams();
            UrlParts urlParts = partsOfURL(a_uri);
            webRequestParams.setRelUrl(urlParts.getPath());
            webRequestParams.setExtraParamsFormatted(urlParts.getQuery());
            intent.putExtra("atws.activity.webapp.url.data", webRequestParams);
            ToolIntent ret = new ToolIntent(intent);
            // A new-task ToolIntent makes openTool keep the intent's flags instead of replacing
            // them with FLAG_ACTIVITY_SINGLE_TOP.
            ToolIntent.setNewTask(ret, true);
            return ret;
        }

        @Override
        public boolean isSupported() {
            // Needs both the calendar feature and SSO; if either is missing, openTool returns the
            // generic notSupported message.
            return Control.getInstance().getAllowedFeatures().isCalendar() && SsoAuthenticator.isSsoAvailable();
        }

        @Override
        public String featureFlagId() {
            return "supportsCalendar";
        }
    },
    SCANNERS("scn") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            return new ToolIntent(new Intent(a_currentActivity, AppPlatformHolder.getActivityRouter().scannersActivity()));
        }

        @Override
        public boolean isSupported() {
            return ScannerManager.isScannerAvailable();
        }
    },
    VIDEO("video") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            final Intent intent = new Intent(a_currentActivity, AppPlatformHolder.getActivityRouter().videoActivity());

            final List<String> params = getPathSegmentsFromURI(a_uri);
            if (CommonUtils2.isNotEmptyCollection(params)) {
                intent.putExtra("atws.activity.video.extra_video_feed_id", params.get(0));
            }
            return new ToolIntent(intent);
        }

        @Override
        public boolean isSupported() {
            return Control.getInstance().getAllowedFeatures().isShowWebNews();
        }
    },
    WATCHLIST("wls") {
        @Override
        public String openTool(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            // Replaces the whole base flow, so isSupported and getToolStartingIntent are not
            // consulted. The watchlist comes from the first path segment and is passed as its
            // index in WatchlistToCcpStorageMgr.
            final List<String> params = getPathSegmentsFromURI(a_uri);
            final Intent intent = new Intent(a_currentActivity, AppPlatformHolder.getActivityRouter().watchlistActivity());

            // In Impact mode the watchlist screen opens without any watchlist index, whatever the
            // path holds.
            if (AllowedFeatures.isImpact()) {
                return openTool(a_currentActivity, new ToolIntent(intent), a_uri, a_context);
            }

            // On a root activity the page is switched in place by runAction, so no activity is
            // started and null is returned.
            if (activityIsRoot(a_currentActivity) && !AllowedFeatures.isImpact()) {
                runAction(a_currentActivity, a_uri, a_context);
                return null;
            }

            if (!CommonUtils2.isEmptyCollection(params)) {
                final String id = params.get(0);
                final int idAsIndex = WatchlistToCcpStorageMgr.indexOfWatchlistId(id);
                // A known id is resolved at once: an id found at index 2 puts 2 into the extra and
                // the screen opens immediately.
                if (idAsIndex > -1) {
                    intent.putExtra("atws.form.quotes.id_or_name", idAsIndex);
                    return openTool(a_currentActivity, new ToolIntent(intent), a_uri, a_context);
                }

                // An unknown id is first added under a placeholder name and synced. The index is
                // looked up again inside the callback, and the screen opens only once BaseUIUtil
                // reports the UI ready, so this call returns null before anything is shown.
                WatchlistToCcpStorageMgr.addWatchlistAndSync(id, "TEMP_NAME", false, () -> {
                    intent.putExtra("atws.form.quotes.id_or_name", WatchlistToCcpStorageMgr.indexOfWatchlistId(id));
                    BaseUIUtil.runWhenReady(() -> {
                        openTool(a_currentActivity, new ToolIntent(intent), a_uri, a_context);
                    });
                });
                return null;
            }

            // A link with no path segments opens nothing and gives the user no message, only this
            // log line.
            s_logger.err("TwsLinkUtil.getTWSLinkIntent Can't create intent for WATCHLIST tool with page id info");

            return null;
        }

        @Override
        public void runAction(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Does nothing unless the activity is a root FragmentSwitcher outside Impact mode.
            // Without path segments the page is switched with an empty argument bundle.
            if (activityIsRoot(a_activity) && !AllowedFeatures.isImpact()) {
                final List<String> params = getPathSegmentsFromURI(a_uri);
                final Bundle arguments = new Bundle();
                if (!CommonUtils2.isEmptyCollection(params)) {
                    final String id = params.get(0);
                    final int idAsIndex = WatchlistToCcpStorageMgr.indexOfWatchlistId(id);
                    if (idAsIndex > -1) {
                        arguments.putInt("atws.form.quotes.id_or_name", idAsIndex);
                    } else {
                        // The index is filled in from the sync callback, and the page is switched
                        // from there once the UI is ready.
                        WatchlistToCcpStorageMgr.addWatchlistAndSync(id, "TEMP_NAME", false, () -> {
                            arguments.putInt("atws.form.quotes.id_or_name", WatchlistToCcpStorageMgr.indexOfWatchlistId(id));
                            BaseUIUtil.runWhenReady(() -> {
                                ((FragmentSwitcher) a_activity).switchPage(AppPlatformHolder.getActivityRouter().watchlistPage(), arguments);
                            });
                        });
                        return;
                    }
                }
                ((FragmentSwitcher) a_activity).switchPage(AppPlatformHolder.getActivityRouter().watchlistPage(), arguments);
            }
        }

        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            // Not used by this constant's own openTool, which builds its intents directly.
            return null;
        }
    },
    VELVATIA_FYI("fyi") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            // The first path segment is the item id. It goes to the bot activity inside the
            // parameters bundle, together with the fyi2 bot id and the start flag.
            final List<String> params = getPathSegmentsFromURI(a_uri);
            if (!CommonUtils2.isEmptyCollection(params)) {
                final Bundle arguments = new Bundle();
                arguments.putString("itemId", params.get(0));
                final Intent intent = new Intent(a_currentActivity, AppPlatformHolder.getActivityRouter().getBotActivityClass());
                intent.putExtra("atws.bot.intent.id", "fyi2");
                intent.putExtra("atws.bot.intent.parameters", arguments);
                intent.putExtra("fyi_bot_start", true);
                return new ToolIntent(intent);
            }
            // A missing item id yields an error-only ToolIntent, which the four-argument openTool
            // returns as the message string.
            s_logger.err("TwsLinkUtil.getTWSLinkIntent Can't create intent for VELVATIA tool. Bad params");

            return new ToolIntent(AndroidResources.getString(StringIds.velvatia_bad_params));
        }

        @Override
        public boolean isSupported() {
            return Control.getInstance().getAllowedFeatures().isVelvatia();
        }

        @Override
        public ToolIntent notSupported() {
            // Logs before returning the not-allowed message, unlike the default notSupported.
            s_logger.err("TwsLinkUtil.getTWSLinkIntent Can't create intent for VELVATIA tool. VelvaTia not allowed");
            return new ToolIntent(AndroidResources.getString(StringIds.velvatia_not_allowed));
        }
    },
    PORTFOLIO_NEWS("ptn") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            // Always the same fixed relative URL; the link's own path is ignored, though openTool
            // still copies its query into the intent extras.
            Intent intent = AppPlatformHolder.getActivityRouter().createWebIntent(a_currentActivity,
                    new WebRequestParams().setRelUrl("feeds/portfolio")
            );
            return new ToolIntent(intent);
        }

        @Override
        public boolean isSupported() {
            return !AllowedFeatures.isImpact();
        }
    },
    FEEDBACK("fbk") {

        @Override
        public boolean isSupported() {
            return !AllowedFeatures.isImpact();
        }

        @Override
        public String openTool(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Overriding openTool skips the base isSupported check, so it is repeated here; when
            // unsupported the link is dropped with null rather than a message.
            if (isSupported()) {
                FyiIntroActions.sendFeedbackTo(a_activity, a_uri.getQuery());
            }
            return null;
        }

        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            return null;
        }
    },
    IMPACT_LENS("idb") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            UrlParts lensUrlParts = partsOfURL(a_uri);
            String summaryDeepUrl = lensUrlParts.getPath();
            String query = lensUrlParts.getQuery();
            String url = BaseUtils.isNotEmpty(query) ? summaryDeepUrl + "?" + query : summaryDeepUrl;

            boolean urlPresent = BaseUtils.isNotEmpty(url);
            Intent intent;

            MultiIntentFactory factory = AppPlatformHolder.getIntentFactories();

            // The settings page matches only when the combined string equals Lens.IMPACT's
            // settings URL exactly, so any query keeps the link off this branch.
            if (urlPresent && Lens.IMPACT.settingsRelativeURL().equals(url)) {
                intent = factory.createDetailIntent(a_activity);
            } else {
                // Outside Impact mode, or with no url, the summary screen is used. In Impact mode
                // a url starting with popularLists picks the popular-lists screen and any other
                // url picks the impact screen.
                Intent intentSummary = factory.createSummaryIntent(a_activity);
                intent = urlPresent && AllowedFeatures.isImpact()
                        ? url.startsWith("popularLists")
                        ? new Intent(a_activity, AppPlatformHolder.getActivityRouter().popularListsActivity())
                        : new Intent(a_activity, AppPlatformHolder.getActivityRouter().impactActivity())
                        : intentSummary;

                // Rules are only touched when a url exists, so a bare link leaves the intent
                // without any display-rule extra.
                if (urlPresent) {
                    passRelativeURLToIntent(intent, url);

                    // applies the fullscreen display rules the page needs
                    List<String> displayRules = a_context.getDisplayRules();
                    // Because url includes the query, the disclosure rule applies only to a bare
                    // disclosure page, while the prefix checks below still match when a query is
                    // attached.
                    if (url.equals("disclosure")) {
                        displayRules = FullscreenPolicy.applyRule(displayRules, FullscreenPolicy.DISCLOSURE);
                    }
                    if (url.startsWith("share/")) {
                        displayRules = FullscreenPolicy.applyRule(displayRules, FullscreenPolicy.SHARE);
                    }
                    //popular list should not request account id from user
                    if (url.startsWith("popularLists")) {
                        intent.putExtra("atws.account.chooser_enabled", false);
                    }
                    // Stores the final list in the same WebRequestParams extra that carries the
                    // relative URL.
                    addDisplayRulesToIntentExtras(intent, displayRules);
                }
            }

            ToolIntent ret = new ToolIntent(intent);
            ToolIntent.setNewTask(ret, true);
            return ret;
        }

        @Override
        public boolean isSupported() {
            // Supported whenever a descriptor for the IMPACT_LENS web app is registered.
            return RestWebAppDescriptor.getDescriptor(RestWebAppType.IMPACT_LENS) != null;
        }

        @Override
        public ToolIntent notSupported() {
            return new ToolIntent(AndroidResources.getString(StringIds.impact_lens_not_supported));
        }

        @Override
        public int startForResultCode() {
            return RequestCodes.LENS;
        }
    },
    FIN_LENS("lens") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Only the path is used as the page address; unlike IMPACT_LENS the query is not
            // appended, although openTool still adds it as a separate extra.
            String solvaLixURL = partsOfURL(a_uri).getPath();
            boolean urlIsPresent = BaseUtils.isNotEmpty(solvaLixURL);
            Intent intent;

            MultiIntentFactory factory = AppPlatformHolder.getIntentFactories();

            // An exact match with Lens.FIN's settings URL opens the export intent, with no rules
            // or relative URL attached.
            if (urlIsPresent && Lens.FIN.settingsRelativeURL().equals(solvaLixURL)) {
                intent = factory.createExportIntent(a_activity);
            } else {
                intent = factory.createEditIntent(a_activity);
                if (urlIsPresent) {
                    passRelativeURLToIntent(intent, solvaLixURL);
                }

                //checks if we need to force fullscreen from displayRules
                List<String> displayRules = a_context.getDisplayRules();
                if (urlIsPresent && solvaLixURL.equals("disclosure")) {
                    displayRules = FullscreenPolicy.applyRule(displayRules, FullscreenPolicy.DISCLOSURE);
                }
                //when the rule is set, pass conid and exchange from the last path segment to the page.
                if (FullscreenPolicy.matches(WebAppRules.CONID_EXCHANGE, displayRules)) {
                    String conidNex = a_uri.getLastPathSegment();
                    if (BaseUtils.isNotEmpty(conidNex)) {
                        intent.putExtra("atws.activity.conidExchange", conidNex);
                    }
                }

                addDisplayRulesToIntentExtras(intent, displayRules);
            }
            ToolIntent ret = new ToolIntent(intent);
            ToolIntent.setNewTask(ret, true);
            return ret;
        }

        @Override
        public boolean isSupported() {
            return Control.getInstance().getAllowedFeatures().isSolvaLixWebApp();
        }

        @Override
        public ToolIntent notSupported() {
            return new ToolIntent(AndroidResources.getString(StringIds.fin_lens_not_supported));
        }

        @Override
        public int startForResultCode() {
            return RequestCodes.LENS;
        }
    },
    FXCONV("fxconv") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // The intent comes entirely from the platform's intent factory; nothing from the URI
            // is used here.
            return new ToolIntent(AppPlatformHolder.getIntentFactory().createIntent(a_activity));
        }

        @Override
        public boolean isSupported() {
            return Control.getInstance().getAllowedFeatures().isFxConversion();
        }

        @Override
        public ToolIntent notSupported() {
            // Shares CONVERT's feature-not-available message, so both conversion entries show the
            // same text.
            return CONVERT.notSupported();
        }

        @Override
        public int startForResultCode() {
            return RequestCodes.FX_CONVERSION;
        }

        @Override
        public boolean fullAuthRequired(List<String> a_displayRules) {
            // Forces openTool to start the screen through RoRwSwitchLogic.startIfConnected rather
            // than directly.
            return true;
        }
    },
    TRADE("fab") {
        @Override
        public String openTool(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Overrides openTool, so the started intent gets none of the extras or flags that the
            // four-argument openTool adds. A root FragmentSwitcher outside Impact mode switches to
            // the trade page with null arguments instead.
            if (AllowedFeatures.isImpact() || !activityIsRoot(a_activity)) {
                a_activity.startActivity(AppPlatformHolder.getIntentProvider().createLaunchIntent(a_activity));
            } else {
                ((FragmentSwitcher) a_activity).switchPage(AppPlatformHolder.getActivityRouter().tradePage(), null);
            }
            return null;
        }

        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            return null;
        }
    },
    RELOGIN_LIVE("relogin_live") {
        @Override
        public String openTool(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Needs a logged-in user, since isLoggedInRequires keeps its default of true, and
            // opens no screen.
            BaseClient.getInstance().resetAppState();
            return null;
        }

        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            return null;
        }
    },
    PHYSICAL_DELIVERY("physdel") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // BaseUIUtil builds the intent, it runs as a new task, and fullAuthRequired below
            // routes the start through RoRwSwitchLogic.
            ToolIntent ret = new ToolIntent(BaseUIUtil.createIntentForActivity(a_activity, AppPlatformHolder.getActivityRouter().physicalDeliveryActivity()));
            ToolIntent.setNewTask(ret, true);
            return ret;
        }

        @Override
        public boolean isSupported() {
            return Control.getInstance().getAllowedFeatures().isPhysicalDelivery();
        }

        @Override
        public boolean fullAuthRequired(List<String> a_displayRules) {
            return true;
        }
    },
    FAQ("faq") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            String faqTag = partsOfURL(a_uri).getPath();
            // getPath can yield null after escaping, so the tag is checked for null here. An empty
            // tag is logged and returns null, which runs the empty default action.
            if (faqTag != null && faqTag.length() > 0) {
                // LinksUtils builds the FAQ screen for the tag with the context's display rules; a
                // null intent from it becomes the open-failed message.
                Intent intent = LinksUtils.createFaqIntent(a_activity, faqTag, null, a_context.getDisplayRules());
                if (intent != null) {
                    ToolIntent ret = new ToolIntent(intent);
                    ToolIntent.setNewTask(ret, true);
                    return ret;
                }
                return new ToolIntent(AndroidResources.getString(StringIds.faq_open_failed));
            }
            s_logger.err("MobileTool.FAQ can't open FAQ due tag absent");
            return null;
        }

        // This is the only tool that opens without a login, because open skips the isLoggedIn
        // check when this returns false.
        @Override
        public boolean isLoggedInRequires() {
            return false;
        }
    },
    FYIFAQ(FYIFields.ToolId.FYIFAQ.name()) {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Needs both the stored fyifaq URL and at least one query parameter, and forwards the
            // parameters to the web app. An empty stored URL gives the failure message without
            // logging; an empty query logs first.
            String faqURL = MiscUrlStorage.getUrl("fyifaq");
            Map<String, String> params = BaseUrlBuilder.parseQueryParams(a_uri);

            if (BaseUtils.isNotEmpty(faqURL)) {
                if (!BaseUtils.isEmptyMap(params)) {
                    return createFaqContainerIntentKeepUriQuery(a_activity, faqURL, a_context.getDisplayRules(), params);
                } else {
                    s_logger.err(String.format("MobileTool->:%s failed to handle \"%s\" ", name(), a_uri));
                }
            }
            return new ToolIntent(AndroidResources.getString(StringIds.faq_open_failed));
        }
    },
    IBOTTICKET(FYIFields.ToolId.IBOTTICKET.name()) {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Same rules as FYIFAQ, using the stored ibotticket URL; the query is parsed again for
            // the call, which yields the same map.
            final Map<String, String> params = BaseUrlBuilder.parseQueryParams(a_uri);
            final String ibotticketURL = MiscUrlStorage.getUrl("ibotticket");

            if (BaseUtils.isNotEmpty(ibotticketURL)) {
                if (!BaseUtils.isEmptyMap(params)) {
                    return createFaqContainerIntentKeepUriQuery(a_activity, ibotticketURL, a_context.getDisplayRules(),
                            BaseUrlBuilder.parseQueryParams(a_uri));
                } else {
                    s_logger.err(String.format("MobileTool->:%s failed to handle \"%s\" ", name(), a_uri));
                }
            }
            return new ToolIntent(AndroidResources.getString(StringIds.faq_open_failed));
        }
    },
    REFER("refer") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // The start intent comes from a LaunchConfig built on the current activity.
            return new ToolIntent(new LaunchConfig(a_activity).getStartIntent());
        }

        @Override
        public boolean isSupported() {
            // No activity is available at support-check time, so the LaunchConfig is built from
            // the application object.
            return new LaunchConfig(AppPlatformHolder.getApplicationHolder().getApplication()).isFeatureAllowed();
        }

        @Override
        public ToolIntent notSupported() {
            return new ToolIntent(AndroidResources.getString(StringIds.refer_not_supported));
        }
    },
    NEWS("news") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            String relUrl = partsOfURL(a_uri).getPath();
            // The exact path tradeWorldwide opens a dedicated screen. Any other path, including an
            // empty one, is loaded as a relative web URL with the context's display rules.
            if ("tradeWorldwide".equals(relUrl)) {
                return new ToolIntent(AppPlatformHolder.getTradeWorldwideIntentFactory().createIntent(a_activity));
            }
            Intent intent = AppPlatformHolder.getActivityRouter().createWebIntent(a_activity,
                    new WebRequestParams().setDisplayRules(a_context.getDisplayRules()).setRelUrl(relUrl)
            );
            ToolIntent ret = new ToolIntent(intent);
            ToolIntent.setNewTask(ret, true);
            return ret;
        }

        @Override
        public boolean isSupported() {
            return Control.getInstance().getAllowedFeatures().isShowWebNews() && SsoAuthenticator.isSsoAvailable();
        }

        @Override
        public String featureFlagId() {
            return "supportsNews";
        }
    },
    CONTRACT_SEARCH("csrch") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            // Opens the contract selection screen; the link's path is ignored, and its query
            // reaches the screen only through openTool's query extra.
            return new ToolIntent(SelectContractIntents.baseIntent(a_currentActivity));
        }
    },
    SET_QTY("setqty") {
        @Override
        public String openTool(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // The size comes from the size query parameter and goes to whichever activity is
            // current now, not a_activity. For size=2.5 the order size becomes 2.5. A missing
            // parameter makes Double.parseDouble throw NullPointerException and a non-number
            // throws NumberFormatException; both are only logged.
            String sizeString = a_uri.getQueryParameter("size");
            Activity currentActivity = AppPlatformHolder.getCurrentActivity();
            // Any other current activity ignores the link and no message is returned.
            if (currentActivity instanceof OrderSizeSetter) {
                try {
                    ((OrderSizeSetter) currentActivity).setOrderSize(Double.parseDouble(sizeString));
                } catch (NumberFormatException | NullPointerException e) {
                    s_logger.err("Malformed mobile tool 'setqty' link. Could not parse size. uri=" + a_uri);
                }
            }
            return null;
        }

        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            return null;
        }
    },
    CARBON_OFFSETS("co2") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Starts from an empty WebRequestParams when the new intent carries none, then sets
            // the path as the relative URL.
            Intent intent = new Intent(a_activity, AppPlatformHolder.getActivityRouter().getCyneFenActivity());

            WebRequestParams params = WebHtmlUtil.getWebAppUrlData(intent.getExtras());
            if (params == null) {
                params = new WebRequestParams();
            }
            String url = partsOfURL(a_uri).getPath();
            params.setRelUrl(url);
            List<String> displayRules = a_context.getDisplayRules();
            // A disclosure prefix is enough here, so disclosure/details also gets the DISCLOSURE
            // fullscreen rule; an empty url keeps the context's rules unchanged.
            params.setDisplayRules(BaseUtils.isNotEmpty(url) && url.startsWith("disclosure") ? FullscreenPolicy.applyRule(
                    displayRules,
                    FullscreenPolicy.DISCLOSURE
            ) : displayRules);
            intent.putExtra("atws.activity.webapp.url.data", params);
            ToolIntent ret = new ToolIntent(intent);
            ToolIntent.setNewTask(ret, true);
            return ret;
        }

        @Override
        public boolean isSupported() {
            return AllowedFeatures.isImpactCyneFen();
        }

        @Override
        public ToolIntent notSupported() {
            return new ToolIntent(AndroidResources.getString(StringIds.carbon_offsets_not_supported));
        }

        @Override
        public boolean fullAuthRequired(List<String> a_displayRules) {
            return true;
        }
    },

    CARBON_OFFSETS_TRANSACTION_HISTORY("co2tx") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Opens the orders and trades screen on its carbon transactions page as a transparent
            // activity; no page switching happens, even on a root activity.
            return new ToolIntent(new OrdersTradesIntentBuilder(OrdersTradesPageType.CARBON_TRANSACTIONS)
                    .setTransparent(true)
                    .buildIntent(a_activity)
            );
        }

        @Override
        public boolean isSupported() {
            return AllowedFeatures.isImpactCyneFen();
        }

        @Override
        public ToolIntent notSupported() {
            return new ToolIntent(AndroidResources.getString(StringIds.carbon_offsets_not_supported));
        }
    },
    OPTION_EXPIRATION("oep") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            return new ToolIntent(new Intent(a_activity, AppPlatformHolder.getActivityRouter().optionExpirationActivity()));
        }

        @Override
        public boolean isSupported() {
            // Needs Impact mode plus the features-helper flag, the same pair as the Impact
            // option-chain check.
            return AllowedFeatures.isImpact() && AllowedFeatures.isFeaturesHelperFlag();
        }

        @Override
        public ToolIntent notSupported() {
            return new ToolIntent(AndroidResources.getString(StringIds.option_expiration_not_supported));
        }
    },
    OPTION_CHAIN("och") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Only a bare link opens the chain chooser here; anything with a path or query returns
            // null, so openTool runs runAction instead.
            if (uriPathMissedOrRoot(a_uri)) {
                Intent intent = null;
                if (AllowedFeatures.isImpact()) {
                    // Impact mode picks an options underlying through contract selection.
                    // Otherwise the default chain intent gets the DO_NOT_ADD wizard mode, passed
                    // as its ordinal.
                    intent = SelectContractIntents.createDerivativeIntent(a_activity, RedirectTarget.OPTIONS, SecType.OPTIONS);
                } else {
                    intent = OptionChainIntents.defaultIntent(a_activity);
                    intent.putExtra("atws.intent.option.wizard.mode", OptionsWizardMode.DO_NOT_ADD.ordinal());
                }
                return new ToolIntent(intent);
            }
            return null;
        }

        @Override
        public boolean isSupported() {
            return isIBKRMobileOptionChain() || isImpactOptionChain();
        }

        @Override
        public ToolIntent notSupported() {
            return new ToolIntent(AndroidResources.getString(StringIds.option_chain_not_supported));
        }

        private boolean uriPathMissedOrRoot(Uri a_uri) {
            String path = a_uri.getPath();
            return (BaseUtils.isEmpty(path) || "/".equals(path)) && a_uri.getQueryParameterNames().isEmpty();
        }

        @Override
        public void runAction(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Guards direct calls; through openTool a bare link never gets here, because
            // getToolStartingIntent has already returned an intent.
            if (uriPathMissedOrRoot(a_uri)) {
                return;
            }

            // openSettings is read from the link but honoured only in Impact mode; the other
            // branch always passes false.
            String conid = a_uri.getQueryParameter("conid");
            boolean openSettings = CommonUtils2.toBoolean(a_uri.getQueryParameter("openSettings"));
            if (AllowedFeatures.isImpact()) {
                // When option exercise is disabled the chain is not opened; the context's
                // subscription is refreshed instead.
                if (Control.getInstance().getAllowedFeatures().isOptionExerciseDisabled()) {
                    requestOptionsPermissions(a_context);
                } else {
                    openOptionsChain(conid, openSettings, a_activity, a_uri, a_context);
                }
            } else {
                openOptionsChain(conid, false, a_activity, a_uri, a_context);
            }
        }

        private void openOptionsChain(String a_conid, boolean openSettings, Activity a_activity, Uri a_uri, ToolContext a_context) {
            // The chain opens only after the conid's record arrives with the chain contract and
            // underlying fields. It then goes through the four-argument openTool, so the usual
            // extras, flags and auth rules apply.
            if (BaseUtils.isNotEmpty(a_conid)) {
                new DelayedRecordSubscriber(new FlagSet(MarketField.CHAIN_CONTRACT, MarketField.CHAIN_UNDERLYING))
                        .subscribe(a_conid, record -> {
                            openTool(
                                    a_activity,
                                    new ToolIntent(AppPlatformHolder.getActivityClassProvider().createOrderIntent(
                                            a_activity,
                                            ContractInfo.Factory.create(a_conid, openSettings)
                                    )),
                                    a_uri,
                                    a_context
                            );
                        });
            } else {
                // Without a conid nothing opens and the user gets no message.
                s_logger.err(".OPTION_CHAIN.runAction can't start tool. conid query param was not found");
            }
        }

        @Override
        public String featureFlagId() {
            return "supportsNakedOch";
        }
    },
    FUNDAMENTALS("fundamentals") {
        private ToolIntent getDiscoverStartingIntent(Activity a_activity, Uri a_uri) {
            // Checks the DISCOVER descriptor and SSO on top of FUNDAMENTALS' own isSupported,
            // which openTool checks first, so a discover link needs both descriptors.
            if (isSupportedDiscover()) {
                String containerId = a_uri.getQueryParameter("container_id");
                // container_id may be absent, in which case null is passed to the factory.
                return new ToolIntent(AppPlatformHolder.getIntentFactoryArg().createIntent(a_activity, containerId));
            }
            return notSupported();
        }

        private boolean isSupportedDiscover() {
            return RestWebAppDescriptor.getDescriptor(RestWebAppType.DISCOVER) != null && SsoAuthenticator.isSsoAvailable();
        }

        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            UrlParts p = partsOfURL(a_uri);
            String appName = p.getPath();

            // The whole path is compared with the DISCOVER code name, so only a link whose entire
            // path is that name takes the discover branch.
            if (RestWebAppType.DISCOVER.codeName().equals(appName)) {
                return getDiscoverStartingIntent(a_activity, a_uri);
            }

            // Holdings and source come only from a record in the context: holdings [A, B] become
            // A,B and the source becomes CD. Without a record both stay null.
            Record record = a_context.getRecord();

            String holdings = null;
            String source = null;
            if (record != null) {
                List<String> holdingList = record.getHoldingList();
                holdings = holdingList != null ? String.join(",", holdingList) : null;
                source = "CD";
            }

            // The page path is sent as a hash route, so path ratios becomes #/ratios, and the
            // query is passed separately.
            Intent intent = AppPlatformHolder.getOrderIntentFactory().createIntent(
                    a_activity,
                    "#/" + p.getPath(),
                    null,
                    holdings,
                    null,
                    a_context.getTitle(),
                    source,
                    p.getQuery()
            );
            // A null intent is treated as a missing FUNDAMENTALS descriptor and answered with the
            // not-supported message.
            if (intent == null) {
                s_logger.err("Can't open webapp url, FUNDAMENTALS webapp descriptor is missing.");
                return notSupported();
            }

            return new ToolIntent(intent);
        }

        @Override
        public boolean isSupported() {
            return RestWebAppDescriptor.getDescriptor(RestWebAppType.FUNDAMENTALS) != null && SsoAuthenticator.isSsoAvailable();
        }

        @Override
        public ToolIntent notSupported() {
            return new ToolIntent(AndroidResources.getString(StringIds.fundamentals_not_supported));
        }
    },
    OPTION_WIZARD("owiz") {
        @Override
        public boolean isSupported() {
            return Control.getInstance().getAllowedFeatures().isOptionsWizard();
        }

        @Override
        public ToolIntent notSupported() {
            return new ToolIntent(AndroidResources.getString(StringIds.options_wizard_not_supported));
        }

        @Override
        public void runAction(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // All three values come from the query. Every supported link ends up here, because
            // getToolStartingIntent returns null.
            String conid = a_uri.getQueryParameter("conid");
            String legSecType = a_uri.getQueryParameter("legSecType");
            String symbol = a_uri.getQueryParameter("symbol");
            if (AllowedFeatures.isImpact() && Control.getInstance().getAllowedFeatures().isOptionExerciseDisabled()) {
                requestOptionsPermissions(a_context);
            } else {
                // Without a conid the user first picks an options underlying. With one, the trade
                // screen opens directly into the wizard with the given leg type and symbol, either
                // of which may be null.
                ToolIntent toolIntent = BaseUtils.isEmpty(conid) ?
                        new ToolIntent(SelectContractIntents.createDerivativeIntent(a_activity, RedirectTarget.OPTIONS_WIZARD, SecType.OPTIONS)) :
                        new ToolIntent(AppPlatformHolder.getActivityClassProvider().createTradeIntent(a_activity, new OptionsWizardParams(conid, legSecType, symbol)));
                openTool(
                        a_activity,
                        toolIntent,
                        a_uri,
                        a_context);
            }
        }

        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            return null;
        }
    },
    OVERNIGHT_TRADING("overnight") {
        @Override
        public String openTool(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Acts on the current activity from AppPlatformHolder, and only when it implements
            // OvernightTradingListener; otherwise the link does nothing.
            Activity currentActivity = AppPlatformHolder.getCurrentActivity();
            if (currentActivity instanceof OvernightTradingListener) {
                ((OvernightTradingListener) currentActivity).switchToOvernightTrading();
            }
            return null;
        }

        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            return null;
        }
    },
    MARKETS("markets") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Outside Impact mode on a root activity the result is null, so runAction switches to
            // the markets page in place; elsewhere the markets activity is started.
            return AllowedFeatures.isImpact() || !activityIsRoot(a_activity) ? new ToolIntent(new Intent(a_activity, AppPlatformHolder.getActivityRouter().marketsActivity())) : null;
        }

        @Override
        public ToolIntent notSupported() {
            return new ToolIntent(AndroidResources.getString(StringIds.markets_not_supported));
        }

        @Override
        public void runAction(Activity a_activity, Uri a_uri, ToolContext a_context) {
            if (!AllowedFeatures.isImpact() && activityIsRoot(a_activity)) {
                ((FragmentSwitcher) a_activity).switchPage(AppPlatformHolder.getActivityRouter().marketsPage(), null);
            }
        }

        // Always supported, so notSupported above is not reached through openTool.
        @Override
        public boolean isSupported() {
            return true;
        }
    },
    CONVERT("convert") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            return null;
        }

        @Override
        public ToolIntent notSupported() {
            return new ToolIntent(AndroidResources.getFormattedString(StringIds.feature_not_available, AndroidResources.getString(StringIds.currency_conversion)));
        }

        @Override
        public String openTool(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Shows the fragment through the activity's support fragment manager. Activities that
            // are not a FragmentActivity get nothing and no message, and isSupported is not
            // checked here.
            if (a_activity instanceof FragmentActivity) {
                AppPlatformHolder.showFragment(((FragmentActivity) a_activity).getSupportFragmentManager(), a_activity, "clspcsh");
            }
            return null;
        }
    },
    DEPOSIT("bankTransfer") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            return null;
        }

        @Override
        public boolean isSupported() {
            // Supported only once AppPlatformHolder reports ready; getToolStartingIntent then
            // returns null, which always leads to runAction.
            return AppPlatformHolder.isReady();
        }

        @Override
        public void runAction(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // All the work is delegated to AppPlatformHolder.attachActivity; the URI and context
            // are unused.
            AppPlatformHolder.attachActivity(a_activity);
        }
    },
    ANNOTATE_FIELD("annotateField") {
        @Override
        public String openTool(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // The id query parameter names the notice shown in the annotation dialog. No screen is
            // started and the context is unused.
            String id = a_uri.getQueryParameter("id");
            if (BaseUtils.isNotEmpty(id)) {
                s_logger.log("opening annotateField bottomsheet for id=" + id, true);
                ComplianceAnnotationBinder.showAnnotationDialog(AccountNotice.ofText(id), "BalancePage", "");
            } else {
                s_logger.err("annotateField url has no id QueryParameter: " + a_uri);
            }
            return null;
        }

        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            return null;
        }

    },
    ACCOUNT_DEPOSIT("account_deposit") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            // Behaves as DEPOSIT in every step and differs only by id and feature flag.
            return DEPOSIT.getToolStartingIntent(a_currentActivity, a_uri, a_context);
        }

        @Override
        public boolean isSupported() {
            return DEPOSIT.isSupported();
        }

        @Override
        public void runAction(Activity a_activity, Uri a_uri, ToolContext a_context) {
            DEPOSIT.runAction(a_activity, a_uri, a_context);
        }

        @Override
        public String featureFlagId() {
            return "supportsAccountDeposit";
        }
    },
    ACCOUNT_WITHDRAW("account_withdraw") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            return null;
        }

        @Override
        public boolean isSupported() {

            // Needs SSO and the FINANCIAL_OUTBOUND access right. This check feeds the
            // supported-tool lists and the feature flag; the openTool override below does not
            // consult it.
            return SsoAuthenticator.isSsoAvailable() && UarDataManager.INSTANCE.hasRight(UserAccessRight.FINANCIAL_OUTBOUND);
        }

        @Override
        public ToolIntent notSupported() {
            return new ToolIntent(AndroidResources.getFormattedString(StringIds.feature_not_available, AndroidResources.getString(StringIds.withdraw_funds)));
        }

        @Override
        public String openTool(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Asks SsoAuthenticator to fetch and process the link URL for this tool's id; nothing
            // is started here directly.
            SsoAuthenticator.requestUrlViaLinksAndProcess(a_activity, toolId());
            return null;
        }

        @Override
        public String featureFlagId() {
            return "supportsAccountWithdraw";
        }
    },
    FXCONV_BOTTOMSHEET("fxconvBottomsheet") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            // Every step is forwarded to CONVERT, so only the id and feature flag differ;
            // isSupported stays at the default true.
            return CONVERT.getToolStartingIntent(a_currentActivity, a_uri, a_context);
        }

        @Override
        public ToolIntent notSupported() {
            return CONVERT.notSupported();
        }

        @Override
        public String openTool(Activity a_activity, Uri a_uri, ToolContext a_context) {
            return CONVERT.openTool(a_activity, a_uri, a_context);
        }

        @Override
        public String featureFlagId() {
            return "supportsFxConv";
        }
    },
    CLOSE_POSITION("close_position") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            return new ToolIntent(new Intent(a_currentActivity, AppPlatformHolder.getActivityRouter().closePositionActivity()));
        }

        @Override
        public boolean isSupported() {
            // Requires the close-all feature, a current account, allocation details and permission
            // within those details; any missing piece means unsupported.
            if (Control.getInstance().getAllowedFeatures().isCloseAllEnabled()) {
                AllocationAccount allocationAccount = Control.getInstance().getAccount();
                if (allocationAccount != null) {
                    AllocationProperties prop = allocationAccount.getAllocationDetails();
                    return prop != null && prop.isClosePositionAllowed();
                }
            }
            return false;
        }

        @Override
        public String featureFlagId() {
            return "supportsClosePosition";
        }

        @Override
        public boolean fullAuthRequired(List<String> a_displayRules) {
            return true;
        }
    },
    ACCOUNT_BALANCES("balances") {
        @Override
        public ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_toolContext) {
            // An activity is started unless the current one is root and the portfolio navigator
            // supports the BALANCES page; in that case null leads to runAction switching the page.
            return !activityIsRoot(a_activity) || !AppPlatformHolder.getPortfolioNavigator().isPageSupported(PortfolioPageNames.BALANCES) ?
                    new ToolIntent(new Intent(a_activity, AppPlatformHolder.getActivityRouter().balancesActivity())) : null;
        }

        @Override
        public boolean isSupported() {
            return AppType.currentApp() == AppType.ATWS;
        }

        @Override
        public void runAction(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // The page switch needs a root activity that is also a PortfolioPageSwitcher;
            // otherwise nothing happens.
            if (activityIsRoot(a_activity) && a_activity instanceof PortfolioPageSwitcher) {
                ((PortfolioPageSwitcher) a_activity).switchToPortfolioPage(PortfolioPageNames.BALANCES, true);
            }
        }

        @Override
        public String featureFlagId() {
            return "supportsBalances";
        }
    },
    FORECAST_TRADER("et") {
        @Override
        public String featureFlagId() {
            // The flag name depends on the feature state: 1 or 2 give supportsForecastTrader,
            // while null, 0, negatives and values above 2 give supportsEventTrader. The state is
            // read again on every call.
            Integer state = FeaturesHelper.getInstance().getForecastTraderState();
            return state != null && state > 0 && state <= 2 ? "supportsForecastTrader" : "supportsEventTrader";
        }

        @Override
        public boolean isSupported() {
            return Control.getInstance().getAllowedFeatures().isUserApplicationStatusChecked();
        }

        @Override
        public void runAction(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Delegates to SSO with the event trader action; getToolStartingIntent returns null,
            // so this runs for every supported link.
            SsoAuthenticator.launchSsoDefault(a_activity, SsoAction.getEventTraderAction());
        }

        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            return null;
        }
    },
    STOCK_SCANNERS("stk_scn") {
        @Override
        public boolean isSupported() {
            return Control.getInstance().getAllowedFeatures().isStockScanners();
        }

        @Override
        public void runAction(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // Delegates to the platform app starter with the activity; the URI and context are
            // unused.
            AppPlatformHolder.getAppStarter().startApp(a_activity);
        }

        @Override
        public String featureFlagId() {
            return "supportsStkScn";
        }

        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            return null;
        }
    },
    OPTION_ANALYSIS("optAnalysis") {
        @Override
        public boolean isSupported() {
            return FeaturesHelper.getInstance().isShowOptionAnalysis() && SsoAuthenticator.isSsoAvailable();
        }

        @Override
        public void runAction(Activity a_activity, Uri a_uri, ToolContext a_context) {
            // A missing conid also ends in the catch, since Integer.parseInt(null) throws
            // NumberFormatException; for conid=12345 option analysis opens for 12345.
            String conidString = a_uri.getQueryParameter("conid");
            try {
                int conid = Integer.parseInt(conidString);
                AppPlatformHolder.getOpenHandler().openOptionAnalysis(a_activity, conid);
            } catch (NumberFormatException e) {
                s_logger.err(".optAnalysis.runAction can't parse string: " + conidString + " to integer");
            }
        }

        @Override
        public String featureFlagId() {
            return "supportsOptAnalysis";
        }

        @Override
        public ToolIntent getToolStartingIntent(Activity a_currentActivity, Uri a_uri, ToolContext a_context) {
            return null;
        }
    }
    ;

    /**
     * Shared by every constant and by the static helpers.
     */
    private static final Logger s_logger = new Logger("MobileTool");

    /**
     * Link id of the tool; it is the host part of url() and is matched ignoring case by
     * getMobileToolByToolId.
     */
    private final String m_toolId;
    /**
     * Root means the activity can switch pages itself; many tools switch pages in place there and
     * start a separate activity everywhere else.
     */
    private static boolean activityIsRoot(Activity a_activity) {
        return a_activity instanceof FragmentSwitcher;
    }

    private static void addDisplayRulesToIntentExtras(Intent a_intent, List<String> a_rules) {
        // Reuses the WebRequestParams already stored under the web-app key, or a new one, and
        // stores it back so the intent carries the rules either way.
        WebRequestParams data = a_intent.getParcelableExtra("atws.activity.webapp.url.data");
        if (data == null) {
            data = new WebRequestParams();
        }
        data.setDisplayRules(a_rules);
        a_intent.putExtra("atws.activity.webapp.url.data", data);
    }

    private static ToolIntent createFaqContainerIntentKeepUriQuery(Activity a_activity, String a_faqURL, List<String> a_displayRules, Map<String, String> a_params) {
        // The parsed query parameters are handed to the web-app intent, and the result always runs
        // as a new task.
        Intent intent = LinksUtils.createWebAppIntent(a_activity, a_faqURL, null, a_displayRules, a_params);
        ToolIntent ret = new ToolIntent(intent);
        ToolIntent.setNewTask(ret, true);
        return ret;
    }

    public static JSONArray getJSONArrayOfSupportedTools() {
        // Ids of the supported tools in declaration order; isSupported is evaluated at call time,
        // so the array reflects the current features.
        final JSONArray ret = new JSONArray();
        for (final MobileTool tool : values()) {
            if (tool.isSupported()) {
                ret.put(tool.toolId());
            }
        }
        return ret;
    }

    public static MobileTool getMobileToolByToolId(String a_toolId) {
        // Returns the first constant whose id matches ignoring case, or null when none does.
        for (final MobileTool tool : values()) {
            if (CommonUtils2.equalsIgnoreCaseNullable(tool.toolId(), a_toolId)) {
                return tool;
            }
        }
        return null;
    }

    private static List<String> getPathSegmentsFromURI(Uri a_uri) {
        // A null URI is logged and yields null, which callers treat as having no segments.
        if (a_uri == null) {
            s_logger.err("MobileTool.WATCHLIST.getPathSegmentsFromURI no params to create intent");
            return null;
        }

        return a_uri.getPathSegments();
    }

    public static List<FYIFields.ToolId> getSupportedTools() {
        // Only ids that FYIFields.ToolId recognises are kept; unknown ids map to INVALID and are
        // dropped.
        List<FYIFields.ToolId> ret = new ArrayList<>();
        for (MobileTool tool : MobileTool.values()) {
            if (tool.isSupported()) {
                FYIFields.ToolId mres = FYIFields.ToolId.fromString(tool.toolId());
                if (mres != FYIFields.ToolId.INVALID) {
                    ret.add(mres);
                }
            }
        }
        return ret;
    }

    public static Stream<Pair<String, Boolean>> getToolsFeatureFlags() {
        // The stream is lazy, so featureFlagId and isSupported run only when it is consumed.
        // featureFlagId runs twice for each kept tool, once for the filter and once for the pair.
        return Arrays.stream(values())
                .filter(t -> BaseUtils.isNotEmpty(t.featureFlagId()))
                .map(mobileTool -> new Pair<>(mobileTool.featureFlagId(), mobileTool.isSupported()));

    }

    /**
     * Option-chain check used outside Impact mode: it requires option exercise to be allowed.
     */
    private static boolean isIBKRMobileOptionChain() {
        return !AllowedFeatures.isImpact() && Control.getInstance().getAllowedFeatures().isOptionExerciseAllowed();
    }

    /**
     * Option-chain check used in Impact mode; it is the same condition as OPTION_EXPIRATION's
     * support.
     */
    private static boolean isImpactOptionChain() {
        return AllowedFeatures.isImpact() && AllowedFeatures.isFeaturesHelperFlag();
    }

    public static UrlParts partsOfURL(Uri a_uri) {
        final String query = a_uri.getQuery();

        String path = a_uri.getPath();

        // Only one leading slash is removed, so a path of //a becomes /a.
        if (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }

        final String uri = a_uri.toString();
        String anchor = null;

        int anchorIdx = uri.indexOf("#");
        // The anchor is everything after the first # in the full string. It stays null when # is
        // the last character: the pre-increment moves past the #, and then the bound check fails.
        if (anchorIdx > -1 && (++anchorIdx) < uri.length()) {
            anchor = uri.substring(anchorIdx);
        }

        return new UrlParts(path, query, anchor);
    }

    private static void passRelativeURLToIntent(Intent a_intent, String relUrl) {
        // When no WebRequestParams extra exists, a new one is stored first and then filled, so the
        // relative URL lands in the object the intent holds.
        Bundle extras = a_intent.getExtras();
        WebRequestParams data = WebHtmlUtil.getWebAppUrlData(extras);
        if (data == null) {
            data = new WebRequestParams();
            a_intent.putExtra("atws.activity.webapp.url.data", data);
        }

        data.setRelUrl(relUrl);
    }

    private static Intent prepareOrdersAndTradesIntent(Context a_context, OrdersTradesPageType a_pageType) {
        // Both leaf intents and in-place page switches use this; the page switch only borrows the
        // extras.
        return new OrdersTradesIntentBuilder(a_pageType).setTransparent(true).buildIntent(a_context);
    }

    private static void requestOptionsPermissions(ToolContext a_context) {
        // Only a Reloadable subscription is refreshed; a null subscription or any other kind makes
        // this a no-op.
        final BaseSubscription subscription = a_context.getSubscription();
        if (subscription instanceof Reloadable) {
            ((Reloadable) subscription).refresh();
        }
    }

    private static ToolIntent tryToOpenTransactionsScreeenAsLeaf(
            Activity a_currentActivity,
            OrdersTradesPageType a_pageType
    ) {
        AppSettings settings = UserPersistentStorage.getInstance();

        // An intent is built when the activity is not root, no settings exist, or the bottom menu
        // lacks transactions; otherwise null tells openTool that runAction should switch the page
        // instead.
        return !activityIsRoot(a_currentActivity) || settings == null || !settings.hasBottomMenuTransactions() ?
                new ToolIntent(prepareOrdersAndTradesIntent(a_currentActivity, a_pageType)) :
                null;

    }

    private static void tryToSwitchToTransactionsScreen(Activity a_activity, OrdersTradesPageType a_pageType) {
        // Mirrors the condition above, so for the same activity and settings only one of the two
        // acts.
        if (activityIsRoot(a_activity)) {
            AppSettings settings = UserPersistentStorage.getInstance();
            if (settings != null && settings.hasBottomMenuTransactions()) {
                ((FragmentSwitcher) a_activity).switchPage(
                        AppPlatformHolder.getActivityRouter().ordersTradesPage(),
                        prepareOrdersAndTradesIntent(a_activity, a_pageType).getExtras()
                );
            }
        }
    }

    /**
     * Default message naming the tool id, used by openTool when isSupported is false.
     */
    public ToolIntent notSupported() {
        return new ToolIntent(AndroidResources.getFormattedString(StringIds.tool_not_supported, toolId()));
    }

    /**
     * Entry point for links. When the tool needs a login and none exists, it returns the
     * login-required message without opening anything; otherwise it returns whatever openTool
     * returns.
     */
    public final String open(Activity a_activity, Uri a_uri, ToolContext a_context) {
        return isLoggedInRequires() ? (Control.getInstance().isLoggedIn() ? openTool(
                a_activity,
                a_uri,
                a_context
        ) : AndroidResources.getString(StringIds.login_required)) : openTool(a_activity, a_uri, a_context);
    }

    /**
     * Supported tools get a ToolIntent from getToolStartingIntent; null means the tool acts in
     * place through runAction and nothing is returned. Unsupported tools get notSupported's
     * error-only ToolIntent, which the overload turns into the returned message.
     */
    public String openTool(Activity a_activity, Uri a_uri, ToolContext a_context) {
        ToolIntent intent;
        if (isSupported()) {
            intent = getToolStartingIntent(a_activity, a_uri, a_context);
            if (intent == null) {
                runAction(a_activity, a_uri, a_context);
                return null;
            }
        } else {
            intent = notSupported();
        }

        return openTool(a_activity, intent, a_uri, a_context);

    }

    /**
     * Starts the intent held by a_intentData with shared extras. The ToolIntent, a_uri and
     * a_context must be non-null, since each is dereferenced.
     */
    public String openTool(Activity a_activity, ToolIntent a_intentData, Uri a_uri, ToolContext a_context) {
        // An error-only ToolIntent stops here, and its message, which may be null, goes back to
        // the caller.
        if (ToolIntent.getIntent(a_intentData) == null) {
            s_logger.err("MobileTool.openTool(...) doesn't do anything, because MobileTool.getToolStartingIntent(...) returned null. toolId = " + toolId());
            return ToolIntent.getErrorMessage(a_intentData);
        }
        // setFlags replaces any flags already on the intent with SINGLE_TOP; new-task intents keep
        // their flags as built.
        if (!ToolIntent.getNewTask(a_intentData)) {
            ToolIntent.getIntent(a_intentData).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        ToolIntent.getIntent(a_intentData).setAction(Intent.ACTION_MAIN);
        // Every started screen receives the id of the tool that opened it, and is marked as not
        // opened in root and as transparent.
        ToolIntent.getIntent(a_intentData).putExtra("atws.tws.link.tool", toolId());
        ToolIntent.getIntent(a_intentData).putExtra("open_in_root", false);
        ToolIntent.getIntent(a_intentData).putExtra("atws.activity.transparent", true);

        final String query = a_uri.getQuery();
        if (BaseUtils.isNotEmpty(query)) {
            ToolIntent.getIntent(a_intentData).putExtra("atws.uri.query", query);
        }

        final String conidExchange = a_uri.getUserInfo();
        if (BaseUtils.isNotEmpty(conidExchange)) {
            ToolIntent.getIntent(a_intentData).putExtra("atws.uri.conidex", conidExchange);
        }

        // -1 selects plain startActivity. Any other value becomes the request code, and then the
        // context must be an Activity for the cast to succeed.
        final int resultCode = startForResultCode();

        ResultCallback<Context> callback =
                resultCode > -1
                        ? (ctx) -> ((Activity) ctx).startActivityForResult(ToolIntent.getIntent(a_intentData), resultCode)
                        : (ctx) -> ctx.startActivity(ToolIntent.getIntent(a_intentData));

        // Tools that need full authentication defer the start to RoRwSwitchLogic with the same
        // callback; others start at once.
        if (fullAuthRequired(a_context.getDisplayRules())) {
            RoRwSwitchLogic.startIfConnected(a_activity, null, callback);
        } else {
            callback.deliver(a_activity);
        }
        return null;
    }

    public String toolId() {
        return m_toolId;
    }

    public String url() {
        return "tws://" + m_toolId;
    }

    /**
     * A ToolIntent with an intent starts a screen, one with only a message reports that message,
     * and null hands control to runAction.
     */
    public abstract ToolIntent getToolStartingIntent(Activity a_activity, Uri a_uri, ToolContext a_context);

    /**
     * Checked by open; only FAQ returns false.
     */
    public boolean isLoggedInRequires() {
        return true;
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Called by openTool when getToolStartingIntent returns null; this default does nothing.
     */
    public void runAction(Activity a_activity, Uri a_uri, ToolContext a_context) {
    }

    /**
     * Any value above -1 is used as the request code for startActivityForResult.
     */
    public int startForResultCode() {
        return -1;
    }

    /**
     * Null or empty keeps the tool out of getToolsFeatureFlags.
     */
    public String featureFlagId() {
        return null;
    }

    /**
     * The overrides shown return true without looking at the rules.
     */
    public boolean fullAuthRequired(List<String> a_displayRules) {
        return false;
    }

    /**
     * Holds the path, query and anchor as the first, second and third values; the getters pass
     * stored values through BaseUtils.notNull.
     */
    public static class UrlParts extends Triple2<String, String, String> {

        public UrlParts(String a_path, String a_query, String a_anchor) {
            super(a_path, a_query, a_anchor);
        }

        public String getQuery() {
            return BaseUtils.notNull(super.getValTwo());
        }

        public String getPath() {
            return BaseUtils.notNull(super.getValOne());
        }
    }

    private MobileTool(String a_toolId) {
        m_toolId = a_toolId;
    }

    /**
     * Details the caller supplies for one link. openTool reads the display rules for the auth
     * decision; record and subscription default to null, and the tools that use them check for
     * absence.
     */
    public interface ToolContext {
        List<String> getDisplayRules();

        default Record getRecord() {
            return null;
        }

        default BaseSubscription<?> getSubscription() {
            return null;
        }

        String getTitle();
    }

    /**
     * Holds either an intent to start or an error message, never both from its constructors. Only
     * MobileTool can create one, and the static accessors need a non-null instance.
     */
    public static class ToolIntent {
        public final Intent intent;
        /**
         * Can change after construction through setNewTask; openTool reads it to decide whether to
         * apply SINGLE_TOP.
         */
        public boolean newTask;
        public final String errorMessage;

        private ToolIntent(Intent a_intent) {
            intent = a_intent;
            errorMessage = null;
        }

        private ToolIntent(String a_errorMessage) {
            intent = null;
            errorMessage = a_errorMessage;
        }

        public static Intent getIntent(ToolIntent a_inst) {
            return a_inst.intent;
        }

        public static boolean getNewTask(ToolIntent a_inst) {
            return a_inst.newTask;
        }

        /**
         * Returns the value just assigned.
         */
        public static boolean setNewTask(ToolIntent a_inst, boolean a_isNewTask) {
            return a_inst.newTask = a_isNewTask;
        }

        public static String getErrorMessage(ToolIntent a_inst) {
            return a_inst.errorMessage;
        }
    }
}
