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
 * One installed platform supplies every navigation and session component.
 */
public interface AppPlatform {

    /**
     * True once the platform itself has been initialised; not the same as being installed in the
     * holder.
     */
    boolean isInitialized();

    /**
     * True where a call that comes before initialisation should fail loudly rather than quietly.
     */
    boolean isStrictMode();

    void setAppName(String  name);

    Activity getCurrentActivity();

    RecordHandler getRecordDisplay();

    /**
     * Must run before components that depend on the platform context are used.
     */
    void initPlatform(BaseTwsPlatform.PlatformContext applicationContext);

    Class<Activity> getMainClass();

    /**
     * Shows the fragment for the URL using the given fragment manager.
     */
    void showFragment(FragmentManager supportFragmentManager, Activity activity, String url);

    void attachActivity(Activity activity);

    void setLoginResult(LoginCredentials loginCredentials);

    ContextTargetAction getContextAction();
    ActivityRouter getActivityRouter();

    SessionController getSessionController();
    IntentFactory getIntentFactory();
    RecordHandler getRecordHandler();
    IntentFactoryWithArg getIntentFactoryArg();
    ComplexIntentFactory getOrderIntentFactory();
    MultiIntentFactory getIntentFactories();
    IntentProvider getIntentProvider();
    /**
     * The tag selects which trading action is returned.
     */
    Action getTradingProvider(Object tag);

    /**
     * Gives the refresh helper for the given activity.
     */
    Refreshable getActivityHelper(Activity activity);

    FyiDialogController getFyiManager();

    /** Whether the platform lets the user send feedback; nothing of the code enables it yet. */
    default boolean isFeedbackEnabled() {
        return false;
    }

    /** Whether the platform enables its optional table columns; nothing of the code enables it yet. */
    default boolean isEnabled() {
        return false;
    }

    ContextIntHandler getOpenHandler();

    ActivityStringHandler getAppStarter();

    ActivityClassProvider getActivityClassProvider();

    SharedPersistentStorage getPersistentStore();

    PortfolioNavigator getPortfolioNavigator();

    /**
     * Application, push service and platform access.
     */
    ApplicationHolder getAppVersionProvider();

    ContextRunner getLauncher();

    /** The screen that a login starts on. */
    Class<? extends Activity> loginTarget();

    ActivityLauncher getAppLauncherProvider();

    SubscriptionManager getSubscriptionManager();

    BottomSheetFactory getSheetFactory();

    ReportIntentFactory getReportIntents();

    /** Opens the trade worldwide web app. */
    IntentFactory getTradeWorldwideIntentFactory();

    ContextInitializer getEventProvider();

    /**
     * Resource lookup and feature check.
     */
    ContextChecker getContextChecker();
}
