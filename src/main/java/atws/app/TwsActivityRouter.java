package atws.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import app.navigation.ActivityRouter;
import app.platform.LoginSubscription;

import atws.activity.account.AccountActivity;
import atws.activity.alerts.AlertEditActivity;
import atws.activity.alerts.AlertsListActivity;
import atws.activity.alerts.AlertsListFragment;
import atws.activity.alrafen.AlraFenActivity;
import atws.activity.base.MktAvailabilityListActivity;
import atws.activity.calendar.CalendarActivity;
import atws.activity.changelog.ChangelogActivity;
import atws.activity.closeallpositions.CloseAllPositionsActivity;
import atws.activity.combo.OptionChainActivity;
import atws.activity.config.SettingsActivity;
import atws.activity.contactus.ContactUsActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment;
import atws.activity.debug.DebugActivity;
import atws.activity.debug.lorvavia.LorvaViaErrorsActivity;
import atws.activity.fenlemex.ScannersWebAppActivity;
import atws.activity.fenlemex.WatchlistLibraryWebAppActivity;
import atws.activity.futuredelivery.DeliveryIntentActivity;
import atws.activity.fyi.NotificationActivity;
import atws.activity.homepage.HomepageActivity;
import atws.activity.homepage.HomepageFragment;
import atws.activity.image.RtlFeatureIntroActivity;
import atws.activity.image.StartupActivity;
import atws.activity.image.WelcomeActivity;
import atws.activity.jaltavio.OrdersTradesActivity;
import atws.activity.jaltavio.OrdersTradesFragment;
import atws.activity.launcher.LauncherActivity;
import atws.activity.login.AuthActivity;
import atws.activity.login.FullAccessLoginActivity;
import atws.activity.login.LoginActivity;
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity;
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity;
import atws.activity.lorvavia.enableuser.sessionid.LorvaViaSIdEnableUserActivity;
import atws.activity.lorvavia.landing.LorvaViaLandingActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.activity.melneno.restapiwebapp.balances.BalancesWebAppActivity;
import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebActivity;
import atws.activity.melneno.restapiwebapp.markets.MarketsWebAppActivity;
import atws.activity.melneno.restapiwebapp.markets.MarketsWebAppContainerFragment;
import atws.activity.melneno.restapiwebapp.news.RestWebAppNewsDetailsActivity;
import atws.activity.melneno.restapiwebapp.news2.NewsActivity;
import atws.activity.melneno.restapiwebapp.news2.NewsFragment;
import atws.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import atws.activity.mta.MtaActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.pdf.PdfIntroActivity;
import atws.activity.portfolio.PortfolioContainerActivity;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.activity.quotes.QuotesActivity;
import atws.activity.quotes.QuotesFragment;
import atws.activity.quotes.QuotesSearchActivity;
import atws.activity.recurringinvesttment.TorviTecCreateActivity;
import atws.activity.scanners.EditFiltersActivity;
import atws.activity.scanners.ScannerActivity;
import atws.activity.scanners.ScannersListActivity;
import atws.activity.scanners.SelectInstrumentActivity;
import atws.activity.scanners.SelectScannerTypeActivity;
import atws.activity.selectcontract.ContractSelectActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SwapHoldingsActivity;
import atws.activity.serviceagreement.ServiceAgreementActivity;
import atws.activity.tradelaunchpad.TwsTradeLaunchpadFragment;
import atws.activity.trades.TradeDetailsActivity;
import atws.activity.trades.TradingSettingsActivity;
import atws.activity.velvatia.VelvaTiaActivity;
import atws.activity.tortarex.TwsTortaRexWebAppActivity;
import atws.activity.video.VideoActivity;
import atws.impact.contractdetails3.ImpactContractDetailsActivity;
import atws.impact.lens.imp.ImpactImpLensWebAppActivity;
import atws.impact.fyi.ImpactNotificationActivity;
import atws.impact.list.ImpactListWebappActivity;
import atws.impact.homepage.ImpactHomepageFragment;
import atws.impact.options.ImpactOptionChainActivity;
import atws.impact.options.exercise.ImpactOptionExerciseActivity;
import atws.impact.orders.ImpactOrderEditActivity;
import atws.impact.portfolio.ImpactPortfolioContainerFragment;
import atws.impact.quotes.ImpactQuotesFragment;
import atws.impact.search.ImpactQueryContractActivity;
import atws.impact.transactionhistory.ImpactTransactionHistoryActivity;

import atws.shared.activity.base.BaseActivityLogic;
import atws.shared.web.WebRequestParams;

import control.AllowedFeatures;

/**
 * The app's own screens behind the router: shared code asks here for the class of a screen.
 */
