/*
 * Welcome screen built on LorvaViaActivity and driven by a WelcomeController. The start intent
 * carries the controller's arguments bundle and a destroy-on-back flag. onCreateGuarded reads the
 * flag, and createController unpacks the arguments into the controller. Dialog creation and
 * preparation go to the controller first. The config menu offers a problem report and, under some
 * conditions, a contact action. Back either reports the service state or marks the welcome screen
 * as seen.
 */
package atws.activity.image;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.base.CollapseManager;
import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.challenge.LorvaViaHelpActivity;
import atws.activity.promotion.PromotionBottomSheetDialogFragment;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.login.LoginState;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.AutoLogoutMgr;
import atws.shared.log.Uploader;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import control.AllowedFeatures;
import control.Control;

import app.ui.RootActivity;

import app.subscriptions.WelcomeController;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends LorvaViaActivity<WelcomeController> {

    private static final String DESTROY_ON_BACK = "atws.activity.image.DestroyOnBack";
    private static final String ARGUMENTS = "atws.activity.image.Arguments";

    /**
     * Taken from the intent in onCreateGuarded; false when the extra is absent.
     */
    private boolean m_destroyOnBack;

    private LoginState.LanguageDialog m_langDialog;

    public static boolean shouldShowWelcome() {
        // BaseStartupActivity.continueAppLaunch uses this as one condition for showing the welcome
        // screen.
        return WelcomeController.hasExtraOptions();
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        List<PageConfigContext<?>> items = new ArrayList<>();
        Runnable reportProblemCall = () -> Uploader.showUserReport(WelcomeActivity.this, false, Uploader.LogType.USER);
        // The report item is always added, so the list is never empty.
        items.add(new PageConfigContext<>(AndroidResources.getString(R.string.REPORT_PROBLEM), PageConfigContext.PageConfigType.ACTION, reportProblemCall,
                null, "UploadDiagnostics"));

        WelcomeController controller = controller();
        // Contact is left out for custom brands and when no controller exists. CN builds show it
        // only while logged out. For example, a logged-in CN build gets just the report item.
        if (controller != null && !Control.isCustomBrand()) {
            // CN builds: contact us is disabled while logged in
            if (!AllowedFeatures.isCnBuild() || !Control.getInstance().isLoggedIn()) {
                // The contact action goes through the controller's onSignupFailed.
                Runnable faqCall = () -> controller.onSignupFailed();
                items.add(new PageConfigContext<>(AndroidResources.getString(R.string.CONTACT_US), PageConfigContext.PageConfigType.ACTION, faqCall,
                        null, null));
            }
        }

        return items;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the base back handling. Without destroy-on-back, the RTAO welcome flag is
        // set, and later launches then skip this screen unless auto-login mode applies.
        if (m_destroyOnBack) {
            service().updateState(true);
        } else {
            TwsPersistentSettings.instance.setRtaoWelcomeScreen(true);
        }
    }

    public static void startWelcomeActivity(final Context ctx, final boolean destroyProcessOnBack) {
        ctx.startActivity(createStartIntent(ctx, destroyProcessOnBack));
    }

    public static Intent createStartIntent(final Context ctx, final boolean destroyProcessOnBack) {
        final Intent intent = new Intent(ctx, WelcomeActivity.class);
        // The controller's arguments travel in a nested bundle, which createController reads back
        // under the same key.
        intent.putExtra(ARGUMENTS, WelcomeController.createWelcomeArguments());
        intent.putExtra(DESTROY_ON_BACK, destroyProcessOnBack);
        return intent;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // The controller gets the first chance at each dialog id; a null result falls back to the
        // base implementation.
        Dialog dialog = controller().createDemoDialog(id, args);
        if (dialog != null) {
            return dialog;
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {
        // Read before the base creation runs, so the flag is already set for the rest of the
        // setup.
        m_destroyOnBack = getIntent().getBooleanExtra(DESTROY_ON_BACK, false);
        setFullscreen();

        setWindowBackground(R.drawable.login_welcome_screen);
        tintStatusBar(BaseUIUtil.getThemeColor(this, R.attr.colorPrimaryDark), false);

        super.onCreateGuarded(savedInstanceState);
        // Clears RootActivity and resets the auto-logout state once the base creation has
        // finished.
        RootActivity.clear();
        AutoLogoutMgr.resetLogoutState();
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        if (m_langDialog != null) {
            m_langDialog.dismiss();
            m_langDialog = null;
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        // Runs after the base preparation so the controller can adjust the dialog last.
        controller().prepareDemoDialog(id, dialog, args);
    }

    @Override
    public WelcomeController createController(Bundle savedInstanceState, LorvaViaActivity activity, int resId) {

        // getBundleExtra returns null when the activity was started without the arguments extra,
        // and the controller then gets null arguments.
        Bundle arguments = getIntent().getBundleExtra(ARGUMENTS);
        return new WelcomeController(savedInstanceState, activity, resId, arguments);
    }

    private void showLangDialog() {
        m_langDialog = LoginState.showLanguageDialog(this);
    }

    @Override
    public boolean supportsBottomSheetConfigMenu() {
        return false;
    }

    @Override
    public boolean bindToLoginSubscription() {
        return true;
    }

    @Override
    public void lockPortraitIfPhone() {
    }

    @Override
    public boolean allowedToShow() {
        // The collapse attempt runs on every check, but the result depends only on app
        // initialization and the UI block flag.
        CollapseManager.getInstance().tryCollapse(this);
        return TwsApp.isInitialized() && !BaseUIUtil.s_blockUi;
    }

    @Override
    public void setupBackPressed() {
    }

    @Override
    public void processNotLoggedInStartupMode(AppStartupParamsMgr.StartupMode startMode) {
        startMode.proceedInMode(this, callbackForNonLoginStartupMode());
    }

    private Runnable callbackForNonLoginStartupMode() {
        // Only PROMOTION_NOTIFICATION gets a callback, which opens the promotion bottom sheet.
        // Every other mode proceeds with a null callback.
        if (AppStartupParamsMgr.getStartupMode() == AppStartupParamsMgr.StartupMode.PROMOTION_NOTIFICATION) {
            return () -> PromotionBottomSheetDialogFragment.show(getSupportFragmentManager());
        }
        return null;
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
    }

    @Override
    public int getThemeId() {
        // Uses the same login theme as the RTL intro screen.
        return R.style.Theme_IBKR_Login;
    }

    private void openLorvaViaHelp() {
        startActivity(new Intent(this, LorvaViaHelpActivity.class));
    }
}
