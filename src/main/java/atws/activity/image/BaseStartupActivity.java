/*
 * Runs the first screen of the app and decides where launch goes next. On create it makes sure a
 * StartupSubscription is registered with SubscriptionManager and shows the subclass's fragment.
 * Each resume re-reads that subscription and replays its state into onStateChange: state 1
 * schedules platform initialization once, and state 2 either opens the RTL intro or calls
 * continueAppLaunchInt. The static helpers then open the welcome screen or build a login intent
 * whose extras depend on the startup mode. s_started is set during creation and is read through
 * isStarted.
 */
package atws.activity.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import atws.activity.base.BaseActivity;
import atws.activity.base.Describable;
import atws.app.R;
import atws.impact.welcome.RenriRioActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.login.LoginState;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.RestFeaturesHelper;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.BaseUIUtil;

import app.platform.SubscriptionManager;

import com.connection.auth2.XYZSessionTokenType;

import control.AllowedFeatures;

import app.ui.RootActivity;

import app.navigation.AppPlatformHolder;

import app.startup.StartupIntents;

import app.subscriptions.StartupSubscription;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import utils.CommonUtils2;
import utils.TextTranslations;

public abstract class BaseStartupActivity extends BaseActivity<StartupSubscription> implements Describable {

    /**
     * Refreshed from locateSubscription on every resume and may still be null, which is why
     * getSubscription substitutes NULL_SUBSCRIPTION.
     */
    private StartupSubscription m_subscription;
    /**
     * Created lazily on the first state 1. Once it is non-null, later state 1 calls post nothing,
     * so platform init is queued at most once per activity instance.
     */
    private Handler m_handler;
    /**
     * Set to true in preOnCreateGuarded and never reset by the code here.
     */
    private static boolean s_started;
    /**
     * Shared by the timer and the feature-refresh callback. Whichever of the two reaches
     * startRenriRioIfNeeded first clears it, so the impact welcome starts only once.
     */
    private static Timer s_restReqTimer;

    /**
     * TimeUnit conversion gives 3000 ms.
     */
    public static final long REST_AB_FEATURES_LOADING_DELAY = TimeUnit.SECONDS.toMillis(3);

    public static boolean isStarted() {
        return s_started;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.startupKey;
    }

    @Override
    public RootActivity description() {
        return RootActivity.DEFAULT;
    }

    @Override
    public boolean supportsCQEPendingTasks() {
        return false;
    }

    @Override
    public BaseSubscription<?> getSubscription() {
        // Returning a null object instead of null lets callers use the subscription before the
        // first resume without a null check.
        return m_subscription == null ? BaseSubscription.NULL_SUBSCRIPTION : m_subscription;
    }

    public abstract void continueAppLaunchInt();

    @Override
    public void onBackPressed() {
        // Back is ignored unless the subscription exists and is in state 2. No super call is made,
        // so in earlier states the user cannot leave the screen.
        if (m_subscription != null && m_subscription.getState() == 2) {
            finishApp();
        }
    }

    private void finishApp() {
        finish();
        // Runs after finish() and reports the service state with true.
        service().updateState(true);
    }

    public abstract Fragment createFragment();

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFullscreen();
        tintStatusBar(BaseUIUtil.getThemeColor(this, R.attr.colorPrimaryDark), false);

        // Only creates a subscription when none is registered, so a recreated activity keeps the
        // existing one and its current state.
        if (locateSubscription() == null) {
            SubscriptionManager.setSubscription(new StartupSubscription(createSubscriptionKey()));
        }

        setContentView(R.layout.single_fragment);

