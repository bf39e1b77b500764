/*
 * Runs the main login screen. On creation it exits for a shutdown request, waits for push
 * registration, or moves on to forward a start intent, start LorvaVia recovery, or fall through to
 * auto-login and the login form. Stored-token logins go through onPaidLoginClick, which throttles
 * attempts, and a PaidLoginCallback that hands the credentials to the shared login subscription.
 * m_autoLoginInProgress connects the auto-login steps to the choice of whether to show the form.
 * m_doNotTryAuthenticate is kept across instance-state saves so the no-auth request is honoured
 * once. While the screen is resumed, a maintenance monitor shows or hides a banner, and tapping
 * the banner opens a bottom sheet built by the subclass.
 */
package atws.activity.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import atws.activity.base.BaseActivityLogic;
import atws.activity.base.Describable;
import atws.activity.base.PageConfigDialog;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.image.BaseStartupActivity;
import atws.activity.image.WelcomeActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.configmenu.PageConfigListener;
import atws.shared.activity.login.BaseLoginActLogic;
import atws.shared.activity.login.MaintenanceManager;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.AutoLogoutMgr;
import atws.shared.app.BaseClient;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebRequestParams;

import app.platform.AtwsPlatform;
import app.platform.ClientController;
import app.platform.LoginSubscription;

import com.connection.auth2.LoadedTokenDataList;
import authtoken.StTokenManager;

import app.ui.AppUiUtil;
import app.ui.RootActivity;

import app.push.TwsPushConnectionHandler;

import app.text.AuthError;
import common.BaseUtils;

import app.resources.AndroidResources;

import authtoken.PaidLoginCallback;

import java.util.ArrayList;
import java.util.List;

import login.LoginCredentials;

import utils.CommonUtils2;

/**
 * Base activity for the main login screen.
 */
public abstract class BaseMainLoginActivity<T extends BaseLoginActLogic> extends LoginAbstractActivity<T> implements ConfigMenuHost, Describable {

  /**
   * Looked up in onCreateGuarded after either creation branch. While the screen is resumed, the
   * maintenance monitor shows or hides it.
   */
  private View m_maintenanceBanner;
  private TextView m_maintenanceLabel;

  /**
   * Set when an auto-login or stored-token login has been started; activityNotStartedLogin reads
   * it to skip the login form. Nothing in this class resets it.
   */
  public boolean m_autoLoginInProgress;
  private Boolean m_doNotTryAuthenticate; //controls whether we should do the authentication. Can be evaluated only once

  public BaseMainLoginActivity() {
  }

  /**
   * Creation is refused when the collapse simulation flag is on (this case is logged) or when the
   * app is not initialised yet. dryPass does not change the result.
   */
  @Override
  public boolean allowedToCreate(boolean dryPass) {
    boolean createAllowed = true;
    if (BaseUIUtil.s_simulateCollapseAll) {
      createAllowed = false;
      CommonUtils2.logErrorMessage("not allowed to create - s_simulateCollapseAll on " + this);
    }
    if (!TwsApp.isInitialized()) {
      createAllowed = false;
    }
    return createAllowed;
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    Intent intent = getIntent();
    // A shutdown request clears the cached tokens and finishes before the base class's create
    // runs, so none of the login setup below happens.
    if (intent != null && intent.hasExtra("atws.app.shutdown")) {
      StTokenManager.INSTANCE.clearCache();
      finish();
      AtwsPlatform.getInstance().updateAllStates(true, true, false);
      return;
    }

    super.onCreateGuarded(savedInstanceState);

    // The root activity marker and the logout state left from the previous session are cleared for
    // this login screen.
    RootActivity.clear();
    AutoLogoutMgr.resetLogoutState();

    // Logged only on a first creation, not when the activity is restored from saved state.
    if (savedInstanceState == null) {
      CommonUtils2.logMessageWithFlag("RaltaRa-Request-Ignore-Battery-Optimization:" + TwsPushConnectionHandler.isIgnoringBatteryOptimizations(this), true);
    }

    // On a first creation that still needs push registration, only the logic is initialised and
    // dialog 140 is shown. onCreateGuardedInt is not called from here, so the start intent, the
    // LorvaVia controller and login are left for later.
    if (savedInstanceState == null && TwsPushConnectionHandler.needsPushRegistration(this, false)) {
      m_logic.initLogic(savedInstanceState);
      showDialog(140);
    } else {
      onCreateGuardedInt(savedInstanceState);
    }

    // This runs after either branch above, so the banner is wired even while push registration is
    // still pending.
    m_maintenanceBanner = findViewById(R.id.gstat_maintenance_banner);
    m_maintenanceBanner.setOnClickListener(v -> {
      TwsBottomSheetDialogFragment banner = createMaintenanceBottomSheet();
      banner.show(getSupportFragmentManager(), "");
    });
    m_maintenanceLabel = m_maintenanceBanner.findViewById(R.id.maintenance_label);
    MaintenanceManager.getInstance().resetOnFreshStart(savedInstanceState);
  }

