package atws.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.links.Link;
import app.links.LinksListener;
import app.navigation.ActivityClassProvider;
import app.navigation.ActivityLauncher;
import app.navigation.ActivityRouter;
import app.navigation.ActivityStringHandler;
import app.navigation.AppPlatform;
import app.navigation.ApplicationHolder;
import app.navigation.BottomSheetFactory;
import app.navigation.ComplexIntentFactory;
import app.navigation.ContextChecker;
import app.navigation.ContextIntHandler;
import app.navigation.ContextRunner;
import app.navigation.ContextTargetAction;
import app.navigation.DialogFactory;
import app.navigation.IntentFactory;
import app.navigation.IntentFactoryWithArg;
import app.navigation.IntentProvider;
import app.navigation.MultiIntentFactory;
import app.navigation.PortfolioNavigator;
import app.navigation.RecordHandler;
import app.navigation.ReportIntentFactory;
import app.navigation.SessionController;
import app.navigation.SubscriptionManager;
import app.platform.AtwsPlatform;
import app.platform.ClientController;
import app.records2.ContractInfo;
import app.records2.OptionsWizardParams;
import app.columnids.FlagSet;
import app.columnids.MarketField;

import atws.impact.lens.ImpactLensSettingsWebAppActivity;
import atws.impact.lens.imp.ImpactImpLensWebAppActivity;
import atws.impact.solvalix.ImpactSolvaLixWebAppActivity;
import atws.activity.base.Refreshable;
import atws.activity.bulletin.BulletinFragmentDialog;
import atws.activity.combo.OptionChainActivity;
import app.platform.LoginSubscription;
import atws.activity.converter.ConverterActivity;
import atws.activity.deposit.DepositBottomSheetFragment;
import atws.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment;
import atws.activity.fenlemex.ScannersWebAppActivity;
import atws.activity.melneno.restapiwebapp.discover.DiscoverActivity;
import atws.activity.melneno.restapiwebapp.tradeworldwide.TradeWorldwideActivity;
import atws.activity.melneno.restapiwebapp.lens.fin.SolvaLixWebAppActivity;
import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebActivity;
import atws.activity.melneno.restapiwebapp.lens.settings.LensSettingsWebAppActivity;
import atws.activity.melneno.restapiwebapp.optanalysis.OptAnalysisActivity;
import atws.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import atws.activity.portfolio.PortfolioContainerActivity;
import atws.activity.portfolio.PortfolioPageNames;
import atws.activity.portfolio.PortfolioPages;
import atws.activity.tortarex.TwsTortaRexWebAppActivity;
import atws.impact.app.unsupported.UnsupportedContractBottomSheetDialog;
import atws.impact.contractdetails3.components.ImpactTradingRestrictedBottomSheetDialog;
import atws.impact.dialogs.tradelaunchpad.ImpactTradeLaunchpadBottomSheet;
import atws.impact.orders.OrderStatusBottomSheetDialogFragment;
import atws.activity.contractdetails.EnableTradeSso;
import atws.shared.activity.base.ActivityVisibilityListener;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.fyi.FyiDialogController;
import atws.shared.fyi.NotificationMode;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.Lens;
import atws.shared.web.WebRequestParams;

import com.raltara.service.PushConnectionHandler;
import com.raltara.service.PushListener;

import control.AllowedFeatures;
import control.Control;
import control.LinksManager;
import control.Record;
import java.util.List;
import java.util.Map;
import login.LoginCredentials;
import melneno.RestWebAppType;
import startup.ContextInitializer;
import trading.Action;
import utils.AppConfig;
import utils.CommonUtils2;
import utils.Predicate2;

/**
 * The app's platform: every navigation and session component that shared code reaches through
 * AppPlatformHolder, built on the app's own screens.
 */
public class TwsPlatform implements AppPlatform {
    private static final String BULLETINS_TAG = "BULLETINS";

    private final TwsApp m_app;
    private final ActivityRouter m_router = new TwsActivityRouter();
    /** Subscriptions register here from the first screen on, before the platform is initialised. */
    private final app.platform.SubscriptionManager m_subscriptions = new app.platform.SubscriptionManager();
    private String m_appName;
    private PushListener m_pushListener;

