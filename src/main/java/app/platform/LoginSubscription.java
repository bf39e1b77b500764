/*
 * Runs the app's login lifecycle as a set of inner states on the state machine inherited from
 * StateDialogSubscription, from connecting, through second-factor challenges, the progress dialog,
 * upgrade prompts and errors, to post-login work and the logout redirect. A login starts in
 * startLogin, performLogin, login or startDemoLogin, which hand credentials to the controller.
 * Every challenge callback funnels through onAuthChallenge into TwoFactorState, which picks a
 * challenge screen, the landing screen or AuthActivity. On success startMobileAuth settles the
 * upgrade type, then onLoginImpl on the background worker runs the column download and the
 * post-login chain, which ends in homepage preload, finishLogin and FinishLoginState. Failures go
 * through onLoginFailed to handleLoginError, which logs out and shows an error state, while atomic
 * flags shared by worker and UI threads track cancel, logout, auth and reconnect.
 */
package app.platform;

import account.AllocationAccount;
import account.AccountConstants;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.account.AccountFragment;
import atws.activity.base.BaseActivity;
import atws.activity.base.CollapseManager;
import atws.activity.base.PaperDisclaimerHost;
import atws.activity.config.LoginOptionsActivity;
import atws.activity.lorvavia.challenge.LorvaViaChallengeActivity;
import atws.activity.lorvavia.landing.LorvaViaLandingActivity;
import atws.activity.image.WelcomeActivity;
import atws.activity.login.AuthActivity;
import atws.activity.login.LoginAuthListener;
import atws.activity.login.BaseFullAccessLoginActivity;
import atws.activity.login.BaseMainLoginActivity;
import atws.activity.login.LoginErrorBottomSheetDialog;
import atws.activity.login.LoginActivity;
import atws.activity.login.UnsupportedAccountBottomSheetDialog;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.MenuIcons;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.partitions.PartitionedPortfolioFragment;
import atws.activity.pdf.PdfContractActivity;
import atws.activity.portfolio.PortfolioContainerActivity;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.activity.portfolio.PortfolioFragment;
import atws.activity.melneno.restapiwebapp.lens.LensStatesManager;
import atws.app.TwsApp;
import atws.impact.login.HsbcLoginActivity;
import atws.impact.login.ImpactLoginActivity;
import atws.impact.login.ImpactLoginHelpActivity;
import atws.impact.userapplstatus.UserApplicationStateManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ConfigMigrationState;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.activity.login.LoginAuthContext;
import atws.shared.activity.login.LoginFactory;
import atws.shared.activity.login.LoginReadyCallback;
import atws.shared.activity.login.LoginState;
import atws.shared.activity.login.MaintenanceManager;
import atws.shared.app.ActivityDialog;
import atws.shared.app.Analytics;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.AuthUrlListener;
import atws.shared.app.AutoLoginSettings;
import atws.shared.app.AutoLogoutMgr;
import atws.shared.app.BackgroundWorker;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.BulletinsSettings;
import atws.shared.app.CertificateTrustStore;
import atws.shared.app.DefaultAccountManager;
import atws.shared.app.FeatureIntroManager;
import atws.shared.app.FyiCounterHandler;
import atws.shared.app.LoginAuthHandler;
import atws.shared.app.LoginCancelTracker;
import atws.shared.app.LogoutHelper;
import atws.shared.app.PromptHost;
import atws.shared.app.UserDemoMailConfirmation;
import atws.shared.auth.ADsaManager;
import atws.shared.auth.AuthTypes;
import atws.shared.auth.token.OauthDhRestAPI;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.chart.ChartSettingsHelper;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.FeatureIntro;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.torvitec.TorviTecManager;
import atws.shared.ui.TextProgressBar;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ParamRunnable;
import atws.shared.web.WebRequestParams;
import atws.shared.web.WebUrls;

import auth.AuthToken;

import bulletins.BulletinsHolder;

import cache.CacheManager;

import app.ces.CesConfigManager;

import com.connection.auth2.AuthenticationHandler2;
import com.connection.auth2.BingoProcessor;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AlertController;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.PlatinumProcessor;
import com.connection.auth2.AuthTokenSelectProcessor;
import com.connection.auth2.ChallengeProcessor;
import com.connection.auth2.TokenResumer;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionStatus;
import com.connection.connect.Edition;
import com.connection.connect.TokenParams;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.FirebaseApp;

import app.text.AuthError;
import app.text.Logger;
import utils.StringUtils;

import utils.AppConfig;

import control.AllowedFeatures;
import control.Control;
import app.calvetia.PdfContractManager;
import control.DisconnectReason;
import control.UserInfo;
import control.LinksManager;
import control.ErrorReason;
import control.LoginErrorReason;
import control.LoginTelemetryManager;

import app.ssorequest.HttpRequestExecutorProvider;

import app.dialog.LinkActionDialog;
import app.dialog.ProgressDialog2;

import download.HttpDownloader;

import history.TimeSeriesManager;

import lorvavia.LorvaViaNavigation;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.locale.LocalizedStrings;

import app.links.Link;
import app.links.LinksListener;

import login.LoginCompletionListener;
import login.LoginCredentials;
import atws.shared.activity.login.LoginProgressView;
import base.ValueList;
import login.LoginParams;
import login.LoginResult;
import login.UpgradeTypes;

import app.message.MessageProxy;

import command.BaseCommand;

import app.navigation.AppPlatformHolder;
import app.navigation.DialogFactory;

import app.http.HttpRequester;

import notificationcenter.NotificationsLoader;
import notificationcenter.SyncCallback;

import app.requests.NotificationMessage;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources.AndroidResources;

import app.session.UserSession;

import app.settings2.AutoReconnectSyncable;

import app.remote.ResponseData;
import app.remote.ResponseListener;
import app.sso.DelegatingCallback;
import app.sso.SsoAuthCallback;
import app.sso.SsoRequest;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

import app.platform.SubscriptionManager;

import app.threads.DumpableThread;

import authtoken.PaidLoginCallback;
import authtoken.TstController;

import ui.ActivityMonitor;

import usersubmissions.UserSubmissionsManager;

import common.BaseUtils;
import utils.FeaturesHelper;
import utils.Optional2;
import utils.SerialTaskRunner;
import utils.TwsLocalBroadcastObserver;

import melneno.JsInjectionPayload;
import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;
import melneno.WebAppDescriptorsDownloadPayload;
import melneno.WebAppDescriptorsMetaData;
import melneno.WebDrivenCommand;

// Drives the login flow through a chain of dialog/activity states.
public class LoginSubscription extends StateDialogSubscription<Activity> implements PromptHost {

    /**
     * Activity classes that count as a portfolio start for login telemetry in finishLogin. The set
     * is built once, when the class is initialized, from the platform's activity class provider.
     */
    public static final Set<Class> portfolioActivityClasses = new HashSet<>(Arrays.asList(new Class[]{
            AppPlatformHolder.getActivityClassProvider().getMainActivityClass(), PortfolioContainerActivity.class}));

    /**
     * Fragment classes that count as a portfolio start, checked only when the last activity is
     * RootContainerActivity, whose content is a fragment.
     */
    public static final Set<Class> portfolioFragmentClasses = new HashSet<>(Arrays.asList(new Class[]{
            AccountFragment.class, AppPlatformHolder.getActivityRouter().getDefaultFragmentClass(),
            PortfolioFragment.class, PartitionedPortfolioFragment.class, PortfolioContainerFragment.class}));

    /**
     * Returned as is by getAutoLoginSettings; the subscription holds one instance for its whole
     * life.
     */
    public final AutoLoginSettings m_autoLoginSettings = new AutoLoginSettings();
    /**
     * The state fields from here on are created together by initLoginStates and stay null until it
     * runs. Many methods use them without null checks, so start3, startIbrokerDhLogin or
     * startZenithAuth must have initialized them first.
     */
    public TwoFactorState twoFactorState;
    public LaunchAuthActivityState launchAuthActivityState;
    public LandingState landingState;
    public AuthWithPermanentTokenState authWithPermanentTokenState;
    public StateDialogSubscription<Activity>.TooltipLinkState invalidLoginState;
    public UseSslState useSslState;
    public ProgressDialogState progressDialogState;
    public CompetitionState competitionState;
    public UpgradeState upgradeState;
    public LoginErrorState loginErrorState;
    public FinishLoginState finishLoginState;
    /**
     * Error text kept for a later showPendingError: set when a disconnect status carries text and
     * by onAuthError, cleared when shown or when onLoginSuccess reports a started session.
     */
    public String pendingErrorText;
    public LogoutRedirectState logoutState;
    public SyncWatchListState syncWatchListState;
    public OauthDhRestAPI oauthDhRestApi;
    /**
     * The last login handed to a connect call. getLogin returns it, and the relogin, SSL retry and
     * startLogin(AuthError, ...) paths reconnect with it, so it must outlive the failed attempt.
     */
    public LoginParams pendingLogin;
    /**
     * Edition of the last connect, paired with pendingLogin when the relogin and SSL paths
     * reconnect.
     */
    public Edition connectionType;
    /**
     * The single in-flight impact user-info request; clearSsoRequest unregisters it from the SSO
     * params manager before a new one replaces it and on logout or close.
     */
    public SsoRequest ssoRequest;
    public BottomSheetErrorState bottomSheetErrorState;
    /**
     * Unlike the other states this one exists from construction, so processPendingLogin can use it
     * without initLoginStates.
     */
    public DailyUpgradeCheckState dailyUpgradeCheckState = new DailyUpgradeCheckState();
    /**
     * True once onAuthenticated ran, or when onLoginStartup found a screen other than the login
     * screen. isLoggedIn and isSessionActive both combine it with other flags.
     */
    public boolean loginCompleted = false;
    /**
     * Registered with Control in startMobileAuth. The screen work is pushed to the UI thread; the
     * notification below is posted from the caller's thread, so it can appear before that work
     * runs.
     */
    public final LoginCompletionListener loginCompletionListener = new LoginCompletionListener() {
        @Override
        public void onLoginCompleted(final boolean showSummaryScreen, boolean showNotification) {
            runOnUiThread2(new Runnable() {
                @Override
                public void run() {
                    FeatureIntroManager.instance.resetIntroShown();
                    getControl().getLoginInfo().refresh();
                    Activity activity = DialogFactory.getCurrentActivity();
                    if (activity != null) {
                        // Branch order matters: a full-access login screen is finished even when
                        // the summary screen is requested, and the paper disclaimer is offered
                        // only when neither of the first two branches applies.
                        if (activity instanceof BaseFullAccessLoginActivity) {
                            activity.finish();
                        } else if (showSummaryScreen) {
                            CollapseManager.getInstance().collapseToNavigationRoot(activity, null);
                            Control.getInstance().setSecondaryLoginPending(false);
                        } else if (activity instanceof PaperDisclaimerHost) {
                            ((PaperDisclaimerHost) activity).showPaperAccountDisclaimerDialogIfNeeded();
                        }
                        // Runs after whichever branch above was taken, including for an activity
                        // just finished.
                        if (activity instanceof AutoReconnectSyncable) {
                            ((AutoReconnectSyncable) activity).syncAutoReconnectPreference();
                        }
                    }
                }
            });
            if (showNotification) {
                loginContext.showNotification(NotificationMessage.ofLogin(showSummaryScreen));
            }
        }
    };

    /**
     * True after an OAuth session arrived while the progress state was no longer current. While
     * set, updateProgress does nothing and setLoginProgressVisible shows or hides without
     * resetting the message; onAuthenticated, onLoginSuccess and the OAuth error path clear it.
     */
    public final AtomicBoolean loginCancelled = new AtomicBoolean();
    /**
     * Set to the keepTokens argument of the last logout and cleared by each login entry point.
     * True therefore means the last logout kept its tokens, which isLoggedOutWithKeepTokens,
     * isSessionValid and isSessionActive read.
     */
    public final AtomicBoolean logoutInProgress = new AtomicBoolean();
    /**
     * Holds the current auth processor, the login dialogs and demo-mail confirmations; it is also
     * what getAuthContext and getLoginPanel return.
     */
    public final LoginAuthHandler loginDelegate = new LoginAuthHandler(this, this);
    public final ClientController controller;
    public final BulletinsHolder loginContext;
    /**
     * Null when the OAuth feature is off; every OAuth entry point checks it before use.
     */
    public final OauthDhCallback oauthDhListener;
    /**
     * Set by start3 and cleared by stop, reset and onDisconnect; isRunning reports it.
     */
    public final AtomicBoolean authRunning = new AtomicBoolean();
    /**
     * Set when reconnect is requested; cleared by onLoginSuccess, reset and onLoginStopped.
     */
    public final AtomicBoolean reconnecting = new AtomicBoolean();
    public LoginCredentials loginSetup;
    public AuthenticationHandler2.AuthConfig authConfig;
    public AuthProcessor errorHandler;
    public BingoProcessor authHandler;
    public boolean readOnly;
    public long authTimeout;
    public boolean passwordClearRequested;

    /**
     * The certificate listener is registered through a static setter, so the last constructed
     * subscription receives certificate problems and forwards them to the delegate's problem
     * dialog. The login context is created before being registered with Control as its bulletins
     * holder.
     */
    public LoginSubscription(ClientController controller) {
        super(BaseSubscription.SubscriptionKey.NULL_KEY);
        this.controller = controller;
        CertificateTrustStore.setCertificateListener(new CertificateTrustStore.CertificateListener() {
            @Override
            public void onCertificateProblem(String hostName, X509Certificate certificate, String serverIpAddress) {
                getLogger().log("certificateProblem for hostName=" + hostName + ", show CertificateProblem dialog.\nCertificate=" + certificate);
                loginDelegate.getProblemDialog().showProblem(hostName, certificate, serverIpAddress);
            }
        });
        loginContext = createLoginContext();
        getControl().setBulletinsHolder(loginContext);
        oauthDhListener = AllowedFeatures.isOauthDhEnabled() ? new OauthDhCallback() : null;
    }