  @Override
  public void onCreateGuardedInt(Bundle savedInstanceState) {
    // initUseSsl does nothing here; subclasses can override it.
    initUseSsl();
    boolean startIntentStarted = false;
    // Only a fresh creation registers with ClientController and forwards the start intent; without
    // this check a restored activity would read getIntent again and relaunch the same target.
    if (savedInstanceState == null) {
      ClientController.getInstance().registerLoginActivity(this);
      Intent startIntent = (Intent) getIntent().getParcelableExtra("atws.activity.login.startIntent");
      if (startIntent != null) {
        // The extras' class loader is set to the one that loaded WebRequestParams, so parcelable
        // extras of that class can be read when the target unpacks them.
        startIntent.setExtrasClassLoader(WebRequestParams.class.getClassLoader());
        startActivity(startIntent);
        startIntentStarted = true;
      }
    }
    // non-short-circuit: the LorvaVia controller is always asked to start
    if (!(startIntentStarted | LorvaViaFragmentController.startRecoveryIfNeeded(this))) {
      activityNotStartedLogin(savedInstanceState);
    }
  }

  public void initUseSsl() {
  }

  /**
   * Returns value of a boolean Intent extra. false will be returned if the key is missing.
   */
  private boolean getBooleanExtra(String key) {
    return getIntent().getBooleanExtra(key, false);
  }

  /**
   * Performs the regular login logic.
   */
  public void activityNotStartedLogin(Bundle activitySavedInstanceState) {
    // autoLogin runs first because it may set m_autoLoginInProgress; the form is shown only if no
    // automatic login began.
    autoLogin(activitySavedInstanceState);

    if (!m_autoLoginInProgress) {
      m_logic.showLoginForm();
    }
  }

  /**
   * Does nothing when the current startup mode forbids auto-login. tryAutoLogin is asked first.
   * Only if it declines is a stored-token login tried, and then only on a fresh creation, with an
   * idle login screen and the login flag extra present.
   */
  public void autoLogin(Bundle activitySavedInstanceState) {
    Intent startIntent = getIntent();

    AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
    if (startupMode == null || startupMode.autoLoginAllowed()) {
      boolean needAutoLogin = BaseLoginActLogic.tryAutoLogin(activitySavedInstanceState, ClientController.getInstance().getLoginSubscription().isLoginScreenIdle(), startIntent);

      if (needAutoLogin) {
        m_autoLoginInProgress = true;
      } else {
        // getExtras can return null, so the condition below checks for null before calling
        // containsKey.
        Bundle extras = startIntent.getExtras();
        // Log in with stored tokens when the start intent carries the flag
        if (ClientController.getInstance().getLoginSubscription().isLoginScreenIdle() && activitySavedInstanceState == null
            && extras != null && extras.containsKey("atws.form.login.ro")) {
          doLoginWithAvailableTokens();
        }
      }
    }
  }

  public void doLoginWithAvailableTokens() {
    // Tokens are read from persistence. An empty list leaves m_autoLoginInProgress unchanged, so
    // activityNotStartedLogin falls back to the form.
    LoadedTokenDataList tokens = ClientController.getInstance().loadTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
    if (!tokens.isEmpty()) {
      onPaidLoginClick(tokens);
      // The list is non-empty here, so onPaidLoginClick never returns early and the login is
      // always started.
      m_autoLoginInProgress = true;
    }
  }

  /**
   * Clears the password field and reloads the user name when the login subscription requests it.
   */
  public void clearPasswordIfNeeded() {
    // The request flag is cleared after the field is reset, so each request clears the password
    // only once.
    LoginSubscription impl = ClientController.getInstance().getLoginSubscription();
    if (impl.isPasswordClearRequested()) {
      editPassword().setText("");
      initUsername();
      impl.setPasswordClearRequested(false);
    }
  }

  /**
   * Should return true if it is a full access login with "Password" and "Userid"
   * fields.
   */
  @Override
  public boolean isFullAccessLogin() {
    return false;
  }

  /**
   * The error details are not used here; only a pending password-clear request is applied.
   */
  public void onLoginError(AuthError authError) {
    clearPasswordIfNeeded();
  }

  public boolean blocked() {
    // An attempt is blocked for one second after the last accepted one, or while states() reports
    // busy. For example, a retry 400 ms after the last stamp gives 400 < 1000 and is refused.
    return (System.currentTimeMillis() - m_lastBlockAttempt < 1000) || states().isBusy();
  }

