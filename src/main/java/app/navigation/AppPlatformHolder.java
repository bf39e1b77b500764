/*
 * Holds the one installed AppPlatform in a static field and hands out its parts through static
 * methods, each forwarding to the platform. setPlatform must run first: every other method except
 * isInitialized dereferences the field and throws NullPointerException while it is null. After
 * that, initPlatform passes the application context on to the platform. Several methods are
 * renamed on the way, so the holder's name does not always match the platform method it calls.
 */
package app.navigation;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

import atws.activity.base.Refreshable;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.fyi.FyiDialogController;
import atws.shared.persistent.SharedPersistentStorage;
import startup.ContextInitializer;
import login.LoginCredentials;
import trading.Action;

/**
 * Static access to the components of the installed platform.
 */
public class AppPlatformHolder {

    /**
     * Public as well as settable through setPlatform; it stays null until one of the two assigns
     * it.
     */
    public static AppPlatform platform;

    public static IntentProvider getIntentProvider() {
        return platform.getIntentProvider();
    }

    /**
     * Returns the ApplicationHolder from the platform's getAppVersionProvider.
     */
    public static ApplicationHolder getApplicationHolder() {
        return platform.getAppVersionProvider();
    }

    /**
     * Named for settings but returns the platform's ContextChecker.
     */
    public static ContextChecker getSettingsProvider() {
        return platform.getContextChecker();
    }

    public static RecordHandler getRecordHandler() {
        return platform.getRecordHandler();
    }

    /**
     * Forwards only; the platform must already be set, so the order is setPlatform then
     * initPlatform.
     */
    public static void initPlatform(BaseTwsPlatform.PlatformContext applicationContext) {
        platform.initPlatform(applicationContext);
    }
    /**
     * True as soon as a platform is set, even before initPlatform; isReady below asks the platform
     * itself whether it is initialised.
     */
    public static boolean isInitialized() {
        return null != platform;
    }

    public static Class<Activity> getMainClass() {
        return platform.getMainClass();
    }

    public static void setPlatform(AppPlatform platform) {
        AppPlatformHolder.platform = platform;
    }

    public static void setAppName(String appName) {
        platform.setAppName(appName);
    }
    public static Activity getCurrentActivity() {
        return platform.getCurrentActivity();
    }

    /**
     * Unlike isInitialized, this calls into the platform, so it throws when none is set.
     */
    public static boolean isReady() {
        return platform.isInitialized();
    }

    public static void showFragment(FragmentManager fragmentManager, Activity activity, String id) {
        platform.showFragment(fragmentManager, activity, id);
    }

    public static void attachActivity(Activity activity) {
        platform.attachActivity(activity);
    }

    public static void setLoginResult(LoginCredentials loginCredentials) {
        platform.setLoginResult(loginCredentials);
    }

    public static ContextTargetAction getContextAction() {
        return platform.getContextAction();
    }

    public static ActivityRouter getActivityRouter() {
        return platform.getActivityRouter();
    }

    public static SessionController getSessionController() {
        return platform.getSessionController();
    }

    public static IntentFactory getIntentFactory() {
        return platform.getIntentFactory();
    }
    public static IntentFactoryWithArg getIntentFactoryArg() {
        return platform.getIntentFactoryArg();
    }
    /**
     * Calls getRecordDisplay, a different platform method from the getRecordHandler above,
     * although both return a RecordHandler.
     */
    public static RecordHandler getRecordDisplay() {
        return platform.getRecordDisplay();
    }

    public static ComplexIntentFactory getOrderIntentFactory() {
        return platform.getOrderIntentFactory();
    }

    public static MultiIntentFactory getIntentFactories() {
        return platform.getIntentFactories();
    }

    /**
     * The argument is passed on as the platform's tag whatever its type; the parameter name does
     * not limit it to activities.
     */
    public static Action getTradingProvider(Object activity) {
        return platform.getTradingProvider(activity);
    }

    public static Refreshable getActivityHelper(Activity activity) {
        return platform.getActivityHelper(activity);
    }

    public static FyiDialogController getFyiManager() {
        return platform.getFyiManager();
    }

    public static ContextIntHandler getOpenHandler() {
        return platform.getOpenHandler();
    }

    /**
     * Returns the platform's getAppStarter, an ActivityStringHandler, not the ContextRunner that
     * this class's getAppStarter gives.
     */
    public static ActivityStringHandler getUrlOpener() {
        return platform.getAppStarter();
    }

    public static ActivityClassProvider getActivityClassProvider() {
        return platform.getActivityClassProvider();
    }

    public static SharedPersistentStorage getPersistentStore() {
        return platform.getPersistentStore();
    }

    public static PortfolioNavigator getPortfolioNavigator() {
        return platform.getPortfolioNavigator();
    }

    /**
     * Returns platform.getLauncher, a ContextRunner; the ActivityLauncher comes from getLauncher
     * below.
     */
    public static ContextRunner getAppStarter() {
        return platform.getLauncher();
    }

    public static ActivityLauncher getLauncher() {
        return platform.getAppLauncherProvider();
    }

    public static SubscriptionManager getSubscriptionManager() {
        return platform.getSubscriptionManager();
    }

    public static BottomSheetFactory getSheetFactory() {
        return platform.getSheetFactory();
    }

    public static IntentFactory getTradeWorldwideIntentFactory() {
        return platform.getTradeWorldwideIntentFactory();
    }

    public static ReportIntentFactory getReportIntents() {
        return platform.getReportIntents();
    }

    public static ContextInitializer getEventProvider() {
        return platform.getEventProvider();
    }
}