        final Fragment fragment = createFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, fragment).commit();

        // Runs after the fragment transaction is committed, at the end of creation.
        TextTranslations.init();
    }

    @Override
    public void onResumeGuarded() {
        // Re-read before the state is replayed below, so a state reached while the activity was
        // paused is still acted on once it resumes.
        m_subscription = locateSubscription();
        super.onResumeGuarded();
        if (m_subscription != null) {
            onStateChange(m_subscription.getState());
        }
    }

    public void onStateChange(int newState) {
        if (newState == 1) {
            // The null check makes repeated state 1 notifications (for example one per resume)
            // harmless: the 50 ms delayed init is posted only once.
            if (m_handler == null) {
                m_handler = new Handler();
                m_handler.postDelayed(PLATFORM_INIT_TASK, 50);
            }
        } else if (newState == 2) {
            // Registers the startup key with SubscriptionManager before any next screen is opened.
            SubscriptionManager.addSubscriptionKey(createSubscriptionKey());
            // The intro shows only when the user is not NEW_USER, an RTL language is available,
            // and the intro is not yet marked seen. The flag is set before starting the intro, and
            // the return leaves the next launch step to the intro's own button.
            if (BaseTwsPlatform.getUpgradeState() != BaseTwsPlatform.UpgradeState.NEW_USER && LoginState.isRtlLanguageAvailable()) {
                if (!TwsPersistentSettings.instance.isRtlFeatureIntroSeen()) {
                    TwsPersistentSettings.instance.setRtlFeatureIntroSeen(true);
                    RtlFeatureIntroActivity.startNewFeatureActivity(this);
                    return;
                }
            }
            // Every other path also marks the intro as seen. For example, a NEW_USER gets true
            // here and will never see the intro on later launches.
            TwsPersistentSettings.instance.setRtlFeatureIntroSeen(true);
            continueAppLaunchInt();
        }
    }

    /**
     * Static and shared by all instances; initializes the platform with the TwsApp context.
     */
    private static final Runnable PLATFORM_INIT_TASK = () -> AppPlatformHolder.initPlatform(BaseTwsPlatform.PlatformContext.TwsApp);

    @Override
    public void preOnCreateGuarded(Bundle savedInstanceState) {
        // Set before the base pre-create step runs.
        s_started = true;
        super.preOnCreateGuarded(savedInstanceState);
    }

    public static void continueAppLaunch(final Activity context) {
        AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();
        // Auto-login applies only when a startup mode exists and that mode needs no login.
        boolean autoLoginMode = mode != null && !mode.loginRequired();
        // Goes to welcome either in auto-login mode or when the RTAO welcome flag is false,
        // welcome is allowed, and the welcome controller has extra options. For example, with no
        // mode and the flag already true, the else branch opens login and finishes this activity.
        if ((!TwsPersistentSettings.instance.isRtaoWelcomeScreen() && AllowedFeatures.allowWelcome() && WelcomeActivity.shouldShowWelcome()) || autoLoginMode) {
            finishAndStartWelcomeActivity(context);
        } else {
            startLoginActivity(context, true);
        }
    }

    private static void checkRestAbFeatureAndStartRenriRio(final Context context, final boolean notifyOnFinish) {
        s_restReqTimer = new Timer();
        s_restReqTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        BaseUIUtil.runWhenReady(() -> startRenriRioAfterDelay(context, notifyOnFinish));
                    }

                    private void startRenriRioAfterDelay(final Context context, final boolean notifyOnFinish) {
                        startRenriRioIfNeeded(context, notifyOnFinish);
                    }
                }, REST_AB_FEATURES_LOADING_DELAY);

        RestFeaturesHelper.INSTANCE.refreshFeatures(() -> BaseUIUtil.runWhenReady(() -> startRenriRioIfNeeded(context, notifyOnFinish)));
    }

    private static void startRenriRioIfNeeded(Context context, boolean notifyOnFinish) {
        if (s_restReqTimer != null) {
            s_restReqTimer.cancel();
            startRenriRioAndFinish(context, notifyOnFinish);
            // Cleared after starting as well as inside startRenriRioAndFinish, so a second
            // caller always sees null.
            s_restReqTimer = null;
        }
    }

    private static void startRenriRioAndFinish(final Context context, final boolean notifyOnFinish) {
        RenriRioActivity.startActivity(context, false);
        s_restReqTimer = null;
        if (notifyOnFinish && context instanceof Activity) {
            final Activity activity = (Activity) context;
            activity.finish();
        }
    }

    public static void finishAndStartWelcomeActivity(final Context context) {
        // Defaults to finishing the caller and to ending the service state when back is pressed on
        // the welcome screen.
        finishAndStartWelcomeActivity(context, true, true);
    }

    public static void finishAndStartWelcomeActivity(final Context context, final boolean notifyOnFinish, final boolean destroyOnBack) {
        if (AllowedFeatures.allowWelcome()) {
            // Impact builds open RenriRioActivity instead of WelcomeActivity, and destroyOnBack is
            // not used for them.
            if (AllowedFeatures.isImpact()) {
                RenriRioActivity.startActivity(context, false);
            } else {
                WelcomeActivity.startWelcomeActivity(context, destroyOnBack);
            }
        } else {
            CommonUtils2.logErrorMessage("finishAndStartWelcomeActivity(...) is called while allowWelcome() is false. Technically it is possible, but it should not happen with current business logic.");
        }

        // Only Activity contexts can be finished. Any other Context is left as it is, even when
        // notifyOnFinish is true.
        if (notifyOnFinish && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public static void startLoginActivity(final Activity context, final boolean finishCurrentActivity) {
        // The DH REST login path is taken only when Zenith auth is enabled and the startup mode is
        // DH_AUTHENTICATION.
        if (zenithAuthStarted()) {
            startLoginWithDhRestAuth(context, finishCurrentActivity);
        } else {
            startLoginImpl(context, finishCurrentActivity, createStartLoginIntent(context));
        }
    }

    /**
     * It executes prefilling and auto authentication on next screen.<br>
     */
    public static void startLoginActivityAndAuthenticate(final Activity context, final boolean finishCurrentActivity, final String login, final String password,
            final long authToken) {
        final Intent loginIntent = createStartLoginIntent(context);
        loginIntent.putExtra("atws.paid.auto.login.credentials", login);
        // The password goes under the token key and authToken under the token type flag key. The
        // login screen reads them from there to prefill and authenticate.
        loginIntent.putExtra("atws.paid.auto.login.token", password);
        loginIntent.putExtra("atws.paid.auto.login.token.type.flag", authToken);
        startLoginImpl(context, finishCurrentActivity, loginIntent);
    }

    private static Intent createStartLoginIntent(final Activity context) {
        final Class<?> loginActivityClass = AppPlatformHolder.getActivityRouter().getLoginActivityClass();
        final Intent loginIntent = new Intent(context, loginActivityClass);
        // CLEAR_TOP brings an existing login activity in the task to the front and removes the
        // activities above it, instead of stacking a second copy.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return loginIntent;
    }

    private static void startLoginWithDhRestAuth(final Context context, final boolean finishCurrentActivity) {
        // The cast relies on the caller: startLoginActivity always passes an Activity.
        final Activity activity = (Activity) context;
        final Intent loginIntent = createStartLoginIntent(activity);

        loginIntent.putExtra("atws.paid.auto.login.dh.auth_code", AppStartupParamsMgr.getInstance().getToken());
        loginIntent.putExtra("atws.paid.auto.login.token.type.flag", XYZSessionTokenType.ZENITH_KEY.xyzMaskId());
        // An explicit false here is kept by startLoginImpl, which only sets the auto-login extra
        // when it is absent.
        loginIntent.putExtra("atws.paid.auto.login", false);
        // Runs before startLoginImpl reads the startup mode, so that read sees the mode after the
        // reset.
        AppStartupParamsMgr.resetCurrentMode();
        startLoginImpl(activity, finishCurrentActivity, loginIntent);
    }

    private static void startLoginImpl(final Activity context, final boolean finishCurrentActivity, final Intent loginIntent) {
        final AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();
        if (mode != null) {
            loginIntent.putExtra("atws.startup-mode.name", mode.name());
            StartupIntents.putLoginExtras(mode, loginIntent);
            // With a startup mode, the current activity is finished whatever finishCurrentActivity
            // says.
            context.startActivity(loginIntent);
            context.finish();
        } else {
            loginIntent.putExtra("atws.form.login.ro", true);
            // Defaults auto login to true only when no value is present. The DH path's false, for
            // example, reaches the login screen unchanged.
            if (loginIntent.getExtras() == null || !loginIntent.getExtras().containsKey("atws.paid.auto.login")) {
                // if auto login was requested with different value we don't force it to true
                loginIntent.putExtra("atws.paid.auto.login", true);
            }
            StartupIntents.putDemoAutoLogin(context, loginIntent);
            context.startActivity(loginIntent);
            // Without a startup mode, the caller is finished only on request.
            if (finishCurrentActivity) {
                context.finish();
            }
        }
        // Set on both branches. Later calls to continueAppLaunch then skip the welcome screen
        // unless auto-login mode applies.
        TwsPersistentSettings.instance.setRtaoWelcomeScreen(true);
    }

    public static boolean zenithAuthStarted() {
        return AllowedFeatures.isZenithAuthEnabled() && AppStartupParamsMgr.getStartupMode() == AppStartupParamsMgr.StartupMode.DH_AUTHENTICATION;
    }
}
