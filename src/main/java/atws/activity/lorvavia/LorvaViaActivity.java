/*
 * Hosts a screen flow whose work is handed to a controller of type T, which a subclass builds in
 * createController. Each lifecycle callback (start, resume, pause, stop, destroy, activity result,
 * back press and state save) is forwarded to that controller when it exists. Subclasses that
 * return true from runInSeparateTask behave differently: a launch carrying one intent flag
 * finishes at once, logging is set up on demand, resume is not reported to the platform, the base
 * show check is bypassed, and finishing relaunches the activity in a cleared task. On first
 * creation it may prompt for notification permission, and each resume checks the startup mode to
 * route to login or welcome.
 */
package atws.activity.lorvavia;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivityLogic;
import atws.activity.base.BaseFragmentActivity;
import atws.activity.base.DefaultActivityHelper;
import atws.activity.base.PrivateHotKeyManager;
import atws.activity.image.BaseStartupActivity;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.DeviceInfo;
import atws.shared.log.AppLogger;
import atws.shared.log.Uploader;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PermissionsManager;
import atws.shared.util.ThemeUtils;

import lorvavia.model.LorvaViaModel;
import app.melneto.LorvaViaPlatformAccessor;
import impact.ImpactFeature;
import app.navigation.AppPlatformHolder;
import app.resources.AndroidResources;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;
import utils.LogDispatcher;
import utils.Logger;

public abstract class LorvaViaActivity<T extends LorvaViaFragmentController> extends BaseFragmentActivity implements ConfigMenuHost {
  /**
   * Bundle key under which onSaveInstanceStateGuarded stores the activity title and
   * onCreateGuarded restores it after recreation.
   */
  private static final String TITLE = "ScreenTitle";
  public static final Logger LOG = new Logger("IB_Key");

  private T m_controller;
  /**
   * Set in onResumeGuarded and cleared in onResumeFragments, so the controller's onResume2 runs
   * once per full activity resume, after the fragments have resumed.
   */
  private boolean m_onResumeCalled;
  /**
   * The overflow icon from the layout; it can be null if the layout lacks that id, which show3dot
   * tolerates.
   */
  private View m_ellipsis;

  @Override
  public void preOnCreateGuarded(Bundle savedInstanceState) {
    // Only separate-task subclasses run this block; logging is initialised only when no
    // LogDispatcher instance exists yet, and then the launch extras and their keys are logged.
    if (runInSeparateTask()) {
      // started with FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS: close right away
      Intent intent = getIntent();
      if ((intent.getFlags() & 0x800000) != 0) {
        finish();
        // Returning here skips super.preOnCreateGuarded for the instance that is finishing.
        return;
      }

      Bundle extras = intent.getExtras();

      PrivateHotKeyManager.initialize();
      if (LogDispatcher.getInstance() == null) {
        AppLogger.init();
      }
      LOG.log(this.getClass().getSimpleName() + ".preOnCreateGuarded() intent.getExtras=" +
          (extras != null ? extras + "; keys=" + new ArrayList<>(extras.keySet()) : "null"));
    }
    super.preOnCreateGuarded(savedInstanceState);
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    // The orientation is locked before base creation and before the layout is inflated.
    lockPortraitIfPhone();
    super.onCreateGuarded(savedInstanceState);

    // A non-null state means the activity is being recreated; the saved title is restored, and it
    // is an empty string if the title was empty when saved.
    if (savedInstanceState != null) {
      this.setTitle(savedInstanceState.getString(TITLE));
    }

    this.setContentView(R.layout.lorvavia_activity);
    // Routes the toolbar navigation button through onBackPressed, so the controller sees it first.
    setupBackPressed();

    // Gets the saved state (null on first start) and the fragment_holder container id; every later
    // forwarding call checks the controller for null.
    m_controller = createController(savedInstanceState, this, R.id.fragment_holder);
    m_ellipsis = findViewById(R.id.vertical_ellipsis_icon_id);

    // First time start, ask user for notification permission
    if (savedInstanceState == null) {
      showNotificationsPermissionPromptIfNeeded();
    }
  }

