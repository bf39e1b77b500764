/*
 * Main login screen for the impact build, left open so HsbcLoginActivity can extend it; it plugs
 * simulated login logic and an impact maintenance sheet into the base login activity. On resume
 * without a session, it resets the stored user data and then either starts auto-login or checks
 * for a logout that kept tokens. Afterwards the logic shows any pending error, clears the password
 * if needed and deletes the crash report. Login errors go to the base handler first, then to the
 * logic.
 */
package atws.impact.login

import android.os.Bundle

import atws.activity.login.BaseMainLoginActivity
import atws.app.R
import atws.shared.activity.login.BaseLoginActLogic
import atws.shared.app.AppStartupParamsMgr
import atws.shared.app.CrashHandler
import atws.shared.persistent.PersistentSettings
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import atws.shared.util.ThemeUtils

import app.platform.ClientController
import app.text.AuthError
import control.AllowedFeatures
import hsbc.login.SimulatedLoginLogic
import utils.AppConfig

open class ImpactLoginActivity : BaseMainLoginActivity<SimulatedLoginLogic>() {

    override fun createMaintenanceBottomSheet(): TwsBottomSheetDialogFragment {
        return ImpactMaintenanceBottomSheetFragment.create()
    }

    override fun getThemeId(): Int = ThemeUtils.resolveThemeResId(this)

    override fun contentLayoutId(): Int = R.layout.impact_login_activity

    override fun applyBackgroundColorFilter(isCheckingTokens: Boolean) { }

    override fun setVersion(version: CharSequence?) { }

    override fun windowBackground(): Int = 0

    override fun initStatusBar() {
        tintStatusBar(
                BaseUIUtil.getThemeColor(this, R.attr.impact_content),
                !ThemeUtils.isDarkMode(this)
        )
    }

    override fun initUsername() {
        // When only the global-trader feature is allowed, the base username setup is skipped
        // entirely.
        if (!AllowedFeatures.isHsbcGlobalTraderOnly()) super.initUsername()
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        initToolbar(R.id.impact_login_toolbar)

        // The persisted flag is written only when SSL is disabled in the app configuration; with
        // SSL enabled the user's stored choice (login options) is kept.
        val useSsl = AppConfig.getInstance().isSslEnabled
        if (!useSsl) {
            PersistentSettings.instance.isUseSsl = useSsl
        }
    }

    override fun onLoginError(reason: AuthError) {
        super.onLoginError(reason)
        m_logic?.onLoginReason(reason)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // A true result means the startup mode took over, so session checks and error display are
        // skipped.
        if (handleStartupMode()) return

        if (!ClientController.getInstance().hasSession()) {
            UserPersistentStorage.resetInstance()
            // Passes only the subscription's auto-login setting; both other arguments are null.
            if (BaseLoginActLogic.tryAutoLogin(
                            null,
                            ClientController.getInstance().getLoginSubscription().isAutoLoginEnabled,
                            null
                    )
            ) {
                m_autoLoginInProgress = true
            } else {
                checkLogoutWithKeepTokens()
            }
        }
        // Runs whether or not a session exists, but only when the login logic has been created.
        m_logic?.run {
            val ls = ClientController.getInstance().getLoginSubscription()
            ls.showPendingError()
            clearPasswordIfNeeded()
            CrashHandler.deleteCrashReport()
        }
    }

    fun showLoginErrorInAppStartupMode(onUserActionListener: Runnable?, reason: AuthError?, startupMode: AppStartupParamsMgr.StartupMode) {
        // Posted to the UI thread so it can be called from any thread; m_logic is read when the
        // runnable runs, not when it is posted.
        runOnUiThread { m_logic?.showLoginError(onUserActionListener, reason, startupMode) }
    }

    override fun provideLoginLogic(): SimulatedLoginLogic {
        return SimulatedLoginLogic(this)
    }
}
