/*
 * Maps each screen the app can open to the class that implements it, so shared code reaches
 * screens through AppPlatformHolder.getActivityRouter instead of naming concrete classes. Activity
 * classes are started with an Intent, Fragment classes are hosted inside an activity, and the bare
 * Class getters carry no bound at all. A few methods build ready Intents or act directly, such as
 * setScreenLockEnabled and openLorvaViaMigration. What each getter returns depends wholly on the
 * installed platform.
 */
package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import atws.shared.web.WebRequestParams;

public interface ActivityRouter {

    /**
     * Fragment getters are bounded to Fragment, so the result suits a fragment transaction but
     * cannot be started as an activity.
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
    Class<? extends Fragment> getNewsFragmentClass();
    Class<? extends Fragment> getHelpFragmentClass();
    Class<? extends Fragment> getChartFragmentClass();
    Class<? extends Fragment> getFundamentalsFragmentClass();
    Class<? extends Fragment> getSearchFragmentClass();
    /**
     * Web content comes both as this fragment class and as the Intent from createWebIntent; the
     * caller picks by whether it hosts the page itself.
     */
    Class<? extends Fragment> getWebFragmentClass();

    // Intent creation methods

    Intent createFeedbackIntent(Context context, String url, String title, String feedbackUrl, String accountId);
    /**
     * Each create method returns an Intent and starts nothing; the caller decides how to launch it
     * and may add extras first.
     */
    Intent createWebIntent(Context context, WebRequestParams params);
    Intent createSettingsIntent(Context context);
    Intent createSupportIntent(Context context);
    Intent createUriIntent(Activity activity, Uri uri);
    /**
     * The parameter named intent is the Uri to open, not an Intent.
     */
    Intent createDeepLinkIntent(Context context, Uri intent);
    Intent createLoginIntent(Context context);

    /**
     * Changes state directly rather than returning an Intent; the boolean turns screen lock on
     * (true) or off (false).
     */
    void setScreenLockEnabled(Context appContext, boolean b);


    /**
     * These raw Class getters give no compile-time bound, so a caller that starts or hosts the
     * result must know whether it is an Activity, a Fragment or something else.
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
     * Class<?> is as unbounded as the raw getters above, only without raw-type warnings at the
     * call site.
     */
    Class<?> getSupportClass();


    Class<?> getLogClass();

    Class<?> getLogoutClass();

    Class<?> getExitClass();

    Class<?> getHistoryClass();

    Class<?> getDiagnosticsClass();



    Class<?> getSettingsClass();
    Class<?> getAboutClass();
    Class<?> getErrorClass();
    Class<?> getTimeoutClass();
    Class<?> getStartClass();

    Class<? extends Fragment> getDefaultFragmentClass();

    Class<? extends Fragment> getHomeFragmentClass();

    Class<? extends Activity> getTransactionHistoryActivity();

    Class<? extends Activity> getCyneFenActivity();

    Class<? extends Activity> getMarketsWebApp();

    Class<? extends Activity> getStartActivityClass();

    /**
     * The fragment that the root container shows first; it goes in the "atws.root.fragment" extra.
     */
    Class<? extends Fragment> getRootFragment();

    Class<? extends Fragment> getPortfolioFragmentClass();

    /**
     * Pages that a FragmentSwitcher shows in place.
     */
    Class<? extends Fragment> portfolioPage();

    Class<? extends Fragment> watchlistPage();

    Class<? extends Fragment> tradePage();

    Class<? extends Fragment> marketsPage();

    Class<? extends Fragment> fallbackPage();

    Class<? extends Fragment> ordersTradesPage();

    Class<? extends Activity> getContractDetailsActivityClass();

    Class<? extends Activity> getWebAppActivityClass();

    Class<? extends Activity> getHomeActivity();

    /**
     * The activity of the current contract details generation.
     */
    Class<? extends Activity> getCurrentActivity();

    Class<? extends Activity> getBotActivityClass();

    Class<? extends Activity> getOrderActivityClass();

    Class<? extends Activity> orderEntryActivity();

    Class<? extends Activity> orderModifyActivity();

    Class<? extends Activity> getOrdersTradesActivity();

    Class<? extends Activity> getPipActivityClass();

    Class<? extends Activity> getLoginActivityClass();

    Class<? extends Activity> getSecondaryActivityClass();

    Class<? extends Activity> getSelectContractActivityClass();

    Class<? extends Activity> getInstrumentPickerActivityClass();

    Class<? extends Activity> getScannerActivityClass();

    Class<? extends Activity> getScannerDetailsActivityClass();

    Class<? extends Activity> getScannerEditActivityClass();

    Class<? extends Activity> getTypePickerActivityClass();

    Class<? extends Activity> getTargetActivityClass();

    /**
     * SessionController.getAppStarter pairs this class with the Application from ApplicationHolder
     * and builds new Intent(application, class) from the pair.
     */
    Class<? extends Activity> getAppStarter();

    /**
     * Returns an Activity class, unlike AppPlatform.getReportIntents, which gives a
     * ReportIntentFactory under the same name.
     */
    Class<? extends Activity> getReportIntents();

    /**
     * The short-named getters from here on form a second family beside the get...ActivityClass
     * ones, such as portfolioActivity beside getPortfolioActivityClass; the interface does not tie
     * each pair to one class.
     */
    Class<? extends Activity> accountActivity();

    Class<? extends Activity> balancesActivity();

    Class<? extends Activity> calendarActivity();

    Class<? extends Activity> closePositionActivity();

    Class<? extends Activity> impactActivity();

    Class<? extends Activity> marketsActivity();

    Class<? extends Activity> mtaActivity();

    Class<? extends Activity> optionExpirationActivity();

    Class<? extends Activity> optionExpirationListActivity();

    Class<? extends Activity> physicalDeliveryActivity();

    Class<? extends Activity> popularListsActivity();

    Class<? extends Activity> portfolioActivity();

    Class<? extends Activity> scannersActivity();

    Class<? extends Activity> scannerCreateActivity();

    Class<? extends Activity> swapContractSearchActivity();

    Class<? extends Activity> targetContractSearchActivity();

    Class<? extends Activity> torviTecActivity();

    Class<? extends Activity> videoActivity();

    Class<? extends Activity> watchlistActivity();

    Class<? extends Activity> getActiveLotActivityClass();
    Class<? extends Activity> getOptionsWizardActivityClass();
    Class<? extends Activity> getAlraFenActivityClass();
    Class<? extends Activity> getTaxOptimizerWebActivityClass();

    /**
     * Like createUriIntent it takes the Activity and a Uri, and only returns the Intent.
     */
    Intent createTradingSettingsIntent(Activity activity, Uri uri);

    /**
     * Opens the screen itself from the given Activity instead of returning an Intent, unlike the
     * create methods.
     */
    void openLorvaViaMigration(Activity activity, boolean migrate);
}