  /**
   * Time of the last attempt accepted by blockedOrNotAllowed. The initial 0 never blocks on time,
   * because the difference from now is far above 1000.
   */
  public long m_lastBlockAttempt = 0;

  public boolean blockedOrNotAllowed() {
    if (blocked()) {
      CommonUtils2.logWarning("Too frequent attempt to login. Ignoring.");
      return true;
    }
    // The stamp is written before the idle check, so an attempt rejected because a login is still
    // in progress also opens a new one-second window.
    m_lastBlockAttempt = System.currentTimeMillis();
    if (!ClientController.getInstance().getLoginSubscription().isLoginScreenIdle()) {
      CommonUtils2.logWarning("Finish login in progress. Ignoring.");
      return true;
    }
    return false;
  }

  /**
   * After a logout that kept the tokens, logs in again with the available tokens
   * unless the start intent asks not to authenticate.
   */
  public void checkLogoutWithKeepTokens() {
    if (ClientController.getInstance().getLoginSubscription().isLoggedOutWithKeepTokens()) {
      Intent intent = getIntent();
      Intent startIntent = intent != null ? (Intent) intent.getParcelableExtra("atws.activity.login.startIntent") : null;
      // Evaluated from the start intent only once; after a restore, the saved value is used
      // instead. A true value is consumed by the first call, so a later call logs in with the
      // tokens.
      if (m_doNotTryAuthenticate == null) {
        m_doNotTryAuthenticate = startIntent != null && startIntent.getBooleanExtra("atws.activity.login.no_auth", false);
      }

      CommonUtils2.logMessageWithFlag(String.format("BaseMainLoginActivity.checkLogoutWithKeepTokens:%s", m_doNotTryAuthenticate ? "do NOT login" : "login with available tokens"), true);
      if (m_doNotTryAuthenticate) {
        m_doNotTryAuthenticate = false;
      } else {
        doLoginWithAvailableTokens();
      }
    }
  }

  @Override
  public void onPaidLoginClick(LoadedTokenDataList tokens) {
    // blockedOrNotAllowed always runs and stamps the time. The click is dropped only when that
    // check reports blocked and the list is empty, so a non-empty list proceeds to login.
    if (blockedOrNotAllowed() && BaseUtils.isEmpty(tokens)) {
      return;
    }
    doPaidLogin(tokens);
  }

  private void doPaidLogin(LoadedTokenDataList tokens) {
    if (CommonUtils2.isDebugEnabled()) {
      CommonUtils2.logDebug("loginPressed");
    }
    // The callback receives the tokens and this activity. It submits credentials to the login
    // subscription only when they are not empty.
    PaidLoginCallback callback = new PaidLoginCallback(tokens, this) {
      @Override
      public void onLogin(LoginCredentials credentials) {
        if (!LoginCredentials.isEmpty(credentials)) {
          ClientController.getInstance().getLoginSubscription().login(credentials);
        }
      }
    };
    validatePaidUserCredentials(callback);
  }

  /**
   * Returns true when it has navigated away and false when the caller should carry on here. It
   * opens the welcome screen if the mode needs no login, or restarts the login activity if the
   * mode asks for a restart.
   */
  public boolean handleStartupMode() {
    AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
    if (startupMode != null) {
      if (!startupMode.loginRequired()) {
        BaseStartupActivity.finishAndStartWelcomeActivity(this);
        return true;
      }
      // The restart is skipped when the intent's startup-mode name equals the current mode's name,
      // meaning this instance was already launched for that mode.
      if (startupMode.restartLoginActivity() && !BaseUtils.equalStrings(getIntent().getStringExtra("atws.startup-mode.name"), startupMode.name())) {
        BaseStartupActivity.startLoginActivity(this, true);
        return true;
      }
    }
    return false;
  }

  public void showProdPaperInvalidLoginTooltip(Tooltip tooltip) {
    if (m_logic != null) {
      m_logic.showTooltip(tooltip);
    }
  }

  /**
   * Returns null when m_logic is not set.
   */
  public Tooltip createProdPaperInvalidLoginTooltip(Runnable onDismiss) {
    return m_logic != null ? m_logic.createPaperLiveTooltip(onDismiss) : null;
  }


  @Override
  public Dialog onCreateDialog(int id, Bundle bundle) {
    switch (id) {
      // Dialog id 2 builds the app exit dialog; every other id goes to the base class.
      case 2:
        return AppUiUtil.showExitDialog(this);
      default:
        return super.onCreateDialog(id, bundle);
    }
  }


  @Override
  public boolean supportsTooltips() {
    return true;
  }