public class TwsActivityRouter implements ActivityRouter {
    @Override public Class<? extends Fragment> getChartsFragmentClass() { return ContractDetails4ChartSectionFragment.class; }
    @Override public Class<? extends Activity> getAccountActivityClass() { return AccountActivity.class; }
    @Override public Class<? extends Activity> getAlertsActivityClass() { return AlertsListActivity.class; }
    @Override public Class<? extends Activity> getNotificationsActivityClass() { return AllowedFeatures.isImpact() ? ImpactNotificationActivity.class : NotificationActivity.class; }
    @Override public Class<? extends Activity> getFyiActivityClass() { return AllowedFeatures.isImpact() ? ImpactNotificationActivity.class : NotificationActivity.class; }
    @Override public Class<? extends Activity> getWatchlistActivityClass() { return QuotesActivity.class; }
    @Override public Class<? extends Activity> getSearchActivityClass() { return QuotesSearchActivity.class; }
    @Override public Class<? extends Activity> getTradesActivityClass() { return OrdersTradesActivity.class; }
    @Override public Class<? extends Activity> getTickerActivityClass() { return AllowedFeatures.isImpact() ? ImpactContractDetailsActivity.class : ContractDetailsActivity4.class; }
    @Override public Class<? extends Activity> getRecoverActivityClass() { return LorvaViaRecoveryActivity.class; }
    @Override public Class<? extends Activity> getSplashActivityClass() { return StartupActivity.class; }
    @Override public Class<? extends Activity> getMarketDataActivityClass() { return MktAvailabilityListActivity.class; }
    @Override public Class<? extends Activity> getTutorialActivityClass() { return RtlFeatureIntroActivity.class; }
    @Override public Class<? extends Activity> getPortfolioActivityClass() { return PortfolioContainerActivity.class; }
    @Override public Class<? extends Activity> getInfoActivityClass() { return ContactUsActivity.class; }
    @Override public Class<? extends Activity> getNewsActivityClass() { return NewsActivity.class; }
    @Override public Class<? extends Activity> getNewsDetailActivityClass() { return RestWebAppNewsDetailsActivity.class; }
    @Override public Class<? extends Activity> getPositionsActivityClass() { return PortfolioContainerActivity.class; }
    @Override public Class<? extends Activity> getOrdersActivityClass() { return OrdersTradesActivity.class; }
    @Override public Class<? extends Activity> getQuotesActivityClass() { return QuotesActivity.class; }
    @Override public Class<? extends Activity> getGuideActivityClass() { return PdfIntroActivity.class; }
    @Override public Class<? extends Activity> getAccessActivityClass() { return FullAccessLoginActivity.class; }
    @Override public Class<? extends Activity> getLandingActivityClass() { return LorvaViaLandingActivity.class; }
    @Override public Class<? extends Activity> getWelcomeActivityClass() { return WelcomeActivity.class; }
    @Override public Class<? extends Activity> getRootActivityClass() { return RootContainerActivity.class; }
    @Override public Class<? extends Activity> getPasswordActivityClass() { return LoginActivity.class; }
    @Override public Class<? extends Activity> getConfigActivityClass() { return SettingsActivity.class; }
    @Override public Class<? extends Activity> getOptionsActivityClass() { return AllowedFeatures.isImpact() ? ImpactOptionChainActivity.class : OptionChainActivity.class; }
    @Override public Class<? extends Activity> getLockActivityClass() { return AuthActivity.class; }
    @Override public Class<? extends Activity> getChangePasswordActivityClass() { return LoginActivity.class; }
    @Override public Class<? extends Fragment> getNewsFragmentClass() { return NewsFragment.class; }
    @Override public Class<? extends Fragment> getHelpFragmentClass() { return AlertsListFragment.class; }
    @Override public Class<? extends Fragment> getChartFragmentClass() { return ContractDetails4ChartSectionFragment.class; }
    @Override public Class<? extends Fragment> getFundamentalsFragmentClass() { return HomepageFragment.class; }
    @Override public Class<? extends Fragment> getSearchFragmentClass() { return AllowedFeatures.isImpact() ? ImpactQuotesFragment.class : QuotesFragment.class; }
    @Override public Class<? extends Fragment> getWebFragmentClass() { return RestWebAppFragment.class; }

    @Override
    public Intent createFeedbackIntent(Context context, String url, String title, String feedbackUrl, String accountId) {
        return createWebIntent(context, new WebRequestParams().setBaseUrl(url).setTitle(title).setRelUrl(feedbackUrl).setAccountAllocationId(accountId));
    }

    @Override
    public Intent createWebIntent(Context context, WebRequestParams params) {
        return BaseActivityLogic.createWebIntent(context, getWebAppActivityClass(), params);
    }

    @Override public Intent createSettingsIntent(Context context) { return new Intent(context, SettingsActivity.class); }
    @Override public Intent createSupportIntent(Context context) { return new Intent(context, ContactUsActivity.class); }