    /** The shown activity is tracked here: it is the current activity until it is paused. */
    public TwsPlatform(TwsApp app) {
        m_app = app;
        app.registerActivityLifecycleCallbacks(new LifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                DialogFactory.setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (getCurrentActivity() == activity) {
                    DialogFactory.setCurrentActivity(null);
                }
            }
        });
    }

    @Override public boolean isInitialized() { return AtwsPlatform.isInitialized(); }
    @Override public boolean isStrictMode() { return AppConfig.getInstance().isDebug(); }
    @Override public void setAppName(String name) { m_appName = name; }
    @Override public Activity getCurrentActivity() { return DialogFactory.getCurrentActivity(); }
    @Override public void initPlatform(BaseTwsPlatform.PlatformContext applicationContext) { AtwsPlatform.init(applicationContext); }

    @SuppressWarnings("unchecked")
    @Override public Class<Activity> getMainClass() { return (Class<Activity>) (Class<?>) m_router.getRootActivityClass(); }

    /** The currency conversion (or close currency) sheet; the URL is the origin of the order (e.g. "clspcsh"). */
    @Override
    public void showFragment(FragmentManager supportFragmentManager, Activity activity, String url) {
        ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(supportFragmentManager, activity, url);
    }

    /** The deposit of funds for the activity: the deposit sheet, or the one deposit action available. */
    @Override public void attachActivity(Activity activity) { DepositBottomSheetFragment.depositOrShowDialog(activity); }
    /** The credentials of a login that the app starts itself (the demo, an auto-login): they become the current ones, and the login starts. */
    @Override public void setLoginResult(LoginCredentials loginCredentials) { LoginCredentials.setCurrent(loginCredentials); ClientController.getInstance().getLoginSubscription().login(loginCredentials); }

    /** Opens the web page of the target from any context, the application's included. */
    @Override
    public ContextTargetAction getContextAction() {
        return (context, target) -> context.startActivity(m_router.createWebIntent(context, new WebRequestParams().setRelUrl(target))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override public ActivityRouter getActivityRouter() { return m_router; }
    @Override public SessionController getSessionController() { return ClientController.getInstance(); }
    @Override public IntentFactory getIntentFactory() { return context -> ConverterActivity.getStartIntent(context, null); }

    /** The trading-restricted reasons of a record. */
    @Override
    public RecordHandler getRecordDisplay() {
        return new RecordHandler() {
            @Override
            public void showRecord(FragmentActivity activity, Record record) {
                ImpactTradingRestrictedBottomSheetDialog.newInstance(EnableTradeSso.toHtmlText(record.getSupportedTimeZones()))
                    .show(activity.getSupportFragmentManager(), "TRADING_INELIGIBILITY_REASONS_TAG");
            }

            @Override
            public FlagSet getRecordFactory() {
                return new FlagSet(MarketField.RESTRICTED, MarketField.INELIGIBILITY_REASONS);
            }
        };
    }

    /** A record the app can't show: the unsupported contract sheet. */
    @Override
    public RecordHandler getRecordHandler() {
        return new RecordHandler() {
            @Override
            public void showRecord(FragmentActivity activity, Record record) {
                UnsupportedContractBottomSheetDialog.showDialog(activity, record);
            }

            @Override
            public FlagSet getRecordFactory() {
                return UnsupportedContractBottomSheetDialog.requiredMktData();
            }
        };
    }

    @Override public IntentFactoryWithArg getIntentFactoryArg() { return DiscoverActivity::getStartIntent; }

    /** A web page of a contract: its URL, conid, exchange, time zones, title, source screen and query. */
    @Override
    public ComplexIntentFactory getOrderIntentFactory() {
        return (context, url, conid, exchange, timeZones, title, from, query) -> m_router.createWebIntent(context,
            new WebRequestParams().setBaseUrl(url).setConid(conid).setContext(exchange).setTradingIneligibilityReasons(timeZones)
                .setTitle(title).setFrom(from).setExtraParamsFormatted(query));
    }

    @Override
    public MultiIntentFactory getIntentFactories() {
        return new MultiIntentFactory() {
            @Override public Intent createSummaryIntent(Context context) { return AllowedFeatures.isImpact() ? ImpactImpLensWebAppActivity.ImpLensLauncher.createIntent(context) : ImpLensWebActivity.getStartIntent(context); }
            @Override public Intent createDetailIntent(Context context) { return AllowedFeatures.isImpact() ? ImpactLensSettingsWebAppActivity.getStartIntent(context, Lens.IMPACT) : LensSettingsWebAppActivity.getStartIntent(context, Lens.IMPACT); }
            @Override public Intent createEditIntent(Context context) { return AllowedFeatures.isImpact() ? ImpactSolvaLixWebAppActivity.getStartIntent(context) : SolvaLixWebAppActivity.getStartIntent(context); }
            @Override public Intent createExportIntent(Context context) { return AllowedFeatures.isImpact() ? ImpactLensSettingsWebAppActivity.getStartIntent(context, Lens.FIN) : LensSettingsWebAppActivity.getStartIntent(context, Lens.FIN); }
        };
    }

    /** The root screen, opened on the trade page. */
    @Override
    public IntentProvider getIntentProvider() {
        return baseContext -> new Intent(baseContext, m_router.getRootActivityClass()).putExtra("atws.root.fragment", m_router.tradePage());
    }

    /** An activity that is itself a trading action gives it; else none, and the caller falls back. */
    @Override public Action getTradingProvider(Object tag) { return tag instanceof Action ? (Action) tag : null; }

    @Override
    public Refreshable getActivityHelper(Activity activity) {
        return activity instanceof Refreshable ? (Refreshable) activity : activity::recreate;
    }

    /** FYIs are shown by the notification screen; bulletins by their dialog. */
    @Override
    public FyiDialogController getFyiManager() {
        return new FyiDialogController() {
            @Override public void showFyi(Activity a) { showFyiAt(a, NotificationMode.FYI.ordinal()); }
            @Override public void showFyiWithFlag(Activity a, boolean flag) { if (flag) { showFyi(a); } }
            @Override public void showFyiToggled(Activity a, boolean show) { if (show) { showFyi(a); } else { dismissFyi(a); } }

            /** The position is the tab of the notification screen: FYI, bulletins or push messages. */
            @Override
            public void showFyiAt(Activity a, int position) {
                a.startActivity(new Intent(a, m_router.getFyiActivityClass()).putExtra("atws.fyi.notification_mode", NotificationMode.values()[position].codeName()));
            }

            @Override public void dismissFyi(Activity a) { if (m_router.getFyiActivityClass().isInstance(a)) { a.finish(); } }
            @Override public void updateFyi(Activity a) { if (a instanceof Refreshable) { ((Refreshable) a).refresh(); } }
            @Override public boolean isFyiShowing() { return m_router.getFyiActivityClass().isInstance(getCurrentActivity()); }

            /** The bulletins dialog shown on the current activity, if any. */
            @Override
            public DialogFragment getFyiDialog() {
                Activity activity = getCurrentActivity();
                return activity instanceof FragmentActivity
                    ? (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(BULLETINS_TAG) : null;
            }

            /** The bulletin id goes to the dialog's fragment, which opens on it (-1: the first unread). */
            @Override
            public void openBulletins(Activity a, int position) {
                BulletinFragmentDialog dialog = new BulletinFragmentDialog();
                dialog.showNow(((FragmentActivity) a).getSupportFragmentManager(), BULLETINS_TAG);
                Bundle args = new Bundle();
                args.putInt("atws.act.order.orderId", position);
                dialog.setArguments(args);
            }

            /** A click on the FYI button while the FYI screen is shown closes it. */
            @Override
            public boolean handleButtonClick() {
                Activity activity = getCurrentActivity();
                if (isFyiShowing()) {
                    dismissFyi(activity);
                    return true;
                }
                return false;
            }
        };
    }

    @Override public ContextIntHandler getOpenHandler() { return OptAnalysisActivity::startOptAnalysis; }
    @Override public ActivityStringHandler getAppStarter() {
        return new ActivityStringHandler() {
            @Override public void openUrl(Activity activity, String url) { BaseUIUtil.openLinkOrSso(activity, url, null); }

            @Override public void open(Activity activity, String recordKey) { openExercise(activity, recordKey); }

            /** The app's web app screen opens the option exercise web app (its link, as the typed web apps ask for it) for the option's key. */
            @Override public void openExercise(Activity activity, String optionKey) {
                LinksManager.getInstance().fetchLinks(RestWebAppType.OPTION_EXERCISE, new LinksListener() {
                    @Override public void onLinks(Map<String, List<Link>> linksById) {
                        Link link = LinksManager.findLink(RestWebAppType.OPTION_EXERCISE, linksById);
                        if (link != null) {
                            activity.runOnUiThread(() -> activity.startActivity(m_router.createWebIntent(activity, WebRequestParams.fromRequest(link).setConidExStr(optionKey))));
                        }
                    }

                    @Override public void report(String error) { CommonUtils2.logErrorMessage(error); }
                });
            }
        };
    }

    @Override
    public ActivityClassProvider getActivityClassProvider() {
        return new ActivityClassProvider() {
            /** The option chain of the contract. */
            @Override
            public Intent createOrderIntent(Context context, ContractInfo contract) {
                return OptionChainActivity.getStartActivityIntent(context, contract.getConidExch(), contract.getTradingClass(),
                    contract.getSymbol(), contract.getCurrency(), false, Integer.MIN_VALUE);
            }

            @Override
            public Intent createTradeIntent(Context context, OptionsWizardParams wizardParams) {
                return TwsTortaRexWebAppActivity.getStartActivityIntent(context, wizardParams);
            }

            @Override public Class<? extends Activity> getMainActivityClass() { return m_router.getRootActivityClass(); }
            @Override public Class<? extends Activity> getHomeActivityClass() { return m_router.getHomeActivity(); }
        };
    }

    @Override public SharedPersistentStorage getPersistentStore() { return SharedPersistentStorage.getInstance(); }

    @Override
    public PortfolioNavigator getPortfolioNavigator() {
        return new PortfolioNavigator() {
            @Override
            public boolean isPageSupported(PortfolioPageNames tabName) {
                return PortfolioPages.pageEnabled(PortfolioPages.byPageName(tabName));
            }

            @Override
            public Intent createPortfolioIntent(Context context, PortfolioPageNames tabName) {
                return new Intent(context, PortfolioContainerActivity.class).putExtra("atws.activity.tabbed.page.name", tabName.symbol());
            }
        };
    }

    @Override
    public ApplicationHolder getAppVersionProvider() {
        return new ApplicationHolder() {
            @Override public Application getApplication() { return m_app; }
            @Override public void setPushListener(PushListener pushListener) { m_pushListener = pushListener; }
            @Override public PushConnectionHandler getPushService() { return PushConnectionHandler.getCurrent(); }
            @Override public boolean isPushEnabled() { return TwsPersistentSettings.instance.isEnablePush(); }
            @Override public BaseTwsPlatform getPlatform() { return AtwsPlatform.getInstance(); }
        };
    }

    /** The stock scanners: their web page where the account has it, else the list of scanners. */
    @Override
    public ContextRunner getLauncher() {
        return context -> context.startActivity(new Intent(context,
            Control.getInstance().getAllowedFeatures().useScannersWebApp() ? ScannersWebAppActivity.class : m_router.scannersActivity()));
    }

    @Override
    public Class<? extends Activity> loginTarget() {
        return LoginSubscription.loginActivityClass();
    }

    /** Starts a screen, and tells the listener once a screen that the test accepts is shown. */
    @Override
    public ActivityLauncher getAppLauncherProvider() {
        return new ActivityLauncher() {
            @Override
            public void launchActivity(Activity activity, Class aClass, ActivityVisibilityListener listener) {
                if (listener != null) {
                    whenShown(aClass::isInstance, listener);
                }
                activity.startActivity(new Intent(activity, aClass));
            }

            @Override
            public void launchActivityWithCallback(Activity activity, Predicate2<Activity> test, ActivityVisibilityListener listener) {
                whenShown(test, listener);
                activity.startActivity(new Intent(activity, m_router.getRootActivityClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        };
    }

    private void whenShown(Predicate2<Activity> test, ActivityVisibilityListener listener) {
        m_app.registerActivityLifecycleCallbacks(new LifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                if (test.accept(activity)) {
                    m_app.unregisterActivityLifecycleCallbacks(this);
                    listener.setActivityVisible(activity, true);
                }
            }
        });
    }

    /** Lifecycle callbacks where only the events of interest are overridden. */
    private abstract static class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    @Override public SubscriptionManager getSubscriptionManager() { return m_subscriptions; }

    @Override
    public BottomSheetFactory getSheetFactory() {
        return OrderStatusBottomSheetDialogFragment::newInstance;
    }

    @Override
    public IntentFactory getTradeWorldwideIntentFactory() {
        return TradeWorldwideActivity::createIntent;
    }

    /** The tax optimizer page, for all trades or for one contract. */
    @Override
    public ReportIntentFactory getReportIntents() {
        return new ReportIntentFactory() {
            @Override
            public Intent createIntent(Context activity) {
                return createIntentWithParams(activity, Integer.MIN_VALUE, null, null, null, null);
            }

            @Override
            public Intent createIntentWithParams(Context activity, int conid, String title, String companyName, String tradeExecId, String accountAllocationId) {
                return TaxOptimizerWebAppActivity.getStartIntent(activity, conid == Integer.MIN_VALUE ? null : conid, title, companyName, tradeExecId, accountAllocationId);
            }
        };
    }

    /** Shows the trade launchpad sheet over the activity. */
    @Override
    public ContextInitializer getEventProvider() {
        return context -> ImpactTradeLaunchpadBottomSheet.newInstance().show(((FragmentActivity) context).getSupportFragmentManager(), "TRADE_LAUNCHPAD");
    }

    @Override
    public ContextChecker getContextChecker() {
        return new ContextChecker() {
            @Override
            public int getValueColor(String value, Context context) {
                return BaseUIUtil.getSignColor(value, context);
            }

            @Override
            public boolean isComboDashEnabled(Context context) {
                return context.getResources().getBoolean(R.bool.combo_dash_enabled);
            }
        };
    }
}