  @Override
  public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    // For config dialog id 82, each menu label is paired with whether it is available, in the same
    // order that configItemsList builds the items.
    if(id == 82 && dialog instanceof PageConfigListener) {
      List<Pair> itemAvailabilityList = new ArrayList<>(3);
      itemAvailabilityList.add(new Pair<>(AndroidResources.getString(R.string.LIVE_LOGIN), m_logic.isRememberUserActive()));
      itemAvailabilityList.add(new Pair<>(AndroidResources.getString(R.string.PAPER_LOGIN), m_logic.isModeChooserWithoutRememberUser()));
      itemAvailabilityList.add(new Pair<>(AndroidResources.getString(R.string.PAPER_LOGIN_FAQ), m_logic.isRememberUserActiveAndVisible()));
      ((PageConfigDialog) dialog).onConfigItems(itemAvailabilityList);
    }
    super.onPrepareDialog(id, dialog, args);
  }

  @Override
  public List<PageConfigContext<?>> configItemsList() {
    List<PageConfigContext<?>> result = new ArrayList<>();
    // Each action goes through m_logic: live mode, then paper mode, then the paper trading link.
    // The last argument is the item's key.
    result.add(new PageConfigContext<>(AndroidResources.getString(R.string.LIVE_LOGIN), PageConfigContext.PageConfigType.ACTION, () -> m_logic.selectLoginMode(false), null, "LIVE_LOGIN"));
    result.add(new PageConfigContext<>(AndroidResources.getString(R.string.PAPER_LOGIN), PageConfigContext.PageConfigType.ACTION, () -> m_logic.selectLoginMode(true), null, "PAPER_LOGIN"));
    result.add(new PageConfigContext<>(AndroidResources.getString(R.string.PAPER_LOGIN_FAQ), PageConfigContext.PageConfigType.ACTION, () -> m_logic.openPaperTradingLink(), null, "PAPER_LOGIN_FAQ"));
    return result;
  }

  /**
   * Subclasses build the sheet that opens when the maintenance banner is tapped.
   */
  public abstract TwsBottomSheetDialogFragment createMaintenanceBottomSheet();

  @Override
  public RootActivity description() {
    return RootActivity.NONE;
  }

  @Override
  public boolean allowFeatureIntro() {
    return false;
  }

  @Override
  public boolean supportsBottomSheetConfigMenu() {
    return false;
  }

  @Override
  public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
    super.onRestoreInstanceStateGuarded(savedInstanceState);
    // The do-not-authenticate flag is saved under this key. If the key is absent, the flag was
    // never evaluated and the field stays null.
    if (savedInstanceState.containsKey("atws.activity.login.startIntent")) {
      m_doNotTryAuthenticate = savedInstanceState.getBoolean("atws.activity.login.startIntent");
    }
  }

  @Override
  public void onSaveInstanceStateGuarded(Bundle outState) {
    super.onSaveInstanceStateGuarded(outState);
    // The flag is saved only once it has been evaluated, so a restore without it lets
    // checkLogoutWithKeepTokens read the start intent again.
    if (m_doNotTryAuthenticate != null) {
      outState.putBoolean("atws.activity.login.startIntent", m_doNotTryAuthenticate);
    }
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    // Each message from the monitor sets the banner: an empty message hides it, and a non-empty
    // one shows it with that text as the label.
    MaintenanceManager.getInstance().startMonitoring(maintenanceMessage -> {
      BaseUIUtil.setVisible(m_maintenanceBanner, BaseUtils.isNotEmpty(maintenanceMessage));
      if (m_maintenanceLabel != null) {
        m_maintenanceLabel.setText(maintenanceMessage);
      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();
    // Paired with startMonitoring in onResumeGuarded, so the callback stops updating the banner
    // while the screen is paused.
    MaintenanceManager.getInstance().stopMonitoring();
  }

  public void initToolbar(int toolbarId) {
    // The view with toolbarId must be a TwsToolbar. Its navigation view is wired to back only when
    // the welcome screen should be shown; otherwise it is hidden.
    TwsToolbar tws = (TwsToolbar) findViewById(toolbarId);
    View navigationView = tws.getNavigationView();
    if (navigationView != null) {
      if (WelcomeActivity.shouldShowWelcome()) {
        navigationView.setOnClickListener(v -> onBackPressed());
      } else {
        navigationView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onBackPressed() {
    // With a startup mode, back closes this screen and updates the platform state. Otherwise the
    // welcome-screen setting is cleared and the welcome activity is opened.
    if (AppStartupParamsMgr.hasStartupMode()) {
      finish();
      AtwsPlatform.getInstance().updateState(true);
    } else {
      PersistentSettings.instance.setRtaoWelcomeScreen(false);
      BaseStartupActivity.finishAndStartWelcomeActivity(this, false, false);
    }
  }
}