    /**
     * Starts the post-login chain. It clears the language-changed flag, then hands a runnable to
     * ConfigMigrationState, but only while the progress state is current; otherwise
     * migrateApplicantSettings logs and the chain goes no further.
     */
    private void startPostLoginTasks() {
        // onLoginImpl reads this flag to decide whether the chain runs at once or after the column
        // download, so it is cleared as soon as the chain starts.
        TwsPersistentSettings.instance.setLanguageChanged(false);

        progressDialogState.migrateApplicantSettings(new Runnable() {
            private void requestNewsUrl() {
                requestNewsBaseUrl();
            }

            private void completeLogin() {
                // Checked again because this step runs later on the background worker; if the
                // session ended meanwhile, isLoginBlocked shows the login-failed message and the
                // chain stops here.
                if (isLoginBlocked()) {
                    return;
                }
                // All subscriptions are renewed for the new session before the login is marked
                // complete.
                SubscriptionManager.resubscribeAll();
                // The first-login flag is persisted once and left alone afterwards.
                if (controller.isFirstLogin()) {
                    TwsPersistentSettings settings = getSettings();
                    if (!settings.isFirstLoginDone()) {
                        settings.setFirstLoginDone(true);
                    }
                }
                controller.markLoginComplete();
                progressDialogState.downloadIconIfNeeded();
                // The news base URL is requested only after the feature set is known.
                FeaturesHelper.getInstance().whenFeaturesReady(() -> requestNewsUrl());
                // showMobileTour leads to preloadHomepage and from there to finishLogin, so this
                // call is what ends the login; the two calls after it start requests that finish
                // on their own.
                showMobileTour();
                requestImpactUserInfo();
                refreshBaseLogic();
            }

            private void postCompleteLogin() {
                BackgroundWorker.post(() -> completeLogin());
            }

            @Override
            public void run() {
                if (isLoginBlocked()) {
                    return;
                }
                Control control = Control.getInstance();
                // Lens settings are fetched only for a logged-in session with the Lens feature; a
                // missing account is logged and the chain still goes on.
                if (control.isLoggedIn() && AllowedFeatures.isLensEnabled()) {
                    AllocationAccount account = control.getAccount();
                    if (account != null) {
                        LensStatesManager.getInstance().requestSettings(TwsApp.getInstance(), account.getAccountNumber());
                    } else {
                        getLogger().err(".onLoginImp step2Task. Can't request for Impact settings. Account is null");
                    }
                }

                NotificationsLoader.loadOnLogin();
                TimeSeriesManager manager = getControl().getTimeSeriesManager();
                if (manager != null) {
                    manager.reset();
                }
                controller.getSyncManager().startSync();

                Runnable continuation = () -> postCompleteLogin();

                // With no quote pages there is nothing to sync, so the login continues at once.
                // When settings are null the sync still runs, since only a non-null empty page
                // list skips it.
                AppSettings settings = UserPersistentStorage.getInstance();
                if (settings != null && settings.getQuotePages().isEmpty()) {
                    continuation.run();
                    return;
                }
                // One listener is given to both the watchlist download and the scanner update; the
                // login continues from onBothResults whatever the success and change flags say,
                // and scheduleForceComplete is armed once both requests are under way.
                WatchlistToCcpStorageMgr.SyncTaskBase syncListener = new WatchlistToCcpStorageMgr.SyncTaskBase() {
                    @Override
                    public void onBothResults(boolean succeeded, boolean changed) {
                        continuation.run();
                    }
                };
                WatchlistToCcpStorageMgr.getWatchlistFromFenleMex(WatchlistToCcpStorageMgr.createWatchlistSyncTask(syncListener));
                WatchlistToCcpStorageMgr.updateScannersInFenleMex(syncListener);
                syncListener.scheduleForceComplete();
            }
        });
    }

    /**
     * The loaded HTML is not used; reaching this callback only ends the preload telemetry span and
     * finishes the login.
     */
    private void onHomepageLoaded(String homepageHtml) {
        LoginTelemetryManager.getInstance().sendHomePagePreloadEnd();
        finishLogin();
    }

    /**
     * Builds an off-screen WebView with JavaScript enabled and the client bound as the "$app"
     * interface, and starts loading the homepage; the client calls back when the preload is done.
     * Android requires WebViews to be created on the UI thread, which is why preloadHomepage posts
     * this call there. Any throw ends the telemetry span and finishes the login, so a broken
     * WebView does not stall it.
     */
    private void loadHomepage(final Activity activity, PreloadWebViewClient.PreloadCallback callback, String hostUrl) {
        try {
            LoginTelemetryManager.getInstance().sendHomePagePreloadStart();

            WebView preloadWebView = new WebView(activity);
            PreloadWebViewClient webViewClient = new PreloadWebViewClient(callback);
            preloadWebView.getSettings().setJavaScriptEnabled(true);
            preloadWebView.addJavascriptInterface(webViewClient, "$app");
            preloadWebView.setWebViewClient(webViewClient);
            preloadWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webViewClient.startPreload();
            preloadWebView.loadUrl(hostUrl);
            getLogger().log(".preLoadHomepage using URL " + hostUrl, true);
            LoginState.onHomepagePreloadStarted(activity);
        } catch (Throwable e) {
            getLogger().err(".preLoadHomepage. Error occured: " + e.getMessage());
            LoginTelemetryManager.getInstance().sendHomePagePreloadEnd();
            finishLogin();
        }
    }

    /**
     * Runs on the background worker from startIbrokerDhLogin, which has already checked that the
     * OAuth listener exists, so the API built here is not null.
     */
    private void startOauthDhRest() {
        initOauthDhRestApi();
        oauthDhRestApi.requestAuthorization();
    }

    /**
     * Picks the login screen by mode: PDF mode first, then the impact login (with its HSBC
     * variant), else the standard screen. isOnLoginActivity and FinishLoginState compare the
     * current screen with this class.
     */
    public static Class<? extends Activity> loginActivityClass() {
        if (Control.isPdfMode()) {
            return PdfContractActivity.class;
        } else if (AllowedFeatures.isImpact()) {
            return AllowedFeatures.isHsbc() ? HsbcLoginActivity.class : ImpactLoginActivity.class;
        } else {
            return LoginActivity.class;
        }
    }

    public static TwsPersistentSettings getSettings() {
        return TwsPersistentSettings.instance;
    }

    public static Control getControl() {
        return Control.getInstance();
    }

    public static boolean isOnLoginActivity() {
        return CollapseManager.isActivityOfClass(DialogFactory.getCurrentActivity(), loginActivityClass());
    }

    /**
     * Drops the OAuth API and clears the listener's URL listener and auth code together, only when
     * an API existed, so the next OAuth login starts from scratch.
     */
    private void resetOauthDhRestApi() {
        if (oauthDhRestApi != null) {
            oauthDhRestApi = null;
            OauthDhCallback listener = oauthDhListener;
            if (listener != null) {
                listener.reset();
            }
        }
    }

    /**
     * An auth code arrived from outside. It is stored before authorization is requested again, so
     * onAuthorizationReady sees the code and asks for user info instead of opening the
     * authorization URL a second time.
     */
    private void onAuthCodeReceived(String authCode) {
        initOauthDhRestApi();
        if (oauthDhRestApi != null && oauthDhListener != null) {
            getLogger().log("OauthDhRestAPI: came auth-code, auth is NOT started. Starting DHRest", true);
            oauthDhListener.setAuthCode(authCode);
            oauthDhRestApi.requestAuthorization();
        }
    }

    /**
     * Only main login screens get the error; any other current screen ignores it.
     */
    public static void notifyMainLoginError(AuthError error) {
        Activity activity = DialogFactory.getCurrentActivity();
        if (activity instanceof BaseMainLoginActivity) {
            ((BaseMainLoginActivity) activity).onLoginError(error);
        }
    }

    @Override
    public boolean isReconnectAllowed() {
        // Reconnect is allowed unless Control has an auto-reconnect restriction and the user's
        // auto-reconnect setting is off. For example, restriction present and setting on gives
        // true; restriction present and setting off gives false.
        return !Control.getInstance().hasAutoReconnectRestriction() || TwsPersistentSettings.instance.isAutoReconnect();
    }

    /**
     * Like addListener this stores the config, but only this path also updates the ADSA state in
     * the delegate.
     */
    @Override
    public void onAuthConfig(AuthenticationHandler2.AuthConfig authConfig) {
        this.authConfig = authConfig;
        loginDelegate.updateAdsaState(authConfig);
    }

    @Override
    public boolean isFarmFeatureEnabled() {
        return controller.isFarmFeatureEnabled();
    }

    public boolean isLoggedOutWithKeepTokens() {
        return logoutInProgress.get();
    }

    @Override
    public void setStatus(int val) {
        progressDialogState.addLoginProgress(val, 30);
    }

    /**
     * Marks the login cancelled globally, clears the progress state only if it is the current one,
     * then logs out silently with the cancel reason and reports the cancel to telemetry.
     */
    public final void cancelLogin(Activity activity) {
        LoginCancelTracker.setCancelled(true);
        StateDialogSubscription<Activity>.State state = getCurrentState();
        if (state instanceof ProgressDialogState) {
            state.clearCurrentState();
        }
        LogoutHelper.logout(DisconnectReason.LOGIN_CANCELLED, true, ErrorReason.SILENT);
        LoginTelemetryManager.getInstance().sendUserCancel();
    }

    @Override
    public void setDemoMailConfirmation(UserDemoMailConfirmation confirmation) {
        loginDelegate.addConfirmation(confirmation);
        Activity activity = activity();
        if (activity instanceof LoginActivity) {
            ((LoginActivity) activity).onDemoEmailStateUpdated();
        } else {
            getLogger().log("Demo email state arrived while Login screen is not on top", true);
        }
    }

    // delayed upgrade notice
    public final void processPendingLogin(LoginResult loginResult) {
        // Posts a background check that either shows the upgrade notice or goes on with the login;
        // see DailyUpgradeCheckState.
        dailyUpgradeCheckState.check(loginResult);
    }

    @Override
    public void onLogoutComplete() {
        WatchlistToCcpStorageMgr.resetState();
        clearSsoRequest();
    }

    @Override
    public void startAlternateLogin(LoginParams login) {
        pendingLogin = login;
        Edition edition = connectionType = Edition.SECONDARY;
        ClientController.getInstance().connect(login, edition);
    }

