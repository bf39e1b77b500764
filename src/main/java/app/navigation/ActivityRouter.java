package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import atws.shared.web.WebRequestParams;

/**
 * Supplies the concrete screen classes and intents so shared code never names them directly.
 */
public interface ActivityRouter {

    /**
     * The chart fragment class is resolved here rather than hard-coded in callers.
     */
    Class<? extends Fragment> getChartsFragmentClass();
    Class<? extends Activity> getAccountActivityClass();
    Class<? extends Activity> getAlertsActivityClass();
    Class<? extends Activity> getNotificationsActivityClass();
    Class<? extends Activity> getFyiActivityClass();
    Class<? extends Activity> getWatchlistActivityClass();
    Class<? extends Activity> getSearchActivityClass();
    Class<? extends Activity> getTradesActivityClass();
    Class<? extends Activity> getTickerActivityClass();
    Class<? extends Activity> getRecoverActivityClass();
    Class<? extends Activity> getSplashActivityClass();
    Class<? extends Activity> getMarketDataActivityClass();
    Class<? extends Activity> getTutorialActivityClass();
    Class<? extends Activity> getPortfolioActivityClass();
    Class<? extends Activity> getInfoActivityClass();
    Class<? extends Activity> getNewsActivityClass();
    Class<? extends Activity> getNewsDetailActivityClass();

    /**
     * Activity classes for the main tabbed screens.
     */
    Class<? extends Activity> getPositionsActivityClass();
    Class<? extends Activity> getOrdersActivityClass();
    Class<? extends Activity> getQuotesActivityClass();
    Class<? extends Activity> getGuideActivityClass();
    Class<? extends Activity> getAccessActivityClass();
    Class<? extends Activity> getLandingActivityClass();
    Class<? extends Activity> getWelcomeActivityClass();
    Class<? extends Activity> getRootActivityClass();
    Class<? extends Activity> getPasswordActivityClass();
    Class<? extends Activity> getConfigActivityClass();
    Class<? extends Activity> getOptionsActivityClass();
    Class<? extends Activity> getLockActivityClass();
    Class<? extends Activity> getChangePasswordActivityClass();
    /**
     * Fragment classes hosted inside other activities.
     */
    Class<? extends Fragment> getNewsFragmentClass();
    Class<? extends Fragment> getHelpFragmentClass();
    Class<? extends Fragment> getChartFragmentClass();
    Class<? extends Fragment> getFundamentalsFragmentClass();
    Class<? extends Fragment> getSearchFragmentClass();
    Class<? extends Fragment> getWebFragmentClass();

    // Intent creation methods

    Intent createFeedbackIntent(Context context, String url, String title, String feedbackUrl, String accountId);
    /**
     * Builds the intent for a web screen from the given request parameters.
     */
    Intent createWebIntent(Context context, WebRequestParams params);
    Intent createSettingsIntent(Context context);
    Intent createSupportIntent(Context context);
    /**
     * Builds an intent from an activity and a URI.
     */
    Intent createUriIntent(Activity activity, Uri uri);
    /**
     * Builds an intent for a deep link URI.
     */
    Intent createDeepLinkIntent(Context context, Uri intent);
    Intent createLoginIntent(Context context);

    /**
     * Toggles the screen lock using the application context.
     */
    void setScreenLockEnabled(Context appContext, boolean b);


    /**
     * Raw class types; callers must cast or check them before use.
     */
    Class getAuthClass();
    Class getRawClass();
    Class getSsoClass();
    Class getConnectClass();
    Class getPinClass();
    Class getTosClass();
    Class getReconnectClass();
    Class getUnsubscribeClass();

    Class getHomeClass();

    /**
     * Wildcard class types for support, logging and session exit screens.
     */
    Class<?> getSupportClass();


    Class<?> getLogClass();

    Class<?> getLogoutClass();

    Class<?> getExitClass();

    Class<?> getHistoryClass();

    Class<?> getDiagnosticsClass();



    /**
     * Wildcard class types for settings, about, error, timeout and start screens.
     */
    Class<?> getSettingsClass();
    Class<?> getAboutClass();
    Class<?> getErrorClass();
    Class<?> getTimeoutClass();
    Class<?> getStartClass();
}