    /** The session id flow of the URL; null when the URL carries none. */
    @Override
    public Intent createUriIntent(Activity activity, Uri uri) {
        return LorvaViaSIdEnableUserActivity.createStartIntent(activity, uri);
    }

    @Override
    public Intent createDeepLinkIntent(Context context, Uri uri) {
        return new Intent(context, LauncherActivity.class).setAction(Intent.ACTION_VIEW).setData(uri);
    }

    @Override public Intent createLoginIntent(Context context) { return new Intent(context, LoginActivity.class); }

    /** The lock screen is a component of the app: it is turned on or off in the package manager. */
    @Override
    public void setScreenLockEnabled(Context appContext, boolean b) {
        appContext.getPackageManager().setComponentEnabledSetting(new ComponentName(appContext, getLockActivityClass()),
            b ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    @Override public Class getAuthClass() { return AuthActivity.class; }
    @Override public Class getRawClass() { return LauncherActivity.class; }
    @Override public Class getSsoClass() { return FullAccessLoginActivity.class; }
    @Override public Class getConnectClass() { return LoginActivity.class; }
    @Override public Class getPinClass() { return AuthActivity.class; }
    @Override public Class getTosClass() { return ServiceAgreementActivity.class; }
    @Override public Class getReconnectClass() { return LoginActivity.class; }
    @Override public Class getUnsubscribeClass() { return MktAvailabilityListActivity.class; }
    @Override public Class getHomeClass() { return HomepageActivity.class; }
    @Override public Class<?> getSupportClass() { return ContactUsActivity.class; }
    @Override public Class<?> getLogClass() { return DebugActivity.class; }
    @Override public Class<?> getLogoutClass() { return LoginActivity.class; }
    @Override public Class<?> getExitClass() { return LauncherActivity.class; }
    @Override public Class<?> getHistoryClass() { return TradeDetailsActivity.class; }
    @Override public Class<?> getDiagnosticsClass() { return DebugActivity.class; }
    @Override public Class<?> getSettingsClass() { return SettingsActivity.class; }
    @Override public Class<?> getAboutClass() { return ChangelogActivity.class; }
    @Override public Class<?> getErrorClass() { return LorvaViaErrorsActivity.class; }
    @Override public Class<?> getTimeoutClass() { return LoginActivity.class; }
    @Override public Class<?> getStartClass() { return LauncherActivity.class; }
    @Override public Class<? extends Fragment> getDefaultFragmentClass() { return PortfolioContainerFragment.class; }
    @Override public Class<? extends Fragment> getHomeFragmentClass() { return AllowedFeatures.isImpact() ? ImpactHomepageFragment.class : HomepageFragment.class; }
    @Override public Class<? extends Activity> getTransactionHistoryActivity() { return ImpactTransactionHistoryActivity.class; }
    @Override public Class<? extends Activity> getCyneFenActivity() { return RestWebAppActivity.class; }
    @Override public Class<? extends Activity> getMarketsWebApp() { return MarketsWebAppActivity.class; }
    @Override public Class<? extends Activity> getStartActivityClass() { return StartupActivity.class; }
    @Override public Class<? extends Fragment> getRootFragment() { return PortfolioContainerFragment.class; }
    @Override public Class<? extends Fragment> getPortfolioFragmentClass() { return AllowedFeatures.isImpact() ? ImpactPortfolioContainerFragment.class : PortfolioContainerFragment.class; }
    @Override public Class<? extends Fragment> portfolioPage() { return PortfolioContainerFragment.class; }
    @Override public Class<? extends Fragment> watchlistPage() { return QuotesFragment.class; }
    @Override public Class<? extends Fragment> tradePage() { return TwsTradeLaunchpadFragment.class; }
    @Override public Class<? extends Fragment> marketsPage() { return MarketsWebAppContainerFragment.class; }
    @Override public Class<? extends Fragment> fallbackPage() { return QuotesFragment.class; }
    @Override public Class<? extends Fragment> ordersTradesPage() { return OrdersTradesFragment.class; }
    @Override public Class<? extends Activity> getContractDetailsActivityClass() { return AllowedFeatures.isImpact() ? ImpactContractDetailsActivity.class : ContractDetailsActivity4.class; }
    @Override public Class<? extends Activity> getWebAppActivityClass() { return Gen2WebViewActivity.class; }
    @Override public Class<? extends Activity> getHomeActivity() { return RootContainerActivity.class; }
    @Override public Class<? extends Activity> getCurrentActivity() { return ContractDetailsActivity2.class; }
    @Override public Class<? extends Activity> getBotActivityClass() { return VelvaTiaActivity.class; }
    @Override public Class<? extends Activity> getOrderActivityClass() { return AllowedFeatures.isImpact() ? ImpactOrderEditActivity.class : OrderEditActivity.class; }
    @Override public Class<? extends Activity> orderEntryActivity() { return AllowedFeatures.isImpact() ? ImpactOrderEditActivity.class : OrderEditActivity.class; }
    @Override public Class<? extends Activity> orderModifyActivity() { return AllowedFeatures.isImpact() ? ImpactOrderEditActivity.class : OrderEditActivity.class; }
    @Override public Class<? extends Activity> getOrdersTradesActivity() { return OrdersTradesActivity.class; }
    @Override public Class<? extends Activity> getPipActivityClass() { return VideoActivity.class; }
    @Override public Class<? extends Activity> getLoginActivityClass() { return LoginSubscription.loginActivityClass(); }
    @Override public Class<? extends Activity> getSecondaryActivityClass() { return AllowedFeatures.isImpact() ? ImpactNotificationActivity.class : NotificationActivity.class; }
    @Override public Class<? extends Activity> getSelectContractActivityClass() { return AllowedFeatures.isImpact() ? ImpactQueryContractActivity.class : QueryContractActivity.class; }
    @Override public Class<? extends Activity> getInstrumentPickerActivityClass() { return SelectScannerTypeActivity.class; }
    @Override public Class<? extends Activity> getScannerActivityClass() { return EditFiltersActivity.class; }
    @Override public Class<? extends Activity> getScannerDetailsActivityClass() { return ScannerActivity.class; }
    @Override public Class<? extends Activity> getScannerEditActivityClass() { return SelectInstrumentActivity.class; }
    @Override public Class<? extends Activity> getTypePickerActivityClass() { return EditFiltersActivity.class; }
    @Override public Class<? extends Activity> getTargetActivityClass() { return AlertEditActivity.class; }
    @Override public Class<? extends Activity> getAppStarter() { return FullAccessLoginActivity.class; }
    @Override public Class<? extends Activity> getReportIntents() { return AlertEditActivity.class; }
    @Override public Class<? extends Activity> accountActivity() { return AccountActivity.class; }
    @Override public Class<? extends Activity> balancesActivity() { return BalancesWebAppActivity.class; }
    @Override public Class<? extends Activity> calendarActivity() { return CalendarActivity.class; }
    @Override public Class<? extends Activity> closePositionActivity() { return CloseAllPositionsActivity.class; }
    @Override public Class<? extends Activity> impactActivity() { return AllowedFeatures.isImpact() ? ImpactImpLensWebAppActivity.class : ImpLensWebActivity.class; }
    @Override public Class<? extends Activity> marketsActivity() { return MarketsWebAppActivity.class; }
    @Override public Class<? extends Activity> mtaActivity() { return MtaActivity.class; }
    @Override public Class<? extends Activity> optionExpirationActivity() { return OptionChainActivity.class; }
    @Override public Class<? extends Activity> optionExpirationListActivity() { return ImpactOptionExerciseActivity.class; }
    @Override public Class<? extends Activity> physicalDeliveryActivity() { return DeliveryIntentActivity.class; }
    @Override public Class<? extends Activity> popularListsActivity() { return AllowedFeatures.isImpact() ? ImpactListWebappActivity.class : WatchlistLibraryWebAppActivity.class; }
    @Override public Class<? extends Activity> portfolioActivity() { return PortfolioContainerActivity.class; }
    @Override public Class<? extends Activity> scannersActivity() { return ScannersListActivity.class; }
    @Override public Class<? extends Activity> scannerCreateActivity() { return ScannersWebAppActivity.class; }
    @Override public Class<? extends Activity> swapContractSearchActivity() { return SwapHoldingsActivity.class; }
    @Override public Class<? extends Activity> targetContractSearchActivity() { return ContractSelectActivity.class; }
    @Override public Class<? extends Activity> torviTecActivity() { return TorviTecCreateActivity.class; }
    @Override public Class<? extends Activity> videoActivity() { return VideoActivity.class; }
    @Override public Class<? extends Activity> watchlistActivity() { return QuotesActivity.class; }
    @Override public Class<? extends Activity> getActiveLotActivityClass() { return AllowedFeatures.isImpact() ? ImpactOrderEditActivity.class : OrderEditActivity.class; }
    @Override public Class<? extends Activity> getOptionsWizardActivityClass() { return TwsTortaRexWebAppActivity.class; }
    @Override public Class<? extends Activity> getAlraFenActivityClass() { return AlraFenActivity.class; }
    @Override public Class<? extends Activity> getTaxOptimizerWebActivityClass() { return TaxOptimizerWebAppActivity.class; }

    @Override
    public Intent createTradingSettingsIntent(Activity activity, Uri uri) {
        return TradingSettingsActivity.getStartingIntent(activity, uri);
    }

    @Override
    public void openLorvaViaMigration(Activity activity, boolean migrate) {
        LorvaViaEnableUserActivity.startLorvaViaEnableUserActivity(activity, migrate);
    }
}