    public final void notifyWebViews(Context context) {
        // Web views listening for this action reload after a reconnect; the broadcast stays within
        // the app's process.
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("atws.ISERVER_CONNECTION_RESTORED_WEBVIEW_ACTION"));
        getLogger().debug(".notifyWebViews. Reconnect to iServer notification has been sent");
    }

    @Override
    public boolean isUserEligible() {
        return controller.isUserEligible();
    }

    /**
     * Passes the user's response to the pending processor, then clears it, so a second submit logs
     * an error instead of reusing a finished processor. The progress is shown before the send so
     * the user sees activity while the server answers.
     */
    public void submitAuthResponse(String response) {
        AuthProcessor processor = getAuthProcessor();
        if (processor != null) {
            setLoginProgressVisible(true);
            processor.handleData(response);
            setAuthProcessor(null);
            LoginTelemetryManager.getInstance().sendSecondFactorEnd();
        } else {
            getLogger().err("Auth processor is null. Can't send authentication response");
        }
    }

    /**
     * Shared entry for every challenge callback. The inactivity timer is paused so the session
     * does not time out while the user answers; CompetitionState, AuthWithPermanentTokenState and
     * onPaidLogin resume it on their paths. The numeric type chooses the branch taken later by
     * TwoFactorState and LaunchAuthActivityState.
     */
    public final void onAuthChallenge(AuthProcessor processor, int authType) {
        Control.getInstance().getSessionMonitor().getInactivityTimer().pause();
        loginDelegate.setAuthProcessor(processor);
        if (AuthTypes.isTracked(authType)) {
            LoginTelemetryManager.getInstance().sendSecondFactorStart(processor.getName());
        }
        twoFactorState.startChallenge(authType);
    }

    public void onConnectionStatus(ConnectionStatus status) {
        // A disconnect is handled as a lost connection through resume, which runs the full failure
        // path first; only after that is the status text kept as the pending error.
        if (status.isDisconnected()) {
            resume();
            if (status.hasErrorText() && StringUtils.isNotNull(status.getErrorText())) {
                pendingErrorText = status.getErrorText();
            }
        }
        // When the status state is 2, the maintenance manager gets the user id and the progress
        // state's cancel lock is recalculated.
        if (2 == status.getState()) {
            String userName = controller.getUserName();
            MaintenanceManager.getInstance().setUserId(userName);
            setLoginProgressEnabled(AllowedFeatures.isSimplifiedLogin() || TwsPersistentSettings.instance.isAllowHotbackup());
        }
    }

    @Override
    public boolean isNoDefaultTrading() {
        return controller.isNoDefaultTrading();
    }

    public void showLanding() {
        landingState.display();
    }

    /**
     * The landing screen is shown: the login takes its landing state if it is not in it already,
     * so the landing's choices (two-factor, read-only) find it there.
     */
    public void onLandingResumed() {
        if (getActiveState() != landingState) {
            landingState.display();
        }
    }

    @Override
    public void onAuthenticated() {
        TwsLocalBroadcastObserver.sendLocalBroadcast(TwsApp.getInstance().getApplicationContext(), "atws.LOGGED_IN");
        runOnUiThread2(LoginNavigation::onLoggedIn);
        setLoginCompleted(true);
        runOnUiThread2(AccountConstants.ExcessLiquidityMonitor::refreshAccounts);
        loginCancelled.set(false);
        resetOauthDhAsync();
    }

    /**
     * Expected on the background worker; a call from elsewhere is logged but still runs, and with
     * no worker it returns silently. When white-label initialization is needed and the language
     * has not changed, initialization is marked complete and the post-login chain runs at once,
     * and the column download then gets no continuation. Otherwise the chain is handed to the
     * column download, which posts it when its answer arrives.
     */
    public final void onLoginImpl() {
        SerialTaskRunner worker = BackgroundWorker.getWorker();
        if (worker == null) {
            return;
        }
        if (!worker.isCurrentThread()) {
            getLogger().err(".onLoginImp called outside WorkerThread");
        }

        if (isLoginBlocked()) {
            return;
        }

        Runnable runnable = () -> startPostLoginTasks();
        WebAppDescriptorsMetaData.Companion metaData = WebAppDescriptorsMetaData.Companion;
        boolean needWhiteLabeledInitialization = metaData.needWhiteLabeledInitialization();
        boolean languageChanged = TwsPersistentSettings.instance.isLanguageChanged();
        if (needWhiteLabeledInitialization && !languageChanged) {
            metaData.whiteLabelInitializationComplete();
            runnable.run();
        }
        // the columns download continues with the post-login tasks unless they already ran above
        progressDialogState.downloadColumnsDescriptorIfNeeded(needWhiteLabeledInitialization && !languageChanged ? null : runnable);
    }

    /**
     * Shows the progress state, then runs onLoginImpl on the background worker; the upgrade dialog
     * and the daily check use it to go on with the login.
     */
    public final void startLoginImpl() {
        progressDialogState.setVisible2(true);
        BackgroundWorker.post(() -> onLoginImpl());
    }

    @Override
    public void startMobileAuth(LoginResult loginResult, MobileAuthParams authParams) {
        // the session has started: the connection's tracker takes it to its logged-in state
        controller.getAppListenerValue().onLoggedIn();
        loginContext.onMobileLogin();
        getControl().setLoginCompletionListener(loginCompletionListener);
        Thread.yield();
        final StringBuilder msg = new StringBuilder(100);
        String upgradeType = loginResult.getUpgradeType();
        msg.append("onLogin: ").append(loginResult.getLoginStatus()).append("; HeartbeatInterval: ").append(loginResult.getHeartbeatInterval()).append("; HeartbeatTimeout: ").append(loginResult.getHeartbeatTimeout());
        msg.append("; ReConnect: ").append(loginResult.getReconnect()).append("; ServerName: ").append(loginResult.getServerName()).append("; WaterMark: ").append(loginResult.getWaterMark());
        msg.append("; UpgradeType: ").append(upgradeType).append("; UpgradeMessage: ").append(loginResult.getUpgradeMessage()).append("; UpgradeUrl: ").append(loginResult.getUpgradeUrl());
        msg.append("; RO: ").append(loginResult.isReadOnly()).append("; snapshotRefreshTimeout: ").append(loginResult.getSnapshotRefreshTimeout()).append("; refreshTimeout: ").append(loginResult.getRefreshTimeout()).
                append("; whiteLabeledUser: ").append(loginResult.isWhiteLabeledUser());
        if (Control.isCustomBrand()) {
            msg.append("; ShortName: ").append(loginResult.getShortName()).
                    append("; Name: ").append(loginResult.getName()).
                    append("; LogoUrl: ").append(loginResult.getLogoUrl());
        }
        getLogger().log(msg.toString(), true);

        controller.setServerSettings(loginResult.getServerSettings());
        AtwsPlatform.requireInstance().getAutoLogoutMgr().onLogin(loginResult);
        // The upgrade URL is stored only for types listed in UpgradeTypes.types, and an empty type
        // clears it.
        if (StringUtils.isNotNull(upgradeType)) {
            final String upgradeUrl = loginResult.getUpgradeUrl();
            if (UpgradeTypes.types.contains(upgradeType)) {
                controller.setUpgradeUrl(upgradeUrl);
            }
            if ("n".equals(upgradeType)) {
                processPendingLogin(loginResult);
            } else if ("f".equals(upgradeType)) {
                // force upgrade:
                upgradeState.showUpgrade(loginResult.getUpgradeMessage(), loginResult);
            } else if ("sn".equals(upgradeType)) {
                // silent upgrade
                onLoginImpl();
            } else {
                getLogger().err("Unknown upgrade type: " + upgradeType);
                onLoginImpl();
            }
        } else {
            controller.setUpgradeUrl(null);
            onLoginImpl();
        }
        ChartSettingsHelper.applyDefaults();
        clearLoginState();

        // The user name, taken from the session login or the session token, is keyed-hashed with
        // the Firebase project id before it goes to analytics; if none is found the event is sent
        // with an empty name.
        if (Control.getInstance().isLoggedIn()) {
            String userName = "";
            try {
                LoginParams login = ClientController.getInstance().getUserSession().getLogin();
                if (ClientController.getInstance().isSessionTokenLogin()) {
                    userName = login.getSessionUserName();
                } else {
                    userName = login.getUsername();
                }
                if (StringUtils.isNotNull(userName)) {
                    userName = StringUtils.hashWithKey(userName, FirebaseApp.getInstance().getOptions().getProjectId().getBytes());
                }
            } catch (Exception e) {
                getLogger().err(".onLogin: exception when extracting login name: " + e.getMessage());
            }
            Analytics.logEvent(Analytics.Event.LOGIN, StringUtils.nullToEmpty(userName));
        }

        // Reset last, after every step above has used the login result.
        loginDelegate.resetAuthentication(authParams);
    }

    public void showLoginProgress(boolean connecting, boolean redirecting) {
        showLoginProgressWithText(connecting, redirecting, false);
    }

    @Override
    public XYZSessionTokenType getSessionTokenType() {
        XYZSessionToken token = AlertController.getCurrentToken();
        return token != null ? token.getType() : null;
    }

    public void showLoginProgressWithText(boolean connecting, boolean redirecting, boolean fullAccess) {
        // The bar moves to at least 50 when connecting and at least 10 otherwise, as
        // addLoginProgress never lowers it. The text is chosen in order: redirecting, connecting,
        // read-only (unless fullAccess), else logging in; so connecting with redirecting set still
        // shows the redirect text.
        progressDialogState.setVisible2(true);
        progressDialogState.addLoginProgress(connecting ? 50 : 10, 0);
        int textId = redirecting ? atws.app.R.string.REDIRECTING
                : connecting ? atws.app.R.string.CONNECTING
                : controller.isReadOnly() && !fullAccess ? atws.app.R.string.CONNECTING_READ_ONLY_ACCESS : atws.app.R.string.LOGGING_IN;
        progressDialogState.setMessageText(AndroidResources.getString(textId));
    }

    /**
     * Valid only while the landing state is active; it then launches the auth screen with the type
     * the landing state holds, and otherwise only logs.
     */
    public void onTwoFactorClicked() {
        StateDialogSubscription<Activity>.State state = getActiveState();
        LandingState landing = landingState;
        if (state == landing) {
            launchAuthActivityState.launch(landing.authType);
        } else {
            getLogger().err("onTwoFactorClicked has been called in LoginSubscription, while state is not LandingState. Something is not good.");
        }
    }

    public final void requestNewsBaseUrl() {
        // Fetches the rest_api link only when the news URL in user settings differs from
        // LoginState's news base URL, and then sets the REST base URL from it; a failure or an
        // empty link is only logged.
        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings != null && !StringUtils.objectsEqual(LoginState.getNewsBaseUrl(), settings.getNewsUrl())) {
            LinksManager.getInstance().requestLinks("rest_api", new LinksListener() {
                @Override
                public void report(String desc) {
                    getLogger().err("News2 base url request failed: " + desc);
                }

                @Override
                public void onLinks(Map<String, List<Link>> linksMap) {
                    Link link = LinksManager.findLink("rest_api", linksMap);
                    String linkUrl;
                    if (link != null) {
                        linkUrl = link.getUrl();
                    } else {
                        linkUrl = null;
                    }
                    if (StringUtils.isNotNull(linkUrl)) {
                        WebUrls.setRestApiBaseUrl(linkUrl);
                    } else {
                        getLogger().err("News2 base url request failed, the provided link does not contain rest_api");
                    }
                }
            });
        }
    }

    @Override
    public UserDemoMailConfirmation.State getDemoMailState(String username) {
        return loginDelegate.getConfirmationState(username);
    }

    @Override
    public void onUnbindActivity(Activity activity) {
        super.onUnbindActivity(activity);
        loginContext.onActivityUnbound(activity);
    }

    /**
     * Each early exit calls finishLogin so the login still completes without a preload. By Java
     * precedence the check reads (settings present and preload disabled) or no WebView; with null
     * settings and a WebView available it goes on to the preload.
     */
    public final void preloadHomepage() {
        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings != null && settings.isHomepagePreloadDisabled() || !GuardedWebView.isAvailable()) {
            finishLogin();
            return;
        }
        RestWebAppDescriptor descriptor = RestWebAppDescriptor.getDescriptor(RestWebAppType.HOMEPAGE);
        Activity activity = activity();
        if (descriptor == null || activity == null) {
            getLogger().err("Preload Homepage webapp failed. descriptor = " + descriptor + " activity = " + activity);
            LoginTelemetryManager.getInstance().sendHomePagePreloadEnd();
            finishLogin();
            return;
        }
        try {
            final String homepageUrl = descriptor.getConfig().getBaseUrl();
            // SSO parameters are preloaded next to the homepage unless the homepage config skips
            // SSO. When no DAM_SSO descriptor is registered, the links are fetched first and one
            // is registered with the found URL or the client's SSO base URL; the homepage load
            // below does not wait for this.
            if (!descriptor.getConfig().isSkipSsoAuthentication()) {
                RestWebAppType type = RestWebAppType.DAM_SSO;
                if (RestWebAppDescriptor.getDescriptor(type) != null) {
                    preloadSsoParams(activity);
                } else {
                    LoginTelemetryManager.getInstance().sendGetLinksStart();
                    LinksManager.getInstance().requestLinksForType(type, new LinksListener() {
                        @Override
                        public void report(String desc) {
                            LoginTelemetryManager.getInstance().sendGetLinksEnd();
                            getLogger().err(".preLoadHomepage can't receive link for SSO URL. Reason: " + desc);
                        }

                        @Override
                        public void onLinks(Map<String, List<Link>> linksMap) {
                            LoginTelemetryManager.getInstance().sendGetLinksEnd();
                            String defaultUrl = BaseClient.getInstance().getSsoBaseUrl();
                            RestWebAppType ssoType = RestWebAppType.DAM_SSO;
                            Link link = LinksManager.findLinkForType(ssoType, linksMap);
                            String url = link != null ? link.getUrl() : defaultUrl;
                            RestWebAppDescriptor.register(ssoType, new WebRequestParams().setBaseUrl(url));
                            preloadSsoParams(activity);
                        }
                    });
                }
            }
            PreloadWebViewClient.PreloadCallback callback = html -> onHomepageLoaded(html);
            activity.runOnUiThread(() -> loadHomepage(activity, callback, homepageUrl));
        } catch (Exception e) {
            getLogger().err("Preload Homepage webapp failed ", e);
            LoginTelemetryManager.getInstance().sendHomePagePreloadEnd();
            finishLogin();
        }
    }

    @Override
    public void onAuthError(String error, MobileAuthParams authParams) {
        getLogger().err("authError: " + error);
        LogoutHelper.logoutWithAuthParams(DisconnectReason.AUTH_ERROR, true, ErrorReason.SILENT, authParams);
        pendingErrorText = LocalizedStrings.translate(controller.isReadOnly() ? LocalizedStrings.expressLoginFailed : LocalizedStrings.loginFailed);
    }

    /**
     * Only BaseActivity screens are told the login finished.
     */
    public final void refreshBaseLogic() {
        Activity activity = DialogFactory.getCurrentActivity();
        if (activity instanceof BaseActivity) {
            // the login completes on the background worker; the screen's views change on its own thread
            activity.runOnUiThread(() -> ((BaseActivity) activity).baseLogic().onLoginFinished());
        }
    }

    @Override
    public void beforeBind(Activity activity) {
        super.beforeBind(activity);
        ActivityMonitor.onActivityBound(activity);
    }

    /**
     * Has a side effect: with no active session it shows the login-failed message before returning
     * true, so every caller, including isEnabled, can show that message.
     */
    public final boolean isLoginBlocked() {
        if (!getControl().isSessionActive()) {
            invalidLoginState.showMessageDefault(LocalizedStrings.translate(LocalizedStrings.loginFailed));
            return true;
        }
        return false;
    }

    /**
     * Both paths end in preloadHomepage; when the tour video is not yet shown the mobile_tour
     * links are requested first, and the login continues whether that request succeeds or fails.
     */
    public final void showMobileTour() {
        if (FeatureIntro.MOBILE_TOUR_VIDEO.state().isShown()) {
            preloadHomepage();
            return;
        }
        LinksManager.getInstance().requestLinks("mobile_tour", new LinksListener() {
            @Override
            public void report(String desc) {
                preloadHomepage();
                getLogger().err("WhiteLabelIconDownloadState: failed to get mobile_tour");
            }

            @Override
            public void onLinks(Map<String, List<Link>> linksMap) {
                preloadHomepage();
            }
        });
    }

    /**
     * True when no state is active or the active one is outside the login flow states listed here.
     */
    public boolean isLoginScreenIdle() {
        StateDialogSubscription<Activity>.State state = getActiveState();
        return state == null || state != finishLoginState && state != twoFactorState
                && state != launchAuthActivityState && state != landingState && state != progressDialogState;
    }

    /**
     * Only for impact users. The rest_api link's URL has "tws.proxy/impact/user/info" appended
     * with no separator, any earlier request is unregistered and replaced, and the response body
     * reaches ImpactUserInfoCallback through the SSO callback's applySsoParameters.
     */
    public final void requestImpactUserInfo() {
        if (AllowedFeatures.isImpact() && controller.isImpactUser()) {
            LinksManager.getInstance().requestLinks("rest_api", new LinksListener() {
                @Override
                public void report(String errorMessage) {
                    getLogger().err("Impact User Information base url request failed: " + errorMessage);
                }

                @Override
                public void onLinks(Map<String, List<Link>> linksMap) {
                    Link link = LinksManager.findLink("rest_api", linksMap);
                    String linkUrl;
                    if (link != null) {
                        linkUrl = link.getUrl();
                    } else {
                        linkUrl = null;
                    }
                    if (StringUtils.isNotNull(linkUrl)) {
                        clearSsoRequest();
                        ssoRequest = new SsoRequest<String>("ImpactUserInformationRequest", linkUrl + "tws.proxy/impact/user/info", null,
                                null, new DelegatingCallback<>(new ImpactUserInfoCallback()), HttpRequestExecutorProvider.RequestType.LOGIN) {
                            @Override
                            public ResponseListener createRequest(utils.Callback<String> callback) {
                                return new SsoAuthCallback<String>("ImpactUserInformationSSOCallback", callback, this) {
                                    @Override
                                    public void applySsoParameters(ResponseData response) {
                                        super.applySsoParameters(response);
                                        delegate.onSuccess(response.getResponseData());
                                    }
                                };
                            }
                        };
                        RestWebAppSsoParamsMgr.requestSsoParams(TwsApp.getInstance(), RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
                                ssoRequest);
                    } else {
                        getLogger().err("Impact User Information base url request failed, the provided link does not contain rest_api");
                    }
                }
            });
        }
    }

    @Override
    public LoadedTokenDataList loadTokens(LoadedTokenDataList.ReadTokensMode mode) {
        return ClientController.getInstance().loadTokens(mode);
    }

    @Override
    public void startZenithAuth(String authCode) {
        if (BackgroundWorker.getWorker() == null) {
            return;
        }
        if (progressDialogState == null) {
            initLoginStates();
        }
        setLoginProgressVisible(true);
        BackgroundWorker.post(() -> onAuthCodeReceived(authCode));
    }

    /**
     * A start that is not on the login screen counts as completed. On the first startup, telemetry
     * is sent, startup params and web-app descriptors are reset and the logout redirect state
     * starts; the progress and watchlist-sync states are then cleared in every case.
     */
    public void onLoginStartup(boolean isFirstLoginStartup, DisconnectReason reason) {
        loginContext.onLoginStartup();
        if (!isOnLoginActivity()) {
            setLoginCompleted(true);
        }
        if (isFirstLoginStartup) {
            LoginTelemetryManager.getInstance().sendFirstLoginStartup();
            AppStartupParamsMgr.resetStartupParams(TwsApp.getInstance(), reason);
            RestWebAppDescriptor.clearDescriptors();
            logoutState.startRedirect();
        }
        progressDialogState.setVisible2(false);
        syncWatchListState.clearCurrentState();
    }

    /**
     * Has a side effect: when the pending processor is a token-select one, the auth keys are reset
     * before returning true; handleLoginError relies on this to reshow the selection.
     */
    public boolean isTwoFactorAuthProcessor() {
        if (loginDelegate.authProcessor() instanceof AuthTokenSelectProcessor) {
            AlertController.resetAuthKeys();
            return true;
        }
        return false;
    }

    public AuthProcessor getAuthProcessor() {
        return loginDelegate.authProcessor();
    }

    public final void setAuthProcessor(AuthProcessor processor) {
        loginDelegate.setAuthProcessor(processor);
    }

    /**
     * Forwards to the progress state's cancel lock, which decides which kind of progress dialog is
     * built next.
     */
    public void setLoginProgressEnabled(boolean enable) {
        progressDialogState.setCancelLocked(enable);
    }

    @Override
    public void onPlatinum(PlatinumProcessor authProcessor) {
        // Type 4 is the only type for which TwoFactorState runs its DSA check, which casts the
        // processor to PlatinumProcessor.
        onAuthChallenge(authProcessor, 4);
    }

    @Override
    public boolean isSessionTrusted() {
        return controller.getConnectionModel().isSecure();
    }

    /**
     * Ignored once the login was cancelled; otherwise shows the progress with a countdown to the
     * deadline.
     */
    public void updateProgress(String title, String message, long deadline) {
        if (!loginCancelled.get()) {
            setLoginProgressVisible(true);
            progressDialogState.updateMessageAndTimer(title, message, deadline);
        }
    }

    /**
     * One-shot: the text is cleared once shown, so a second call shows nothing.
     */
    public void showPendingError() {
        if (StringUtils.isNotNull(pendingErrorText)) {
            invalidLoginState.showMessageDefault(pendingErrorText);
            pendingErrorText = null;
        }
    }

    @Override
    public void onAuthProcessor(AuthProcessor authProcessor) {
        onAuthChallenge(authProcessor, 2);
    }

    public void resetNavMenu() {
        MenuIcons.INSTANCE.invalidateAsync();
    }

    /**
     * A cancelled login shows or hides the progress without resetting its message and counter.
     */
    public void setLoginProgressVisible(boolean isVisible) {
        progressDialogState.setVisibleWithTimeout(isVisible, !loginCancelled.get());
    }

    @Override
    public void setWebHandler(WebRequestParams params) {
        LogoutRedirectState state = logoutState;
        // The logout redirect state may not exist yet; the params are then dropped.
        if (state != null) {
            state.setRedirectParams(params);
        }
    }

    @Override
    public void showContactUsPin() {
        Activity activity = DialogFactory.getCurrentActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, LorvaViaChallengeActivity.class);
            intent.putExtra("atws.auth.contact.us.pin", true);
            activity.startActivity(intent);
        }
    }

    public void setLoginCompleted(boolean loginCompleted) {
        this.loginCompleted = loginCompleted;
    }

    public void showInvalidLogin(String message) {
        invalidLoginState.showMessageDefault(message);
    }

    @Override
    public BulletinsHolder getDialogHost() {
        return loginContext;
    }

    public boolean isLoginCompleted() {
        return loginCompleted;
    }

    public final void openNavMenu(Activity activity) {
        // The extra tells the blank nav-menu activity to skip its feature-intro check.
        Intent navBlankIntent = new Intent(activity, NavMenuBlankActivity.class);
        navBlankIntent.putExtra("atws.skip_check.feature.intro", true);
        activity.startActivity(navBlankIntent);
    }

    @Override
    public void onSecondFactorToken(ChallengeProcessor token) {
        onAuthChallenge(token, 1);
    }

    /**
     * Without the FenleMex service the client disconnects directly; with it, LogoutHelper logs out
     * with a reason that depends on keepTokens. When the tokens are not kept, the auth service,
     * connection model and token storage are cleared, and the flag records which kind of logout
     * happened.
     */
    @Override
    public void logout(boolean keepTokens) {
        ClientController client = ClientController.getInstance();
        boolean fenleMexInUse = Control.getInstance().getFenleMexConfig().isInUse();
        BaseUtils.logMessageWithFlag(String.format("logoutTask.run(): fenleMexInUse:%s, keep tokens=%s", Boolean.valueOf(fenleMexInUse),
                Boolean.valueOf(keepTokens)), true);
        if (!fenleMexInUse) {
            client.disconnect();
        } else {
            LogoutHelper.logout(keepTokens ? DisconnectReason.LOGOUT_KEEP_TOKENS : DisconnectReason.LOGOUT);
        }
        if (!keepTokens) {
            client.getAuthService().clear();
            client.getConnectionModel().reset();
            client.getTokenStorage().clear();
        }
        logoutInProgress.set(keepTokens);
    }

    /**
     * Needs the background worker and the OAuth listener; either missing ends the call, the second
     * with an error. States are reset, progress shown and the URL listener stored before the OAuth
     * request starts on the worker.
     */
    public void startIbrokerDhLogin(AuthUrlListener authUrlListener) {
        if (BackgroundWorker.getWorker() == null) {
            return;
        }
        if (oauthDhListener == null) {
            getLogger().err("startIbrokerDhLogin failed since misconfigured");
            return;
        }
        initLoginStates();
        setLoginProgressVisible(true);
        oauthDhListener.setAuthUrlListener(authUrlListener);
        BackgroundWorker.post(() -> startOauthDhRest());
    }

    @Override
    public LoginAuthContext getAuthContext() {
        return loginDelegate;
    }

    public void startWatchlistSync() {
        syncWatchListState.startAction();
    }

    @Override
    public void setTokenCallback(TokenResumer tokenCallback) {
        Control.getInstance().getSessionMonitor().getInactivityTimer().pause();
        authWithPermanentTokenState.setTokenResumer(tokenCallback);
    }

    /**
     * Built once and kept until resetOauthDhRestApi; with no listener it stays null.
     */
    public final void initOauthDhRestApi() {
        if (oauthDhRestApi == null && oauthDhListener != null) {
            oauthDhRestApi = new OauthDhRestAPI(AppConfig.getInstance().isDebugBuild, oauthDhListener);
        }
    }

    public final void clearSsoRequest() {
        SsoRequest request = this.ssoRequest;
        if (request != null) {
            RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, request);
            this.ssoRequest = null;
        }
    }

    @Override
    public void sendAuthMessage(AuthProcessor authProcessor,
            AuthenticationMessageSWTK.SwtkTokenInfo smsTokenInfo) {
        // The type is chosen in order: SMS-eligible gives 8, otherwise OTP gives 7, otherwise 3.
        onAuthChallenge(authProcessor, smsTokenInfo.isSmsEligible() ? 8 : smsTokenInfo.isOtp() ? 7 : 3);
    }

    @Override
    public LoginParams getLogin() {
        return pendingLogin;
    }

    @Override
    public BaseSubscription.SurvivalLevel getSurvivalLevel() {
        return BaseSubscription.SurvivalLevel.KEEP_FOREVER;
    }

    public BulletinsSettings createBulletinsSettings() {
        return new BulletinsSettings();
    }

    public void openUpgradeUrl(String url) {
        openUrl(url, false, null, false, null, null);
    }

    @Override
    public void setHost(String hostPort) {
        getLogger().log("redirect: hostPort: " + hostPort);
        controller.redirect(hostPort);
    }

    @Override
    public void resume() {
        onLoginFailed(ErrorReason.CONNECTION_LOST, new MobileAuthParams());
    }

    public final void resetOauthDhAsync() {
        BackgroundWorker.post(() -> resetOauthDhRestApi());
    }

    /**
     * Opens the upgrade URL, then finishes the current activity and forces the app to exit.
     */
    public final void upgradeAndExit(String url) {
        getLogger().log("upgradeAndExit() url=" + url, true);
        openUpgradeUrl(url);
        justExit();
    }

    public void startLogin(LoginParams login) {
        // Records the login and the production edition, connects, then clears the keep-tokens
        // flag.
        pendingLogin = login;
        Edition edition = connectionType = Edition.PRODUCTION;
        ClientController.getInstance().connect(login, edition);
        logoutInProgress.set(false);
    }

    @Override
    public void setPassword(String message) {
        Control.getInstance().getSessionMonitor().getInactivityTimer().pause();
        competitionState.showCompetition(AndroidResources.getString(atws.app.R.string.COMPETITION));
    }

    public void showErrorMessage(String error) {
        showAuthError(new ErrorReason(error));
    }

    @Override
    public boolean isDemoMode() {
        return controller.getCurrentConnectionType() == Edition.DEMO;
    }

    public void showAuthError(AuthError err) {
        onLoginFailed(err, new MobileAuthParams());
    }

    /**
     * Picks the logout. When the pending processor is a token-select one and the error carries no
     * message, it disconnects so the selection screen can be shown again; otherwise it logs out
     * with the login-error reason. Silent logins then stop without UI, an unsupported-account
     * reason gets the bottom sheet, and any other error goes to the error state; the main login
     * screen hears of the error in every case.
     */
    public final void handleLoginError(final AuthError error, final boolean isMobileLogin, MobileAuthParams authParams) {
        getLogger().err(new ErrorReason(error, "LoginListener.error: "));

        if (isTwoFactorAuthProcessor() && (error == null || StringUtils.isNull(error.getMessage()))) {
            // Show 2-factor selection UI again
            getLogger().log(String.format(".error='%s' when 2-nd Factor Selection - reconnection", error), true);
            Control.getInstance().disconnectWith("2-factor authentication", false, true);
        } else {
            LogoutHelper.logoutWithAuthParams(DisconnectReason.LOGIN_ERROR, isMobileLogin, error, authParams);
        }

        UserSession session = ClientController.getInstance().getUserSession();
        LoginErrorReason reason = null;
        LoginParams currentLogin;
        if (session != null) {
            currentLogin = session.getLogin();
        } else {
            currentLogin = null;
        }
        if (currentLogin == null || !currentLogin.isSilent()) {
            if (error != null) {
                // A null error leaves the reason null and so falls through to the error state.
                reason = LoginErrorReason.fromCode(error.getCode());
            }
            if (reason != null && reason.isUnsupportedAccount()) {
                // Created on first use and reused; each error overwrites its reason before it
                // starts.
                if (bottomSheetErrorState == null) {
                    bottomSheetErrorState = new BottomSheetErrorState();
                }
                BottomSheetErrorState state = bottomSheetErrorState;
                state.reason = reason;
                state.startAction();
            } else {
                loginErrorState.showError(error, !isMobileLogin);
            }
        }

        runOnUiThread2(() -> notifyMainLoginError(error));
    }

    @Override
    public void onB2fRoClick() {
        AuthProcessor processor = getAuthProcessor();
        if (processor != null) {
            setLoginProgressVisible(true);
            ClientController.getInstance().getAuthService().sendRoResponse(processor);
            setAuthProcessor(null);
        } else {
            getLogger().err("Auth processor is null. Can't send onB2fRo authentication response");
        }
    }

    @Override
    public void onLogout() {
        clearLoginState();
        controller.getSyncManager().stopSync();
        RestWebAppSsoParamsMgr.cleanup();
        UserSubmissionsManager.getInstance().clearSubmissions();
        CacheManager.getInstance().clearAll();
        LensStatesManager.getInstance().clearStates();
        CesConfigManager.INSTANCE.reset();
        if (GuardedWebView.isAvailableOrOld()) {
            CookieManager.getInstance().removeSessionCookies(null);
        } else {
            getLogger().err("Can't clean up cookies on logout. No WebView available");
        }
    }

    public final void runPostLoginAction(Context context) {
        ParamRunnable<Context> action = BaseClient.getInstance().getPostLoginAction();
        if (action != null) {
            action.run(context);
        }
    }

    /**
     * Three outcomes: a pending full auth is started; otherwise, with a context, the action's
     * intent is broadcast, or, when there is no intent, its runnable is run; with no context the
     * call only logs.
     */
    public final void runFullAuth(Context context) {
        BaseClient client = BaseClient.getInstance();
        if (client.isFullAuthPending()) {
            client.startFullAuth();
        } else if (context != null) {
            Pair pair = client.getFullAuthAction();
            if (pair.first != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast((Intent) pair.first);
            } else {
                Object second = pair.second;
                if (second != null) {
                    ((ParamRunnable) second).run(context);
                }
            }
        } else {
            getLogger().err(". FullAuth will not be executed due context missed.");
        }
    }

    @Override
    public void onDsaLogout() {
        ADsaManager.onLogout();
    }

    public void finishLogin() {
        // For startup telemetry it takes the current screen, or, while still on a main login
        // screen, the last saved activity and fragment. For example, last activity
        // RootContainerActivity with PortfolioFragment counts as a portfolio start; the telemetry
        // is then closed, the nav menu refreshed, Control marked complete and FinishLoginState
        // started.
        if (LoginTelemetryManager.getInstance().isStartupTracking()) {
            Activity activity = DialogFactory.getCurrentActivity();
            Class fragmentClass = null;
            Class activityClass;
            if (activity != null) {
                activityClass = activity.getClass();
            } else {
                activityClass = null;
            }
            if (activity instanceof BaseMainLoginActivity) {
                AppSettings settings = UserPersistentStorage.getInstance();
                if (settings != null) {
                    activityClass = settings.getLastActivityClass();
                } else {
                    activityClass = null;
                }
                if (settings != null) {
                    fragmentClass = settings.getLastActiveFragment();
                }
            }
            if (activityClass != null) {
                if (activityClass.equals(RootContainerActivity.class)) {
                    LoginTelemetryManager.getInstance().setPortfolioStartup(portfolioFragmentClasses.contains(fragmentClass));
                } else {
                    LoginTelemetryManager.getInstance().setPortfolioStartup(portfolioActivityClasses.contains(activityClass));
                }
            }
        }
        LoginTelemetryManager.getInstance().finishLogin();
        resetNavMenu();
        getControl().completeLogin();
        finishLoginState.startActionRun();
    }

    @Override
    public boolean isSecure() {
        return BaseTwsPlatform.isSecure();
    }

    /**
     * Logs in with the credentials typed on a login screen, on the production edition. With an SSO
     * action, the action's SSO flow runs once the login has finished (the client's post-login
     * action), in the app's web page when a tool asked for it (a tool context), else in the
     * browser. False when no login can be started now.
     */
    public boolean performLogin(String username, boolean isPaperTrading, String password, boolean customerAppId,
                                SsoAction ssoAction, atws.shared.util.MobileTool.ToolContext context) {
        // An empty user name or no background worker means no login; the SSO flow is started
        // before the credentials are handed on.
        if (BackgroundWorker.getWorker() == null || !StringUtils.isNotNull(username)) {
            return false;
        }
        getLogger().log("performLogin: paper=" + isPaperTrading + ", customerApp=" + customerAppId + ", ssoAction=" + ssoAction, true);
        if (ssoAction != null) {
            app.alerts.SsoAuthenticator.startSsoFlow(ssoAction, context != null
                    ? ssoserver.SsoActionBrowserType.INTERNAL : ssoserver.SsoActionBrowserType.EXTERNAL);
        }
        logoutInProgress.set(false);
        connectionType = Edition.PRODUCTION;
        controller.beginLogin(new LoginCredentials(username, password, null, isPaperTrading), Edition.PRODUCTION);
        return true;
    }

    /**
     * The session has started: a reconnect in progress has ended, the login is no longer taken as
     * cancelled, and the error text of a failed attempt is not kept for showing.
     */
    public void onLoginSuccess() {
        reconnecting.set(false);
        loginCancelled.set(false);
        pendingErrorText = null;
    }

    /**
     * Sets the listener that opens the authorization URL of an OAuth (IBroker DH) login; null drops
     * it, as when the screen goes off.
     */
    public void setListener(AuthUrlListener listener) {
        if (oauthDhListener != null) {
            oauthDhListener.setAuthUrlListener(listener);
        }
    }

    @Override
    public FyiCounterHandler createLoginListener() {
        return new FyiCounterHandler();
    }

    public final BulletinsHolder createLoginContext() {
        return new BulletinsHolder(this, createBulletinsSettings());
    }

    /**
     * A value of -1 takes the expired-password path, an auth error that carries the password-reset
     * URL; any other day count shows a warning through the invalid-login state.
     */
    @Override
    public void onPasswordExpiry(long days) {
        if (getLogger().extLogEnabled()) {
            getLogger().log(".passwordExpiry: " + Long.toString(days));
        }
        if (days == -1L) {
            String message = AndroidResources.getString(atws.app.R.string.YOUR_PWD_IS_EXPIED_2);
            String url = atws.shared.persistent.MiscUrlStorage.getPassResetUrl();
            showAuthError(new ErrorReason(100, message, message, true, url));
        } else {
            String message = AndroidResources.getFormattedString(atws.app.R.string.YOUR_PWD_WILL_EXPIRE, String.valueOf(days));
            invalidLoginState.showMessageDefault(message);
        }
    }

    /**
     * The listener removes itself from the SSO manager after its single result, error or success,
     * so it is not kept across logins.
     */
    public final void preloadSsoParams(Activity activity) {
        RestWebAppSsoParamsMgr.ISsoParametersListener listener = new RestWebAppSsoParamsMgr.ISsoParametersListener() {
            @Override
            public void onError(String desc, RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode code) {
                getLogger().err(".preLoadHomepage SSO error occured: " + desc);
                RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, this);
            }

            @Override
            public void onParamsReceived(RestWebAppSsoParamsMgr.SsoParams params) {
                getLogger().log(".preLoadHomepage SSO params received. Params validity: " + params.isValid());
                RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, this);
            }
        };
        RestWebAppSsoParamsMgr.requestSsoParams(activity, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, listener);
    }

    @Override
    public void onTokenSelect(AuthTokenSelectProcessor authProcessor) {
        onAuthChallenge(authProcessor, 6);
    }

    @Override
    public boolean isTokenValid() {
        return AlertController.getCurrentToken() != null;
    }

    /**
     * Always clears the current state and the auth processor. The states are created only on the
     * first call, guarded by invalidLoginState, so later calls keep the same instances that other
     * code holds.
     */
    public void initLoginStates() {
        setCurrentStateOf(null);
        setAuthProcessor(null);
        if (invalidLoginState != null) {
            return;
        }
        invalidLoginState = new PaperInvalidLoginState();
        useSslState = new UseSslState();
        progressDialogState = new ProgressDialogState();
        twoFactorState = new TwoFactorState();
        launchAuthActivityState = new LaunchAuthActivityState();
        landingState = new LandingState();
        authWithPermanentTokenState = new AuthWithPermanentTokenState();
        competitionState = new CompetitionState();
        upgradeState = new UpgradeState();
        loginErrorState = new LoginErrorState();
        finishLoginState = new FinishLoginState();
        logoutState = new LogoutRedirectState();
        syncWatchListState = new SyncWatchListState();
        loginDelegate.initDialogs();
    }

    /**
     * An internal ADSA error found for a background disconnect takes precedence over the given
     * error. The given error is still recorded in the auth params, and the failure counts as a
     * mobile login when the login screen is not on top.
     */
    @Override
    public void onLoginFailed(AuthError error, MobileAuthParams authParams) {
        String internalError = ADsaManager.verifyDisconnectedInBackground();
        if (authParams != null) {
            authParams.setError(error);
        }
        handleLoginError(!StringUtils.isNull(internalError) ? new ErrorReason(internalError, "auth:internal error") : error,
                !isOnLoginActivity(), authParams);
    }

    /**
     * Finishes the current activity, then forces the platform to exit.
     */
    public final void justExit() {
        getLogger().log(".justExit()", true);
        BaseTwsPlatform platform = ((PaperDisclaimerHost) activity()).service();
        activity().finish();
        BaseTwsPlatform.forceExit();
    }

    @Override
    public void runOnUiThread2(Runnable runnable) {
        if (BaseUIUtil.isUiThread()) {
            runnable.run();
        } else {
            BaseTwsPlatform.post(runnable);
        }
    }

    @Override
    public boolean isAuthPending() {
        return !loginDelegate.isAuthDone();
    }

    @Override
    public boolean isTradingRestricted() {
        if (isFarmFeatureEnabled()) {
            return true;
        }
        return SharedPersistentStorage.getInstance().getTradingConfig().isEnabled();
    }

    @Override
    public void onSubscribe() {}

    @Override
    public void onUnsubscribe() {}

    public final void clearLoginState() {}

    public void onStartup() {}

    @Override
    public String loggerName() {
        return "LoginSubscription";
    }

    public void onActivityAttached(Activity activity) {}

    @Override
    public boolean isAutoLoginEnabled() {
        return controller.isAutoLoginAllowed();
    }

    @Override
    public void addListener(AuthenticationHandler2.AuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    @Override
    public void reset() {
        setAuthProcessor(null);
        authRunning.set(false);
        reconnecting.set(false);
        authConfig = null;
    }

    @Override
    public boolean isReconnecting() {
        return reconnecting.get();
    }

    @Override
    public void reconnect() {
        reconnecting.set(true);
        controller.reconnect();
    }

    @Override
    public boolean isLoggedIn() {
        return loginCompleted && getControl().isLoggedIn();
    }

    @Override
    public boolean isSessionValid() {
        return controller.hasSession() && !logoutInProgress.get();
    }

    @Override
    public void submitChallenge(String challenge, MobileAuthParams params) {
        submitAuthResponse(challenge);
    }

    @Override
    public void addStateListener(PlatinumProcessor processor) {
        onPlatinum(processor);
    }

    @Override
    public boolean hasPendingRequest() {
        return getAuthProcessor() != null;
    }

    @Override
    public void setErrorHandler(AuthProcessor handler) {
        errorHandler = handler;
    }

    @Override
    public void setAuthHandler(BingoProcessor handler) {
        authHandler = handler;
    }

    /**
     * A false value only stores the flag.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        if (readOnly) {
            // The session is handed to the browser: a logout (for that other cause) that keeps the
            // tokens, then the login startup that runs the logout redirect.
            AutoLogoutMgr.setState(AutoLogoutMgr.STATE.OTHER_LOGOUT);
            logout(true);
            LogoutHelper.logout(DisconnectReason.READ_ONLY_LOGOUT);
        }
    }

    /**
     * Stops the auth and unregisters any pending SSO request.
     */
    @Override
    public void close() {
        stop();
        clearSsoRequest();
    }

    /**
     * States are initialized before auth is marked running.
     */
    @Override
    public void start3() {
        initLoginStates();
        authRunning.set(true);
    }

    @Override
    public void stop() {
        authRunning.set(false);
        setAuthProcessor(null);
    }

    @Override
    public void setTimeout(long timeout) {
        authTimeout = timeout;
    }

    @Override
    public void addSessionListener(AuthTokenSelectProcessor processor) {
        onTokenSelect(processor);
    }

    @Override
    public void scheduleTask(Runnable r) {
        BackgroundWorker.post(r);
    }

    @Override
    public boolean isEnabled() {
        return !isLoginBlocked();
    }

    @Override
    public boolean isRunning() {
        return authRunning.get();
    }

    @Override
    public boolean isSessionActive() {
        return loginCompleted && !logoutInProgress.get();
    }

    @Override
    public boolean isXyzAuthEnabled() {
        return hasPermToken() || hasTstToken();
    }

    @Override
    public boolean hasPermToken() {
        LoadedTokenDataList tokens = loadTokens(LoadedTokenDataList.ReadTokensMode.UseCacheTokens);
        return tokens != null && tokens.hasPermToken();
    }

    @Override
    public boolean hasTstToken() {
        LoadedTokenDataList tokens = loadTokens(LoadedTokenDataList.ReadTokensMode.UseCacheTokens);
        return tokens != null && tokens.hasTstToken();
    }

    @Override
    public boolean isPermanentTokenAvailable() {
        return hasPermToken() || isPermanentTokenStored();
    }

    @Override
    public boolean isPermanentTokenStored() {
        LoadedTokenDataList tokens = loadTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
        return tokens != null && tokens.hasPermToken();
    }

    @Override
    public boolean isTstTokenAvailable() {
        LoadedTokenDataList tokens = loadTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
        return hasTstToken() || tokens != null && tokens.hasTstToken();
    }

    @Override
    public void redirect(String target) {
        getLogger().log("redirect: target: " + target);
        controller.redirect(target);
    }

    @Override
    public void onDisconnect() {
        authRunning.set(false);
        setAuthProcessor(null);
    }

    @Override
    public void onLoginStopped() {
        reconnecting.set(false);
        setLoginProgressVisible(false);
    }

    @Override
    public void onAuthCancelled() {
        cancelLogin(activity());
    }

    @Override
    public void onRetryTimeout(long timeout) {
        // Both timeouts become an absolute deadline for the progress countdown.
        updateProgress(null, null, System.currentTimeMillis() + timeout);
    }

    @Override
    public void onWaitTimeout(int timeout) {
        updateProgress(null, null, System.currentTimeMillis() + timeout);
    }

    @Override
    public void onCompetition(String competitorMsg) {
        competitionState.showCompetition(competitorMsg);
    }

    @Override
    public void handleVersions(ValueList versions, MobileAuthParams params) {
        getLogger().err("unsupported versions: " + versions);
        onLoginFailed(ErrorReason.GENERAL_LOGIN_FAILED, params);
    }

    @Override
    public void startLogin(AuthError err, MobileAuthParams params) {
        if (params != null) {
            params.setError(err);
        }
        startLogin(pendingLogin);
    }

    public void login(LoginCredentials credentials) {
        // The keep-tokens flag is cleared before the controller starts the production login.
        logoutInProgress.set(false);
        controller.beginLogin(credentials, Edition.PRODUCTION);
    }

    @Override
    public void startDemoLogin(LoginCredentials credentials) {
        logoutInProgress.set(false);
        controller.beginLogin(credentials, Edition.DEMO);
    }

    public boolean isPasswordClearRequested() {
        return passwordClearRequested;
    }

    public void setPasswordClearRequested(boolean passwordClearRequested) {
        this.passwordClearRequested = passwordClearRequested;
    }

    @Override
    public AutoLoginSettings getAutoLoginSettings() {
        return m_autoLoginSettings;
    }

    @Override
    public LoginCredentials getLoginSetup() {
        return loginSetup;
    }

    @Override
    public void setLoginHandler(LoginCredentials setup) {
        loginSetup = setup;
    }

    @Override
    public LoginProgressView getLoginPanel() {
        return loginDelegate;
    }

    /**
     * Carries the OAuth login. requestAuthorization leads to onAuthorizationReady: with no auth
     * code it opens the authorization URL and hides the progress, and the code delivered later
     * through onAuthCodeReceived makes the next onAuthorizationReady request user info. A created
     * session then starts a token login only if the user has not cancelled meanwhile.
     */
    public class OauthDhCallback implements OauthDhRestAPI.AuthCallback {
        public AuthUrlListener authUrlListener;
        public String authCode;

        public OauthDhCallback() {}

        @Override
        public void onError(String error) {
            getLogger().err("BaseStartupActivity.checkRestOauthDhAndStartLogin failed:" + error);
            showErrorMessage(AndroidResources.getString(atws.app.R.string.SERVICE_LOGIN_FAILED));
            loginCancelled.set(false);
            resetOauthDhAsync();
        }

        @Override
        public void onSessionCreated(String token, String user) {
            getLogger().log("doIbrokerDhLogin succeeded", true);
            BaseUIUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean loginActive;
                    // The progress state is current only while the login is still wanted, since
                    // cancelLogin clears it; the cancel flag records the outcome either way.
                    if (getCurrentState() == progressDialogState) {
                        loginActive = true;
                    } else {
                        loginActive = false;
                    }
                    if (loginActive) {
                        startLogin(LoginFactory.createTokenLogin(user, token, XYZSessionTokenType.ZENITH_KEY, false));
                    } else {
                        BaseUtils.warning("LoginSubscription->OauthDhRestAPI succeeded, stopping due login was stopped");
                    }
                    loginCancelled.set(!loginActive);
                }
            });
        }

        @Override
        public void onRequestDone(OauthDhRestAPI.RequestType type) {
            // Each step passes a non-zero value, so the bar moves to at least 2, 5 and then 10 and
            // never back.
            if (type == OauthDhRestAPI.RequestType.Authentication) {
                progressDialogState.addLoginProgress(2, 10);
            } else if (type == OauthDhRestAPI.RequestType.Userinfo) {
                progressDialogState.addLoginProgress(5, 10);
            } else if (type == OauthDhRestAPI.RequestType.Sessions) {
                progressDialogState.addLoginProgress(10, 10);
            }
        }

        @Override
        public void onAuthorizationReady(String url, String authState) {
            // Progress stays visible only when user info is requested; opening the URL hands the
            // user to the browser, so the progress is hidden.
            boolean hasAuthCode = StringUtils.isNotNull(authCode);
            boolean started = true;
            if (hasAuthCode && oauthDhRestApi != null) {
                getLogger().log("OauthDhRestAPI: authCode came from deeplink", true);
                oauthDhRestApi.requestUserinfo(authCode, authState);
            } else {
                if (authUrlListener != null) {
                    getLogger().log("OauthDhRestAPI: open deeplink " + url, true);
                    authUrlListener.openUrl(url);
                } else {
                    getLogger().err("onAuthorizationStarted failed to continue due missing auth URL listener");
                }
                started = false;
            }
            setLoginProgressVisible(started);
        }

        public final void setAuthCode(String code) {
            authCode = code;
        }

        public void reset() {
            authUrlListener = null;
            authCode = null;
        }

        public final void setAuthUrlListener(AuthUrlListener listener) {
            authUrlListener = listener;
        }
    }

    /**
     * Shows an unsupported-account message as a bottom sheet. Both onResume and onStop show it.
     * Dismissal with a live owner activity makes this state current again through
     * setCurrentStateOf, and isStale is always true.
     */
    public class BottomSheetErrorState extends StateDialogSubscription<Activity>.ErrorDialogState {
        public LoginErrorReason reason;
        public final DialogInterface.OnDismissListener dismissListener;

        public BottomSheetErrorState() {
            super(false);
            dismissListener = dialog -> onDialogDismissed(dialog);
        }

        /**
         * A dismissal caused by the owner activity going away is ignored.
         */
        private void onDialogDismissed(DialogInterface dialog) {
            Activity ownerActivity = ((BottomSheetDialog) dialog).getOwnerActivity();
            if (ownerActivity == null || ownerActivity.isDestroyed()) {
                return;
            }
            setCurrentStateOf(BottomSheetErrorState.this);
        }

        @Override
        public void onResume() {
            showBottomSheet();
        }

        @Override
        public void onStop() {
            showBottomSheet();
        }

        /**
         * Needs a reason; a FragmentActivity gets the bottom sheet with the reason's title and
         * description, another activity gets a long toast, and no activity gets nothing.
         */
        public final void showBottomSheet() {
            if (reason == null) {
                getLogger().err("BottomSheetState.actionImpl failed: NO reason defined.");
                return;
            }
            final Activity activity = activity();
            if (activity instanceof FragmentActivity) {
                UnsupportedAccountBottomSheetDialog.showDialog(((FragmentActivity) activity).getSupportFragmentManager(), reason.getTitle(),
                        reason.getDescription()).setDismissListener(dismissListener);
            } else if (activity != null) {
                getLogger().err("BottomSheetState_2_null_activity");
                Toast.makeText(activity, reason.getDescription(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public String getStateName() {
            return "BottomSheetErrorState";
        }

        @Override
        public boolean isStale() {
            return true;
        }
    }

    /**
     * Runs during logout: stopping the notifications loader leads, on success or failure, to
     * finishWatchlistExport, which the runnable given to the ProgressState constructor also calls.
     */
    public class SyncWatchListState extends StateDialogSubscription<Activity>.ProgressState {

        /**
         * Posted by finishWatchlistExport to clear this state again and post a state check after
         * the logout decision.
         */
        public final Runnable finishTask = new Runnable() {
            @Override
            public void run() {
                SyncWatchListState.this.clearCurrentState();
                postCheckStates();
            }
        };

        public SyncWatchListState() {
            super(true, new Runnable() {
                @Override
                public void run() {
                    syncWatchListState.finishWatchlistExport();
                }
            });
        }

        @Override
        public void onRun() {
            super.onRun();
            NotificationsLoader.shutdown(false, new SyncCallback() {
                @Override
                public void onSuccess() {
                    finishWatchlistExport();
                }

                @Override
                public void onFailure() {
                    finishWatchlistExport();
                }
            });
        }

        /**
         * Returns when there is no background worker. It logs out only when clearCurrentState
         * reports true, then posts the finish task to the worker.
         */
        public final void finishWatchlistExport() {
            if (BackgroundWorker.getWorker() == null) {
                return;
            }
            if (clearCurrentState()) {
                LogoutHelper.logout(DisconnectReason.LOGOUT);
                getLogger().log("WatchList Export finished with logout.");
            } else {
                getLogger().log("WatchList Export finished without logout.");
            }
            BackgroundWorker.post(finishTask);
        }

        @Override
        public String getStateName() {
            return "SyncWatchListState";
        }
    }

    public class UpgradeState extends StateDialogSubscription<Activity>.TextDialogState {
        public LoginResult loginResult;
        /**
         * Runs the confirm action, then opens the upgrade URL and exits the app.
         */
        public Runnable remindLater = new Runnable() {
            @Override
            public void run() {
                getConfirmActionValue().run();
                upgradeAndExit(getLoginResult().getUpgradeUrl());
            }
        };
        /**
         * Runs the confirm action, then continues the login for type "n" or exits for "f"; for any
         * other type only the confirm action runs.
         */
        public Runnable quit = new Runnable() {
            @Override
            public void run() {
                getConfirmActionValue().run();
                String upgradeType = getLoginResult().getUpgradeType();
                if ("n".equals(upgradeType)) {
                    startLoginImpl();
                } else if ("f".equals(upgradeType)) {
                    getLogger().log("forced upgrade", true);
                    justExit();
                }
            }
        };

        public UpgradeState() {
            super();
        }

        public void showUpgrade(String msg, LoginResult loginResult) {
            setLoginResult(loginResult);
            showMessage(msg);
        }

        /**
         * With no upgrade URL there is only a message dialog that runs quit. Otherwise a confirm
         * dialog labelled UPGRADE and, for type "n", REMIND_LATER or else QUIT, is given
         * remindLater and quit in that order. No activity gives no dialog.
         */
        @Override
        public Dialog createDialog() {
            Dialog d;
            if (activity() != null) {
                if (StringUtils.isNull(getLoginResult().getUpgradeUrl())) {
                    d = BaseUIUtil.createMessageDialog(activity(), getMessage(), quit);
                } else {
                    int remindText = "n".equals(getLoginResult().getUpgradeType()) ? atws.app.R.string.REMIND_LATER : atws.app.R.string.QUIT;
                    d = BaseUIUtil.createConfirmDialog(activity(), getMessage(), atws.app.R.string.UPGRADE, AndroidResources.getString(remindText), remindLater, quit);
                }
            } else {
                d = null;
            }
            return d;
        }

        public LoginResult getLoginResult() {
            return loginResult;
        }

        public void setLoginResult(LoginResult loginResult) {
            this.loginResult = loginResult;
        }

        @Override
        public String getStateName() {
            return "UpgradeState";
        }
    }

    public class CompetitionState extends StateDialogSubscription<Activity>.ButtonDialogState {
        public CompetitionState() {
            super();
        }

        /**
         * Logs out with the competition reason.
         */
        @Override
        public void onButtonTwo() {
            LogoutHelper.logout(DisconnectReason.COMPETITION);
        }

        /**
         * Resumes the timer paused in setPassword and marks the session for relogin.
         */
        @Override
        public void onButtonOne() {
            Control.getInstance().getSessionMonitor().getInactivityTimer().resume();
            ClientController.getInstance().markSessionAsRelogin();
        }

        public void showCompetition(String message) {
            showMessage(message);
        }

        @Override
        public String getStateName() {
            return "CompetitionState";
        }
    }

    /**
     * Holds the auth type for onTwoFactorClicked while the landing screen is shown; display keeps
     * the last type and showForType sets a new one. Its hooks are empty, since the landing screen
     * itself drives the choice.
     */
    public class LandingState extends StateDialogSubscription<Activity>.State {
        public volatile int authType;

        public LandingState() {
            super();
        }

        public void display() {
            startAction();
        }

        public void showForType(int type) {
            this.authType = type;
            startAction();
        }

        @Override
        public void onRun() {}

        @Override
        public void onStop() {}

        @Override
        public String getStateName() {
            return "LandingState";
        }

        @Override
        public void onResume() {}
    }

    /**
     * Decides in onRun which screen a challenge needs, kept in result, and opens it in onResume.
     * The fields are volatile because the decision and the screen step can run on different
     * threads.
     */
    public class TwoFactorState extends StateDialogSubscription<Activity>.State {
        public volatile int authType;
        public volatile String userName;
        public volatile String verifier;
        public volatile boolean multipleTokens;
        public final int RESULT_UNSPECIFIED = -1;
        public final int RESULT_CHALLENGE = 0;
        public final int RESULT_AUTH_ACTIVITY = 1;
        public final int RESULT_LANDING = 2;
        public volatile int result = RESULT_UNSPECIFIED;

        public TwoFactorState() {
            super();
        }

        @Override
        public void onRun() {
            // Only type 4, which only onPlatinum passes, goes through the DSA check, which is why
            // the cast to PlatinumProcessor holds.
            if (authType == 4) {
                PlatinumProcessor processor = (PlatinumProcessor) getAuthProcessor();
                if (ADsaManager.isDsaTokenSubType(processor)) {
                    String verifier = processor.getPlatinumToken();
                    String username = processor.getPlatinumId();
                    ADsaManager.DsaChallengeProcessor sdsaAvailable = ADsaManager.processDsaChallenge(username, verifier);
                    getLogger().log(".TwoFactorState - sdsaAvailable=" + sdsaAvailable, true);
                    // A merged DSA result keeps the user and verifier for the challenge screen and
                    // notes whether the processor offers more than one method.
                    if (sdsaAvailable == ADsaManager.DsaChallengeProcessor.MERGED) {
                        this.userName = username;
                        this.verifier = verifier;
                        List tokens = processor.getMethods();
                        this.multipleTokens = !BaseUtils.isEmpty(tokens) && tokens.size() > 1;
                        if (AlertController.isDebugEnabled()) {
                            int tokenSubType = processor.getPlatinumVersion();
                            getLogger().log(new StringBuilder().append("LoginSubscription.TwoFactorState - verifier=")
                                    .append(this.verifier).append(" tokenSubType=").append(tokenSubType)
                                    .append(this.multipleTokens ? ";tokens list=" + tokens : "").toString(), true);
                        }
                        result = RESULT_CHALLENGE;
                        return;
                    }
                    // An unverified DSA challenge goes to the landing screen only when the legacy
                    // feedback was already shown.
                    if (!sdsaAvailable.challengeVerified() && TwsPersistentSettings.instance.isLegacyMenuFeedbackShown()) {
                        result = RESULT_LANDING;
                        return;
                    }
                }
            }
            // Every other case, including any type other than 4, opens the auth activity.
            result = RESULT_AUTH_ACTIVITY;
        }

        @Override
        public void onResume() {
            BaseUIUtil.hideSoftKeyboard(activity());
            switch (result) {
                case RESULT_CHALLENGE: {
                    // After the challenge screen starts, the user, verifier and token flag are
                    // cleared and the state ends, so they are not reused.
                    final boolean demoMode = isDemoMode();
                    final Intent intent = LorvaViaNavigation.createChallengeIntent(userName, multipleTokens, verifier, demoMode, activity());
                    activity().startActivity(intent);
                    userName = null;
                    verifier = null;
                    multipleTokens = false;
                    clearCurrentState();
                }
                break;
                case RESULT_AUTH_ACTIVITY:
                    launchAuthActivityState.launch(authType);
                    break;
                case RESULT_LANDING:
                    // The landing screen is used only from a main login screen; elsewhere the auth
                    // activity opens directly.
                    if (activity() instanceof BaseMainLoginActivity) {
                        LorvaViaNavigation.startLandingActivity(activity());
                        landingState.showForType(authType);
                    } else {
                        launchAuthActivityState.launch(authType);
                    }
                    break;
                case RESULT_UNSPECIFIED:
                default: {
                    // The result is set in onRun. RESULT_UNSPECIFIED here means onResume ran
                    // before onRun ended (a check of the states posted meanwhile); the check that
                    // onRun posts resumes the state again.
                    getLogger().err("Result is unspecified. It should not happen. Don't you start a state from another state's doAction() background method?");
                    activeState = null;
                }
                break;
            }
        }

        /**
         * The result is reset so onResume does not act on a decision left from an earlier
         * challenge.
         */
        public void startChallenge(int type) {
            this.authType = type;
            result = RESULT_UNSPECIFIED;
            startAction();
        }

        @Override
        public void onStop() {}

        @Override
        public String getStateName() {
            return "TwoFactorState";
        }
    }

    public class LaunchAuthActivityState extends StateDialogSubscription<Activity>.State {
        public int authType;

        public LaunchAuthActivityState() {
            super();
        }

        /**
         * With no processor it shows an auth error. While LoginOptionsActivity is on top it does
         * nothing. Type 6 shows the method list in dialog 126; other types reuse an open
         * AuthActivity of the same type, or finish it and relaunch when the type differs or there
         * is no intent.
         */
        @Override
        public void onResume() {
            final AuthProcessor processor = getAuthProcessor();
            if (processor == null) {
                getLogger().err("Auth processor is null. Can't process authentication with type=" + authType);
                showAuthError(new AuthError(AndroidResources.getString(atws.app.R.string.AUTH_ERROR), "auth:internal error"));
                return;
            }

            final Activity activity = activity();
            if (activity instanceof LoginOptionsActivity) {
                return;
            }
            if (authType == 6) {
                Bundle data = new Bundle();
                data.putSerializable("atws.auth.second_factor.list", new ArrayList<>(processor.getMethods()));
                activity.showDialog(126, data);
            } else {
                if (activity instanceof AuthActivity) {
                    Intent intent = activity.getIntent();
                    int previousAuthType = 0;
                    if (intent != null) {
                        previousAuthType = intent.getIntExtra("atws.form.login.authenticationType", 0);
                    }

                    if (intent == null || previousAuthType != authType) {
                        getLogger().log("LaunchAuthActivityState#show() current auth type - " + authType + ", old auth type - " + previousAuthType);
                        activity.finish();
                        launchAuthActivity(activity, processor);
                    } else {
                        ((AuthActivity) activity).initChallenge();
                    }
                } else {
                    launchAuthActivity(activity, processor);
                }
            }
        }

        public void launch(int type) {
            this.authType = type;
            startAction();
        }

        /**
         * For type 1 the counter grows only while it is at most 3, so it stops at 4. From 0, the
         * first three launches reach 1, 2 and 3 with the full description; the fourth reaches 4
         * and sets reduce.bingo.description, as do all later ones.
         */
        public final void launchAuthActivity(Activity activity, AuthProcessor processor) {
            try {
                if (authType == 1 && TwsPersistentSettings.instance.getBingoShownCounter() <= 3) {
                    TwsPersistentSettings settings = TwsPersistentSettings.instance;
                    settings.setBingoShownCounter(settings.getBingoShownCounter() + 1);
                }

                // Cancelling the auth screen with Back is disabled only when it is launched from
                // LorvaViaLandingActivity. That launch source is also treated as coming from login.
                boolean cancelAuthOnBack = !(activity instanceof LorvaViaLandingActivity);
                boolean fromLogin = !cancelAuthOnBack || (activity instanceof BaseMainLoginActivity);

                // The intent is built on the package context named by BaseUIUtil; if that package
                // is missing the error is logged and no screen opens.
                Intent intent = new Intent(activity.createPackageContext(BaseUIUtil.PACKAGE_NAME, 0), AuthActivity.class);
                intent.putExtra("atws.form.login.authenticationType", authType);
                intent.putExtra("atws.form.login.fromLogin", fromLogin);
                intent.putExtra("atws.form.login.cancelAuthOnBack", cancelAuthOnBack);
                intent.putExtra("show.dsa.ads", ADsaManager.canShowDsaAdsOnSecondFactorAuth());

                final List<AuthToken> authTokens = processor.getMethods();
                // More than one method lets the auth screen offer a device change.
                if (!BaseUtils.isEmpty(authTokens) && authTokens.size() > 1) {
                    intent.putExtra("atws.auth.second_factor.change_device", true);
                }

                if (authType == 1) {
                    intent.putExtra("reduce.bingo.description", !(TwsPersistentSettings.instance.getBingoShownCounter() <= 3));
                }

                activity.startActivity(intent);
            } catch (PackageManager.NameNotFoundException e) {
                getLogger().err(e);
            }
        }

        @Override
        public void onRun() {}

        @Override
        public void onStop() {}

        @Override
        public String getStateName() {
            return "LaunchAuthActivityState";
        }

        @Override
        public boolean isStale() {
            return true;
        }
    }

    /**
     * Runs the fingerprint step of a token login and hands the chosen tokens to the TokenResumer;
     * a resume that reports completion goes on with the loading progress.
     */
    public class AuthWithPermanentTokenState extends StateDialogSubscription<Activity>.ActivityState {
        public TokenResumer tokenResumer;

        public AuthWithPermanentTokenState() {
            super();
        }

        @Override
        public void runOnActivity(Activity activity) {
            final LoadedTokenDataList peristentTokens = controller.loadTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);

            final Logger logger = getLogger();
            logger.log("AuthWithPermanentTokenState.showImpl() activity=" + activity);

            // The fingerprint prompt needs an AppCompatActivity's fragment manager. Without one it
            // resumes at once with an empty list merged with the persisted tokens.
            if ((activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportFragmentManager()
                    : null) == null) {
                logger.err("TST auth requested while activity is wrong or missing! Attempt to fallback to RO:" + activity);
                LoadedTokenDataList empty = new LoadedTokenDataList();
                TstController.merge(peristentTokens, empty);
                tokenSelected(tokenResumer.resume(empty));
                return;
            }

            final PaidLoginCallback callback = new PaidLoginCallback(new LoadedTokenDataList(peristentTokens), (FragmentActivity) activity) {
                @Override
                public void onPaidLogin(LoginParams login) {
                    Control.getInstance().getSessionMonitor().getInactivityTimer().resume();
                    final LoadedTokenDataList liveTokens;
                    // A tokenless login or an empty token list resumes with an empty list, which
                    // is logged as having no fallback.
                    if (LoginParams.isTokenless(login) || login.getTokens().isEmpty()) {
                        liveTokens = new LoadedTokenDataList();
                    } else {
                        liveTokens = login.getTokens();
                    }

                    if (liveTokens.isEmpty()) {
                        logger.err("User failed to provide fingerprint and no fallbacks to PST available! TST:");
                    }

                    tokenSelected(tokenResumer.resume(liveTokens));
                }
            };

            // The resumer's primary and secondary tokens and session key are copied into the
            // callback before the fingerprint is requested.
            final TokenParams tokenParams = tokenResumer.getTokenParams();
            callback.setPrimaryToken(tokenParams.getPrimaryToken());
            callback.setSecondaryToken(tokenParams.getSecondaryToken());
            callback.setSessionKey(tokenParams.getSessionKey());

            controller.requestFingerprint(callback);
        }

        /**
         * Resumes the timer paused in setTokenCallback and ends this state before a completed
         * resume continues with the loading progress.
         */
        public final void tokenSelected(boolean completed) {
            Control.getInstance().getSessionMonitor().getInactivityTimer().resume();
            clearCurrentState();
            getLogger().log("AuthWithPermanentTokenState.done->tokenSelected=" + completed);

            if (completed) {
                progressDialogState.startLoadingState();
            }
        }

        public void setTokenResumer(TokenResumer resumer) {
            tokenResumer = resumer;
            startAction();
        }

        @Override
        public void onRun() {}

        @Override
        public void onStop() {}

        @Override
        public String getStateName() {
            return "AuthWithPermanentTokenState";
        }
    }

    /**
     * The login progress UI: a message, a 0 to 100 bar and an optional countdown to a deadline,
     * shown as an in-layout bar or a dialog. Visibility changes are posted to the background
     * worker, while text and bar updates are pushed to the UI thread.
     */
    public class ProgressDialogState extends StateDialogSubscription<Activity>.State {

        public LoginProgressDialog dialog;
        public int progress;
        public String message;
        public String secondaryMessage;
        public Timer timer;
        public boolean visible;
        /**
         * Set from the maintenance query in setCancelLocked; while true, createDialog builds the
         * link dialog.
         */
        public boolean cancelLocked;
        /**
         * Makes isStale true, so a posted state check restarts the state and builds a new dialog.
         */
        public boolean pending;
        public Runnable columnsCallback;
        /**
         * -1 means no countdown; otherwise an absolute time in milliseconds.
         */
        public long deadline = -1L;
        public long startTimeMs = -1L;
        public final Runnable refreshTask;

        public ProgressDialogState() {
            super();
            refreshTask = () -> refreshMessage();
        }

        /**
         * Only the active state is marked stale and rechecked.
         */
        private void finishIfCurrent() {
            if (this == getActiveState()) {
                pending = true;
                postCheckStates();
            }
        }

        /**
         * On show, the message is reset only when this state is not already current, so an open
         * dialog keeps its text. On hide the reset is done only when asked. A state check is
         * always posted.
         */
        private void setVisibleState(boolean visible2, boolean reset) {
            if (visible2) {
                if (reset && getCurrentState() != this) {
                    resetTimeoutMessage();
                }
                setupCurrentState();
            } else {
                if (reset) {
                    resetTimeoutMessage();
                }
                clearCurrentState();
            }
            postCheckStates();
        }

        /**
         * Runs the migration only while this state is current; otherwise the post-login chain
         * stops with an error log.
         */
        public final void migrateApplicantSettings(final Runnable runnable) {
            if (getCurrentState() == this) {
                new ConfigMigrationState(runnable);
            } else {
                getLogger().err("ProgressDialogState.migrateApplicantPaperSettingsIfNeeded stopped since called outside of ProgressDialogState");
            }
        }

        /**
         * Continues the login after the column download by posting the stored callback to the
         * worker; with a null callback, from the white-label path, nothing happens.
         */
        public final void resetMessage() {
            if (columnsCallback == null) {
                return;
            }
            LoginTelemetryManager.getInstance().sendColumnsDescriptorEnd();
            BackgroundWorker.post(columnsCallback);
        }

        public final void resetTimeoutMessage() {
            message = AndroidResources.getString(atws.app.R.string.CONNECTING);
            secondaryMessage = null;
            deadline = -1L;
            progress = 0;
        }

        public void setMessageText(String msg) {
            updateMessageAndTimer(msg, null, -1L);
        }

        /**
         * Nothing changes when the value equals the current visible flag. On a change the flag is
         * stored and, with simplified login, a maintenance query decides cancelLocked (true only
         * on onSuccess) before the state is refreshed; otherwise it is refreshed at once.
         */
        public void setCancelLocked(boolean enable) {
            boolean changed;
            if (visible != enable) {
                changed = true;
            } else {
                changed = false;
            }
            pending = changed;
            if (changed) {
                visible = enable;
                Runnable finish = () -> finishIfCurrent();
                if (AllowedFeatures.isSimplifiedLogin()) {
                    pending = false;
                    MaintenanceManager.getInstance().sendQuery(new LoginReadyCallback() {
                        @Override
                        public void onError(String error) {
                            cancelLocked = false;
                            finish.run();
                        }

                        @Override
                        public void onReady() {
                            cancelLocked = false;
                            finish.run();
                        }

                        @Override
                        public void onSuccess(String text) {
                            cancelLocked = true;
                            finish.run();
                        }
                    });
                } else {
                    finish.run();
                }
            }
        }

        /**
         * Makes this state current if it is not, then shows it.
         */
        public final void startLoadingState() {
            StateDialogSubscription<Activity>.State currentState = getCurrentState();
            if (currentState != this) {
                getLogger().warning("ProgressDialogState.setupAndShowLoading since current=" + currentState);
                setupCurrentState();
            }
            setVisible2(true);
        }

        public final void showDialog(boolean forceUpdateMessage) {
            if (dialog != null) {
                if (forceUpdateMessage) {
                    refreshMessage();
                }
                dialog.show();
            }
            getLogger().log("Show login progress dialog");
        }

        public void setVisible2(boolean enable) {
            setVisibleWithTimeout(enable, true);
        }

        /**
         * Posted to the background worker so visibility changes run in order with the other state
         * work.
         */
        public void setVisibleWithTimeout(final boolean visible2, final boolean reset) {
            BackgroundWorker.post(() -> setVisibleState(visible2, reset));
        }

        public final void reloadPostLogin() {
            runOnUiThread2(refreshTask);
        }

        /**
         * The dialog belongs to the state's current run; onStart builds a new one, onStop hides it
         * and a reset drops it.
         */
        @Override
        public void onReset() {
            dialog = null;
        }

        @Override
        public void onStop() {
            dialog.hide();
        }

        @Override
        public boolean isStale() {
            return pending;
        }

        @Override
        public void onStart() {
            pending = false;
            dialog = new LoginProgressDialog(visible);
        }

        @Override
        public void onResume() {
            showDialog(true);
        }

        /**
         * Applies only while this state is current. A zero value adds the relative step; otherwise
         * the larger of the current and new value is kept, capped at 100. From 60: add(0, 30)
         * gives 90, add(0, 50) gives 100, add(40, 0) keeps 60, and add(80, 0) gives 80.
         */
        public void addLoginProgress(int val, int relativeVal) {
            StateDialogSubscription<Activity>.State currentState = getCurrentState();
            if (currentState != this) {
                getLogger().warning("ProgressDialogState.addLoginProgress skipped, curent=" + currentState);
                return;
            }
            // never let the progress bar move back because of slower messages
            int value = 0 == val ? progress + relativeVal : (progress > val ? progress : val);
            progress = value > 100 ? 100 : value;
            reloadPostLogin();
        }

        /**
         * Any earlier countdown timer is cancelled first. With a deadline the bar restarts at 0
         * and a timer refreshes the text each second after a one-second delay; its refresh is
         * pushed to the UI thread.
         */
        public void updateMessageAndTimer(String message, String secondaryMessage, long deadline) {
            Timer currentTimer = timer;
            if (currentTimer != null) {
                currentTimer.cancel();
            }
            this.message = message;
            this.secondaryMessage = secondaryMessage;
            this.deadline = deadline;
            startTimeMs = System.currentTimeMillis();
            reloadPostLogin();
            if (deadline != -1L) {
                progress = 0;
                (timer = new Timer()).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        reloadPostLogin();
                    }
                }, 1000L, 1000L);
            }
        }

        /**
         * Without a deadline the plain message is shown. With one, the secondary message shows for
         * the first 3 seconds, then the remaining whole seconds fill the message's placeholder,
         * clamped at 0 with the timer stopped. For example, 10.5 s left and 4 s since start shows
         * 10.
         */
        public final void refreshMessage() {
            if (dialog != null) {
                String effectiveMessage = message;
                if (deadline != -1L) {
                    long now = System.currentTimeMillis();
                    long seconds = (deadline - now) / 1000L;
                    if ((now - startTimeMs < 3000L) && (secondaryMessage != null)) {
                        effectiveMessage = secondaryMessage;
                    } else {
                        if (seconds < 0L) {
                            Timer currentTimer = timer;
                            if (currentTimer != null) {
                                currentTimer.cancel();
                            }
                            seconds = 0L;
                        }
                        effectiveMessage = LocalizedStrings.replacePlaceholder(effectiveMessage, String.valueOf(seconds));
                    }
                }
                dialog.update(effectiveMessage, progress);
            }
        }

        /**
         * Only while this state is current. The callback is stored before the request goes out,
         * and an error reply, a parsed reply and a parse failure all end in resetMessage, so the
         * login goes on even when the download fails.
         */
        public void downloadColumnsDescriptorIfNeeded(final Runnable callback) {
            Logger logger = getLogger();
            if (getCurrentState() == this) {
                columnsCallback = callback;
                postCheckStates();
                JsInjectionPayload payload = JsInjectionPayload.create(null, new WebAppDescriptorsDownloadPayload().toString(),
                        WebDrivenCommand.Type.COLUMN.type(), false);
                if (columnsCallback != null) {
                    LoginTelemetryManager.getInstance().sendColumnsDescriptorStart();
                }
                Control.getInstance().sendMessage(payload, new BaseCommand() {
                    @Override
                    public void onMessage(String errMessage) {
                        logger.err("ProgressDialogState.downloadColumnsDescriptor failed:" + errMessage);
                        resetMessage();
                    }

                    @Override
                    public void onJsonMessage(JSONObject json, MessageProxy proxy) {
                        logger.log("ProgressDialogState.downloadColumnsDescriptor.processJson: " + json);
                        try {
                            WebAppDescriptorsDownloadPayload.handleFileDescriptorResponse(json);
                        } catch (Exception e) {
                            logger.err("ProgressDialogState.downloadColumnsDescriptor.processJson: failed to parse" + json, e);
                        }
                        resetMessage();
                    }
                });
            } else {
                logger.err("ProgressDialogState.downloadColumnsDescriptorIfNeeded stopped since called outside of ProgressDialogState");
            }
        }

        /**
         * Starts the white-label logo download only while this state is current.
         */
        public final void downloadIconIfNeeded() {
            if (getCurrentState() == this) {
                new AndroidIconLoader();
            } else {
                getLogger().err("ProgressDialogState.downloadIconForWhiteLabeledBuildIfNeeded stopped since called outside of ProgressDialogState");
            }
        }

        @Override
        public void onRun() {}

        @Override
        public String getStateName() {
            return "LoginSubscription.ProgressDialogState";
        }

        /**
         * Prefers the progress bar built into the current screen's layout; a dialog is built only
         * when the screen has none.
         */
        public class LoginProgressDialog {
            public TextProgressBar progressBar;
            public ProgressDialog2 dialog;

            public LoginProgressDialog(boolean showFailoverLink) {
                Activity act = activity();
                progressBar = (TextProgressBar) (act == null ? null : act.findViewById(atws.app.R.id.glass_progress_bar));
                if (progressBar == null) {
                    dialog = createDialog(showFailoverLink);
                }
            }

            public final ProgressDialog2 createDialog(boolean showFailoverLink) {
                final Activity a = activity();
                ProgressDialog2 d;
                if (a != null) {
                    LinkActionDialog.LinkCallback callback = new LinkActionDialog.LinkCallback() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelLogin(a);
                        }

                        @Override
                        public void onLinkClicked(DialogInterface di, String url) {
                            // A link choice sets an internal redirect for the logout redirect
                            // state and then cancels the dialog.
                            logoutState.setRedirectParams(new WebRequestParams().setBaseUrl(url).setExternal(false));
                            di.cancel();
                        }
                    };
                    // A plain progress dialog is used when not cancel-locked and either simplified
                    // login is on or no failover link is wanted; any other combination gets the
                    // link dialog. For example, unlocked, not simplified, with a failover link
                    // gives the link dialog.
                    d = !cancelLocked && (AllowedFeatures.isSimplifiedLogin() || !showFailoverLink)
                            ? new ProgressDialog2(a, message, true, true, atws.app.R.string.CANCEL, callback)
                            : new LinkActionDialog(a, message, true, true, atws.app.R.string.CANCEL, callback);
                } else {
                    d = null;
                }
                return d;
            }

            /**
             * Whichever form is shown is hidden and its reference dropped, so a later show does
             * nothing until onStart builds a new LoginProgressDialog.
             */
            public void hide() {
                ActivityDialog d = dialog;
                if (d != null) {
                    d.dismiss();
                    dialog = null;
                    getLogger().log("Hide login progress dialog");
                } else {
                    ProgressBar pb = progressBar;
                    if (pb != null) {
                        pb.setVisibility(View.GONE);
                        progressBar = null;
                        getLogger().log("Hide login progress bar");
                    }
                }
            }

            public void update(String message, int progress) {
                AlertDialog d = dialog;
                if (d != null) {
                    d.setMessage(message);
                    dialog.updateProgress(progress);
                } else {
                    TextProgressBar pb = progressBar;
                    if (pb != null) {
                        pb.setText(message);
                        progressBar.setProgress(progress);
                    }
                }
            }

            public void show() {
                ActivityDialog d = dialog;
                if (d != null) {
                    d.show();
                } else {
                    ProgressBar pb = progressBar;
                    if (pb != null) {
                        pb.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Invalid-login messages on the login screens: the tooltip appears only on a main login
     * screen, the startup-mode form only on the impact login screen, and a link is shown in a
     * bottom sheet.
     */
    public class PaperInvalidLoginState extends StateDialogSubscription<Activity>.TooltipLinkState {
        public PaperInvalidLoginState() {
            super();
        }

        @Override
        public Tooltip createTooltip() {
            final Activity activity = activity();
            if (activity instanceof BaseMainLoginActivity) {
                return ((BaseMainLoginActivity) activity).createProdPaperInvalidLoginTooltip(getConfirmActionValue());
            }
            return null;
        }

        @Override
        public void onStartupMode(AppStartupParamsMgr.StartupMode mode) {
            final Activity activity = activity();
            if (activity instanceof ImpactLoginActivity) {
                ((ImpactLoginActivity) activity).showLoginErrorInAppStartupMode(getConfirmActionValue(), getLinkInfo(), mode);
            }
        }

        @Override
        public void onTooltip(Tooltip tooltip) {
            final Activity activity = activity();
            if (activity instanceof BaseMainLoginActivity) {
                ((BaseMainLoginActivity) activity).showProdPaperInvalidLoginTooltip(tooltip);
            }
        }

        @Override
        public Dialog createLinkDialog(Activity activity) {
            return new LoginErrorBottomSheetDialog(activity);
        }
    }

    public class LoginErrorState extends StateDialogSubscription<Activity>.ActivityState {
        public boolean errorFlag;
        public AuthError authError;

        public LoginErrorState() {
            super();
        }

        /**
         * Runs on the background worker: it stores the error, makes this state current, runs it
         * right away and posts a state check.
         */
        private void showErrorState(final boolean flag, final AuthError error) {
            errorFlag = flag;
            authError = error;
            setupCurrentState();
            onRun();
            postCheckStates();
        }

        @Override
        public void onResume() {
            AuthError error = authError;
            // Only displayable errors are shown; the base resume is skipped otherwise.
            if (error != null && error.isDisplayable()) {
                super.onResume();
            }
        }

        /**
         * Messages containing "Locked Out" are replaced by the generic failed-login text. The
         * SSL-required and relogin-required reasons are compared by reference, so only those exact
         * instances start the SSL prompt or the logout and reconnect. Any other displayable error
         * becomes an invalid-login message that tells an open AuthActivity on confirm. The
         * token-list dialog is removed in every case.
         */
        @Override
        public void onStop() {
            AuthError error = authError;
            if (error != null && error.isDisplayable()) {
                String text = !authError.getMessage().contains("Locked Out") ? authError.getMessage()
                        : AndroidResources.getString(atws.app.R.string.LOGIN_FAILED_1);
                AuthError current = authError;
                if (current == LoginErrorReason.USE_SSL_REQUIRED) {
                    useSslState.showConfirm();
                } else if (current == LoginErrorReason.RELOGIN_REQUIRED) {
                    LogoutHelper.logout(DisconnectReason.RELOGIN);
                    ClientController.getInstance().connect(pendingLogin, connectionType);
                } else {
                    invalidLoginState.setLinkInfo(authError);
                    invalidLoginState.showMessageAndRun(text, new Runnable() {
                        @Override
                        public void run() {
                            AuthActivity authActivity;
                            if (activity() instanceof AuthActivity) {
                                authActivity = (AuthActivity) activity();
                            } else {
                                authActivity = null;
                            }
                            if (authActivity != null) {
                                authActivity.authenticationError(errorFlag);
                            }
                        }
                    });
                }
            }
            runOnUiThread2(new Runnable() {
                @Override
                public void run() {
                    Activity activity = DialogFactory.getCurrentActivity();
                    if (activity != null) {
                        activity.removeDialog(126);
                    }
                }
            });
        }

        /**
         * Passes the error flag to an open AuthActivity; other screens are left alone.
         */
        @Override
        public void runOnActivity(Activity activity) {
            AuthActivity authActivity;
            if (activity instanceof AuthActivity) {
                authActivity = (AuthActivity) activity();
            } else {
                authActivity = null;
            }
            if (authActivity != null) {
                authActivity.authenticationError(errorFlag);
            }
        }

        public void showError(AuthError error, boolean flag) {
            // Posted so the state change runs on the background worker.
            BackgroundWorker.post(() -> showErrorState(flag, error));
        }
    }

    /**
     * Parses the impact user info, stores it in Control and refreshes a visible BaseActivity on
     * the UI thread. The full response is logged only in debug; otherwise just two fields are. A
     * JSON error is logged and nothing is stored.
     */
    public class ImpactUserInfoCallback implements utils.Callback<String> {
        public ImpactUserInfoCallback() {}

        private void refreshUserState() {
            Activity activity = activity();
            if (activity instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) activity;
                if (baseActivity.states().isVisible()) {
                    baseActivity.baseLogic().updateImpactUserInfo();
                }
            }
        }

        @Override
        public void onError(String error) {
            getLogger().err("Impact User Information request failed: " + error);
        }

        @Override
        public void onSuccess(String response) {
            try {
                UserInfo userInfo = new UserInfo(response);
                Control.getInstance().setUserInfo(userInfo);
                if (AlertController.isDebugEnabled()) {
                    getLogger().log("Impact user information response: " + response);
                } else {
                    getLogger().log("Impact user information response: canFinishApplication = " + userInfo.getCanFinishApplication()
                            + ", region = " + userInfo.getRegion());
                }
                BaseTwsPlatform.post(() -> refreshUserState());
            } catch (JSONException e) {
                getLogger().err("Impact user information parsing failed, unparsed json: " + response, e);
            }
        }
    }

    /**
     * Loading starts in the constructor. Only a custom, non-default brand with a logo URL
     * downloads the logo, on its own thread, and a decoded bitmap becomes the white-label logo.
     * The telemetry span ends once the download reports, whether or not any data arrived.
     */
    public class AndroidIconLoader {
        public AndroidIconLoader() {
            load();
        }

        public void load() {
            String logoUrl;
            if (Control.isCustomBrand() && !Control.isDefaultBranding()) {
                logoUrl = Control.getInstance().getWhiteLabelLogoUrl();
            } else {
                logoUrl = null;
            }
            if (StringUtils.isNotNull(logoUrl)) {
                LoginTelemetryManager.getInstance().sendDownloadWlbIconStart();
                String url = logoUrl;
                new DumpableThread("Whitelabeled logo loader") {
                    @Override
                    public void runTarget() {
                        getLogger().log("Loading white labeled logo...", true);
                        HttpDownloader.download(null, url, new HttpDownloader.Callback() {
                            @Override
                            public void onResult(byte[] data, String contentType, String errorText) {
                                if (data != null && data.length > 0) {
                                    try {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        ClientController.getInstance().setWhiteLabelLogo(bitmap);
                                    } catch (Exception e) {
                                        getLogger().err("Can't create Logo Icon", e);
                                    }
                                }
                                LoginTelemetryManager.getInstance().sendDownloadWlbIconEnd();
                            }
                        });
                    }
                }.start();
            }
        }
    }

    /**
     * The screen work that ends a login, run on the current activity once finishLogin starts this
     * state.
     */
    public class FinishLoginState extends StateDialogSubscription<Activity>.ActivityState {
        public FinishLoginState() {
            super();
        }

        private void logCookieReset(String prevUser, String user, Boolean removed) {
            getLogger().log(".FinishLoginState.showImpl All cookies has been reset due user change. Prev user: "
                    + BaseUIUtil.maskSensitiveData(prevUser) + " Current user: " + BaseUIUtil.maskSensitiveData(user));
        }

        /**
         * The progress is unlocked and hidden before the blocked check, so a blocked login does
         * not leave the progress dialog up.
         */
        @Override
        public void runOnActivity(Activity sourceActivity) {
            setLoginProgressEnabled(false);
            setLoginProgressVisible(false);
            if (isLoginBlocked()) {
                return;
            }

            // cookies of the previous user must not leak into the new session
            String prevUser = TwsPersistentSettings.instance.getUname();
            String user = controller.getCurrentUserName();
            // Compares the stored user name with the current one, so a different user starts with
            // no cookies.
            if (!StringUtils.objectsEqual(prevUser, user)) {
                CookieManager.getInstance().removeAllCookies(removed -> logCookieReset(prevUser, user, removed));
            }
            BaseUIUtil.hideSoftKeyboard(sourceActivity);
            // The four flags exclude each other in order: each is false when an earlier one is
            // true.
            boolean isAuthenticationOkActivity = sourceActivity instanceof LoginAuthListener;
            boolean isNavMenuBlankActivity = !isAuthenticationOkActivity && (sourceActivity instanceof NavMenuBlankActivity);
            boolean showRenriRioScreen = !isNavMenuBlankActivity && (sourceActivity instanceof WelcomeActivity);
            boolean showImpactLoginHelpScreen = !showRenriRioScreen && (sourceActivity instanceof ImpactLoginHelpActivity);
            // An active startup-params flow always opens the nav menu. Otherwise only the login
            // screen and the screens flagged here lead on: a session login on a LoginAuthListener
            // lets that screen decide, and any other case opens the menu unless Control suppresses
            // it.
            if (AppStartupParamsMgr.isActive()) {
                openNavMenu(sourceActivity);
            } else if (CollapseManager.isActivityOfClass(sourceActivity, loginActivityClass()) || isAuthenticationOkActivity
                    || isNavMenuBlankActivity || showRenriRioScreen || showImpactLoginHelpScreen) {
                final boolean showNavigationMenu;
                if (controller.isSessionLogin() && isAuthenticationOkActivity) {
                    LoginAuthListener okActivity = (LoginAuthListener) sourceActivity;
                    okActivity.onAuthenticationOk();
                    showNavigationMenu = okActivity.fromLoginActivity();
                } else {
                    showNavigationMenu = !getControl().isNavMenuSuppressed();
                }
                if (Control.isPdfMode()) {
                    // the probability lab's login was made for the pdf request that waits for it
                    PdfContractManager.getInstance().resumeDelayedRequest();
                }
                // PDF mode never opens the menu; a blank nav-menu screen opens its destination
                // when the controller has one instead of a second menu.
                if (showNavigationMenu && !Control.isPdfMode()) {
                    if (!isNavMenuBlankActivity) {
                        openNavMenu(sourceActivity);
                    } else if (controller.hasDestination()) {
                        NavMenuBlankActivity.openDestinationActivity((AppCompatActivity) sourceActivity);
                    }
                }
            }
            // These tasks run for every source activity, whichever branch above was taken.
            runFullAuth(sourceActivity);
            UserSubmissionsManager.checkSubmissions(sourceActivity);
            DefaultAccountManager.getInstance().ifPresent(manager -> manager.requestDefaultAccount(Optional2.empty(), true));
            LensStatesManager.getInstance().applyStates();
            UserApplicationStateManager.Companion.getSharedInstance().updateState(sourceActivity);
            CesConfigManager.INSTANCE.showSurveyIfEligible(((FragmentActivity) sourceActivity).getSupportFragmentManager());
            runPostLoginAction(sourceActivity);
            notifyWebViews(sourceActivity);
            TorviTecManager.getInstance().reloadAccounts(sourceActivity);
        }

        public final void startActionRun() {
            startAction();
        }
    }

    /**
     * On stop it marks an other-logout unless one was already initiated, takes the redirect params
     * once, and restarts the app with a web intent for internal params, a view intent for external
     * ones, or none.
     */
    public class LogoutRedirectState extends StateDialogSubscription<Activity>.ActivityState {
        public final AtomicReference<WebRequestParams> redirectParams = new AtomicReference<>();

        public LogoutRedirectState() {
            super();
        }

        @Override
        public void onStop() {
            if (!AutoLogoutMgr.isLogoutInitiated()) {
                AutoLogoutMgr.setState(AutoLogoutMgr.STATE.OTHER_LOGOUT);
            }
            AtomicReference<WebRequestParams> params = redirectParams;
            Intent returnIntent = null;
            WebRequestParams urlData = params.getAndSet(null);
            if (urlData != null) {
                if (!urlData.isExternal()) {
                    returnIntent = createWebIntent(TwsApp.getInstance(), defaultActivityClass(null), urlData);
                } else {
                    returnIntent = createViewIntent(Uri.parse(urlData.getBaseUrl()));
                    // An external redirect for the eventTrader SSO action asks the restarted login
                    // to skip auth.
                    if (StringUtils.objectsEqual(SsoAction.eventTrader, urlData.getSsoAction())) {
                        returnIntent.putExtra("atws.activity.login.no_auth", true);
                    }
                }
            }
            AutoLogoutMgr.restartApp(TwsApp.getInstance(), returnIntent);
        }

        @Override
        public void runOnActivity(Activity activity) {
            DialogFactory.setActivityClass(null);
        }

        public final void startRedirect() {
            startAction();
        }

        public void setRedirectParams(WebRequestParams urlData) {
            redirectParams.set(urlData);
        }
    }

    public class DailyUpgradeCheckState extends StateDialogSubscription<Activity>.ActivityState {
        public LoginResult loginResult;

        public DailyUpgradeCheckState() {
            super();
        }

        /**
         * Runs on the background worker: it stores the result, makes this state current, runs it
         * right away and posts a state check.
         */
        private void startCheck(LoginResult result) {
            loginResult = result;
            setupCurrentState();
            onRun();
            postCheckStates();
        }

        @Override
        public void runOnActivity(Activity sourceActivity) {
            TwsPersistentSettings settings = getSettings();
            // the optional upgrade alert is shown no more than once per 24 hours
            final long lastTime = settings.getUpgradeReminderTime();
            final long curTime = System.currentTimeMillis();
            // Strictly more than a day must have passed. With the last reminder at 0, a current
            // time of 86,400,001 shows the upgrade and stores that time, while 86,400,000 goes on
            // with the login.
            if ((curTime - lastTime) > 86400000L) {
                settings.setUpgradeReminderTime(curTime);
                upgradeState.showUpgrade(loginResult.getUpgradeMessage(), loginResult);
            } else {
                startLoginImpl();
            }
        }

        public void check(LoginResult result) {
            BackgroundWorker.post(() -> startCheck(result));
        }

        @Override
        public void onNoActivity() {}
    }

    /**
     * Asks whether to switch to SSL after the server required it.
     */
    public final class UseSslState extends StateDialogSubscription<Activity>.ButtonDialogState {
        public UseSslState() {
            super(atws.app.R.string.YES, atws.app.R.string.NO, Integer.MAX_VALUE);
        }

        /**
         * Persists the SSL choice, sets Control's debug mode from shouldUseSsl for the connection
         * host, closes an open AuthActivity, then logs out with the SSL reason and reconnects with
         * the last login and edition.
         */
        @Override
        public void onButtonOne() {
            getLogger().log("useSsl confirmed");
            TwsPersistentSettings.instance.setUseSsl(true);
            ClientController client = ClientController.getInstance();
            ConnectionParams params = client.getConnectionParams(connectionType);
            Control.getInstance().setDebugMode(TwsPersistentSettings.instance.shouldUseSsl(params.getHost()));
            Activity activity = activity();
            if (activity instanceof AuthActivity) {
                activity.finish();
            }
            LogoutHelper.logout(DisconnectReason.USE_SSL);
            client.connect(pendingLogin, connectionType);
        }

        public void showConfirm() {
            showMessage(AndroidResources.getString(atws.app.R.string.USE_SSL_CONFIRM));
        }

        /**
         * Declining leaves the failed login as it is.
         */
        @Override
        public void onButtonTwo() {}
    }
}