  /**
   * Prompts only on Android 13 (TIRAMISU) and later, and only when isAppActivatedLite2 returns
   * true for the current debug-logging setting and an accessor built on the application.
   */
  private void showNotificationsPermissionPromptIfNeeded() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      LorvaViaPlatformAccessor platformAccessor = new LorvaViaPlatformAccessor(AppPlatformHolder.getApplicationHolder().getApplication());
      if (AlvoVik.AlvoVikClient.isAppActivatedLite2(LorvaViaModel.isDebugLogging(), platformAccessor)) {
        PermissionsManager.requestNotificationPermissions(this);
      }
    }
  }

  public T controller() {
    return m_controller;
  }

  public void setupBackPressed() {
    getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  @Override
  public void onResumeFragments() {
    super.onResumeFragments();
    if (m_onResumeCalled) {
      if (m_controller != null) {
        m_controller.onResume2();
      }
    }
    // Cleared unconditionally, so a fragment resume that was not preceded by onResumeGuarded does
    // not call onResume2.
    m_onResumeCalled = false;
  }

  @Override
  public boolean canShowNavigationCes() {
    return super.canShowNavigationCes();
  }

  @Override
  public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    super.onActivityResultGuarded(requestCode, resultCode, data);
    if (m_controller != null) {
      m_controller.onActivityResult2(requestCode, resultCode, data);
    }
  }

  @Override
  public boolean bindToLoginSubscription() {
    return false;
  }

  @Override
  public int customTitleLayoutId() {
    return R.layout.window_title_nofyi_back_3dot;
  }

  @Override
  public boolean reportResumeToPlatform() {
    // Separate-task instances do not report their resume to the platform.
    return !runInSeparateTask();
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    m_onResumeCalled = true;

    Intent intent = getIntent();

    // A null mode does nothing. A mode that needs login starts the login activity only when the
    // intent has no "atws.startup-mode.name" extra. Any other mode goes to
    // processNotLoggedInStartupMode.
    AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();

    if (startupMode != null) {
      if (startupMode.loginRequired()) {
        if (intent != null && intent.getStringExtra("atws.startup-mode.name") == null) {
          BaseStartupActivity.startLoginActivity(this, true);
        }
      } else {
        processNotLoggedInStartupMode(startupMode);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (m_controller != null) {
      m_controller.onPause2();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // On Android 13 and later, the rationale is marked not accepted only when the permissions were
    // not granted. Below 13, it is always marked not accepted. This request code never reaches
    // super; other codes do.
    if (requestCode == PermissionsManager.NOTIFICATION_DIALOG_REQUEST_CODE) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          ? !PermissionsManager.areNotificationPermissionsGranted(permissions, grantResults) : true) {
        PermissionsManager.setNotificationRationaleAccepted(false);
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onSaveInstanceStateGuarded(Bundle outState) {
    super.onSaveInstanceStateGuarded(outState);
    if (m_controller != null) {
      m_controller.saveState(outState);
    }

    CharSequence title = this.getTitle();
    // An empty title is saved as "", so the restore gets "" rather than a missing key.
    outState.putString(TITLE, CommonUtils2.isNotEmpty(title) ? title.toString() : "");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (m_controller != null) {
      // isFinishing lets the controller tell a final destroy from a recreation.
      m_controller.onDestroyController(isFinishing());
    }
  }

  public void processNotLoggedInStartupMode(AppStartupParamsMgr.StartupMode startupMode) {
    BaseStartupActivity.finishAndStartWelcomeActivity(this);
  }

  @Override
  public boolean allowedToShow() {
    // Separate-task instances may always show; others defer to the base check.
    return runInSeparateTask() || super.allowedToShow();
  }

  @Override
  public void onBackPressed() {
    // The system back runs only when there is no controller or its onBackPressed2 result sets
    // m_backNeeded; otherwise the controller has consumed the press.
    if (m_controller == null || m_controller.onBackPressed2().m_backNeeded) {
      super.onBackPressed();
    }
  }

  /**
   * Relaunches this same class with the current extras in a new task that is not in recents and
   * has no animation; FLAG_ACTIVITY_CLEAR_TASK with NEW_TASK clears the existing task first.
   */
  public void finishAndRemoveFromRecentsList() {
    Intent intent = new Intent(this, this.getClass());
    intent.putExtras(getIntent());
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
        Intent.FLAG_ACTIVITY_NO_ANIMATION |
        Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
  }

  public boolean runInSeparateTask() {
    return false;
  }

  @Override
  public void supportFinishAfterTransition() {
    // Separate-task instances replace the finish-after-transition with the relaunch in a cleared
    // task.
    if (runInSeparateTask()) {
      finishAndRemoveFromRecentsList();
    } else {
      super.supportFinishAfterTransition();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    if (m_controller != null) {
      m_controller.onStart2();
    }
  }

  @Override
  public void onStop() {
    // The controller stops before super.onStop, mirroring onStart, where it starts after
    // super.onStart.
    if (m_controller != null) {
      m_controller.onStop2();
    }
    super.onStop();
  }

  public void show3dot(boolean show) {
    if (m_ellipsis != null) {
      BaseUIUtil.setVisible(m_ellipsis, show);
    }
  }

  @Override
  public boolean allowShowNavMenu() {
    return false;
  }

  @Override
  public boolean enableImpactTradeLaunchpad() {
    return false;
  }

  @Override
  public List<PageConfigContext<?>> configItemsList() {
    List<PageConfigContext<?>> res = new ArrayList<>();
    // The single overflow entry is an action that opens the user problem report with log type
    // USER.
    res.add(new PageConfigContext<Runnable>(
        AndroidResources.getString(R.string.REPORT_PROBLEM), PageConfigContext.PageConfigType.ACTION,
        () -> Uploader.showUserReport(this, false, Uploader.LogType.USER),
        null,
        "UploadDiagnostics"));
    return res;
  }

  @Override
  public BaseActivityLogic createBaseActivityLogic(BaseActivityLogic.ActivityHost host) {
    // The base logic is picked by AllowedFeatures.isImpact; both variants override onSetup with an
    // empty body.
    return AllowedFeatures.isImpact() ? new ImpactFeature(host) {
      @Override
      public void onSetup() {
        // do nothing
      }
    } : new DefaultActivityHelper(host) {
      @Override
      public void onSetup() {
        // do nothing
      }
    };
  }

  @Override
  public boolean supportsAutofill() {
    return true;
  }

  @Override
  public boolean supportsTheming() {
    return true;
  }

  @Override
  public int getThemeId() {
    // Impact builds keep the base theme; the others choose dark or light by the current mode.
    if (AllowedFeatures.isImpact()) {
      return super.getThemeId();
    }
    return ThemeUtils.isDarkMode(this) ? R.style.LorvaViaThemeDark : R.style.LorvaViaThemeLight;
  }

  public void lockPortraitIfPhone() {
    // Portrait is locked only on non-tablets not flagged as simulators; tablets and flagged
    // simulators keep free rotation.
    if (!BaseUIUtil.isTablet(this) && !DeviceInfo.isSimulatorFlagged()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  /**
   * Called once from onCreateGuarded with the saved state, this activity and the container id; the
   * result becomes m_controller.
   */
  public abstract T createController(Bundle state, LorvaViaActivity baseActivity, int holderId);
}
