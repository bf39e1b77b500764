/*
 * Builds the main login screen, using the DemoEmailLoginPanel logic and the login_rtao layout. It
 * adds a LorvaViaEntryPointController, created after the base setup, resumed with the screen and
 * unregistered on destroy. On resume without a session, it resets per-user storage, closes video
 * tasks, clears PDF state and tries auto-login, otherwise checking logout with kept tokens; it
 * then refreshes the SSL switch, remember-me state and password. The options menu gains language,
 * report-problem and optional debug and contact entries. The back key is always consumed.
 */
package atws.activity.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.TextView;

import app.calvetia.PdfContractManager;
import app.platform.ClientController;
import app.resources.AndroidResources;
import atws.activity.video.VideoActivity;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.configmenu.PageConfigListener;
import atws.shared.activity.login.BaseLoginActLogic;
import atws.shared.activity.login.DemoEmailLoginPanel;
import atws.shared.activity.login.LoginState;
import atws.shared.activity.login.MaintenanceBottomSheetFragment;
import atws.shared.app.CrashHandler;
import atws.shared.app.FeatureIntroManager;
import atws.shared.log.Uploader;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.PipUtil;
import atws.shared.util.RequestCodes;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseMainLoginActivity<DemoEmailLoginPanel> {

    /**
     * Kept so onDestroyGuarded can dismiss an open language dialog.
     */
    private LoginState.LanguageDialog m_langDialog;
    private LorvaViaEntryPointController m_lorvaViaEntryPointController;

    @Override
    public void onCreateGuarded(Bundle savedInst) {
        super.onCreateGuarded(savedInst);

        // Created after super.onCreateGuarded so the fragment holder in the inflated layout
        // already exists.
        m_lorvaViaEntryPointController = new LorvaViaEntryPointController(savedInst, this, getSupportFragmentManager(), R.id.lorvaViaEntryPointFragmentHolder);
    }

    @Override
    public void onCreateGuardedInt(Bundle savedInst) {
        super.onCreateGuardedInt(savedInst);

        // This runs again when a LOGIN_INIT result comes back, so the prompt and toolbar are set
        // up anew each time.
        m_logic.showFreeTrialPrompt();

        initToolbar(R.id.twsToolbar0);
    }

    public void onDemoEmailStateUpdated() {
        m_logic.refreshEmailHint();
    }

    @Override
    public TwsBottomSheetDialogFragment createMaintenanceBottomSheet() {
        return MaintenanceBottomSheetFragment.newInstance();
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();

        // The controller is nulled after unregistering, so nothing may use it later in teardown.
        m_lorvaViaEntryPointController.unregisterReceiver();
        m_lorvaViaEntryPointController = null;

        if (m_langDialog != null) {
            m_langDialog.dismiss();
            m_langDialog = null;
        }
        System.gc();
    }

    @Override
    public void initUseSsl() {
        if (m_logic != null) {
            ((DemoEmailLoginPanel) m_logic).setupSslSwitch();
        }
    }

    @Override
    public void setVersion(CharSequence version) {
        TextView versionText = (TextView) findViewById(R.id.text_version);
        versionText.setText(version);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        // When handleStartupMode handles the resume, the rest is skipped, including the
        // controller's onResume.
        if (handleStartupMode()) return;

        // With no session, state left by a previous user is cleared before any auto-login attempt.
        if(!ClientController.getInstance().hasSession()) {
            UserPersistentStorage.resetInstance();
            PdfContractManager pdfManager = PdfContractManager.getInstance();
            PipUtil.finishTasksOfClass(VideoActivity.class);
            if (pdfManager != null) {
                boolean allowClearState = true;
                pdfManager.clearState(allowClearState);
            }

            // Passes null for the first and third arguments and only the subscription's auto-login
            // flag.
            boolean autologinScheduled = BaseLoginActLogic.tryAutoLogin(
                    null,
                    ClientController.getInstance().getLoginSubscription().isAutoLoginEnabled(),
                    null);
            if (autologinScheduled) {
                // This flag is later passed to setupDsaAds in activityNotStartedLogin.
                m_autoLoginInProgress = true;
            } else {
                checkLogoutWithKeepTokens();
            }
        }

        if(m_logic != null) {
            initUseSsl();
            m_logic.refreshRememberMe();
            ClientController.getInstance().getLoginSubscription().showPendingError();
            clearPasswordIfNeeded();
            CrashHandler.deleteCrashReport();
            FeatureIntroManager.instance.resetIntroShown();
        }
        m_lorvaViaEntryPointController.onResume();
    }

    @Override
    public void activityNotStartedLogin(Bundle savedInstanceState) {
        super.activityNotStartedLogin(savedInstanceState);
        Intent intent = getIntent();
        m_logic.setupDsaAds(m_autoLoginInProgress, savedInstanceState, intent);
    }

    @Override
    public void onActivityResultGuarded(int requestCode,
                                        int resultCode, Intent data) {
        // A LOGIN_INIT result replays onCreateGuardedInt with the logic's saved state, or null
        // without logic; other codes are logged, and super always sees the result.
        if (requestCode == RequestCodes.LOGIN_INIT) {
            BaseLoginActLogic logic = m_logic;
            Bundle savedInst = logic != null ? ((DemoEmailLoginPanel) logic).getSavedState() : null;
            onCreateGuardedInt(savedInst);
        } else {
            CommonUtils2.logErrorMessage("LoginActivity.onActivityResultGuarded: unexpected result requestCode=" + requestCode);
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);

        // For dialog 82, a PageConfigListener gets one item: the language label paired with
        // whether language is enabled.
        if (id == 82 && (dialog instanceof PageConfigListener)) {
            PageConfigListener pcl = (PageConfigListener) dialog;
            List<Pair<String, Boolean>> settings = new ArrayList<>();
            settings.add(new Pair<>(AndroidResources.getString(R.string.LANGUAGE), TwsPersistentSettings.instance.isLanguageEnabled()));
            pcl.onConfigItems(settings);
        }

        // Every dialog id reaches m_logic, which is not checked for null here.
        m_logic.prepareDialog(id, dialog, args);
    }


    @Override
    public List<PageConfigContext<?>> configItemsList() {
        // Entries follow the base list in this order: language, the debug item when one is
        // returned, report problem, then contact us only when demo login is available.
        List<PageConfigContext<?>> list = super.configItemsList();
        list.add(new PageConfigContext<>(
                AndroidResources.getString(R.string.LANGUAGE),
                PageConfigContext.PageConfigType.ACTION,
                () -> m_langDialog = LoginState.showLanguageDialog(LoginActivity.this),
                null,
                "Language"));

        // A null result adds no debug entry.
        PageConfigContext<?> pc = LorvaViaEntryPointController.createDebugConfigItem(LoginActivity.this);
        if (pc != null) {
            list.add(pc);
        }

        list.add(new PageConfigContext<>(
                AndroidResources.getString(R.string.REPORT_PROBLEM),
                PageConfigContext.PageConfigType.ACTION,
                () -> Uploader.showUserReport(LoginActivity.this, false, Uploader.LogType.USER),
                null,
                "UploadDiagnostics"));
        if (DemoEmailLoginPanel.isDemoLoginAvailable()) {
            list.add(new PageConfigContext<>(
                    AndroidResources.getString(R.string.CONTACT_US),
                    PageConfigContext.PageConfigType.ACTION,
                    () -> m_logic.openAutoHelp(LoginActivity.this),
                    null,
                    null));
        }
        return list;
    }

    @Override
    public DemoEmailLoginPanel provideLoginLogic() {
        return new DemoEmailLoginPanel(this, R.id.paperFaqButton, R.id.paperFaqDivider);
    }

    @Override
    public int contentLayoutId() {
        return R.layout.login_rtao;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true in both branches keeps the back key from closing the screen; when not
        // blocked, the time is recorded in m_lastBlockAttempt and dialog 2 is shown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean blocked = blocked();
            if (!blocked) {
                m_lastBlockAttempt = System.currentTimeMillis();

                showDialog(2);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
