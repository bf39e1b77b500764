/*
 * Hosts Gen2WebViewFragment, with behaviour shaped by the app startup mode. In email verification
 * mode, the activity uses a title layout whose Done button closes the screen, and it skips the
 * standard title and the feedback button. On resume, a pending SSO complete action during email
 * verification finishes the activity at once. A startup mode that needs no login first collapses
 * the stack to the home activity. Closing the activity may reset the startup mode, but only when
 * the fragment agrees.
 */
package atws.activity.melneno.restapiwebapp.am

import android.os.Bundle
import android.view.View
import atws.activity.base.CollapseManager
import atws.activity.melneno.restapiwebapp.RestWebAppActivity
import atws.app.R
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.app.AppStartupParamsMgr
import atws.shared.ui.TwsToolbar
import app.navigation.AppPlatformHolder
import control.AllowedFeatures
import ssoserver.SsoAction

open class Gen2WebViewActivity : RestWebAppActivity<Gen2WebViewFragment>() {

    /**
     * The activity's intent extras become the fragment's arguments.
     */
    override fun createFragment() = Gen2WebViewFragment().also { it.arguments = intent.extras }

    override fun enableImpactTradeLaunchpad(): Boolean = false

    override fun allowAsyncDialogRecreate(): Boolean = false

    /**
     * Async toasts are allowed only when there is no SSO action, which includes the case of no
     * fragment or no init data.
     */
    override fun allowAsyncToast() = ssoAction() == null

    private fun ssoAction() = fragment()?.webappInitData()?.ssoAction

    override fun allowShowNavMenu() = super.allowShowNavMenu() && !AllowedFeatures.isRestrictedMode()

    /**
     * Falls back to an empty list while no fragment is attached.
     */
    override fun configItemsList(): MutableList<PageConfigContext<*>> = fragment()?.configItemsList() ?: mutableListOf()

    /**
     * If Email verification mode is in effect then we use an alternative layout which has a
     * "Done" navigation button closing the screen.
     */
    override fun customTitleLayoutId(): Int {
        return if (AppStartupParamsMgr.isModeActive(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION)) {
            R.layout.window_title_impact_signup
        } else {
            R.layout.window_title_nofyi_back_3dot
        }
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish(), so any startup mode reset happens as the screen closes.
        onFinish()
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        if (AppStartupParamsMgr.isModeActive(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION)) {
            val done: View? = twsToolbar?.findViewById(R.id.done)
            // Done appears only in the alternative title layout, so a missing view or toolbar just
            // leaves no listener.
            done?.setOnClickListener { finishWebAppActivity() }
        }
        Gen2WebViewFragmentContainer.markSessionDropped()
    }

    open fun onFinish() {
        // Returns early when no mode is set or the mode asks for no reset on container close. The
        // reset then also needs the fragment to return true, so a missing fragment leaves the mode
        // active.
        val mode = AppStartupParamsMgr.getStartupMode() ?: return
        if (!mode.resetOnCommonWebappContainerClose()) return
        if (fragment()?.resetEmailVerificationMode() == true) {
            AppStartupParamsMgr.resetMode(mode, this)
        }
    }

    override fun onResumeGuarded() {
        val ssoAction = ssoAction()
        // This branch skips super.onResumeGuarded() entirely, because the activity is being
        // finished.
        if (SsoAction.isPendingCompleteAction(ssoAction) && AppStartupParamsMgr.getInstance().isEmailVerification()) {
            logger().warning("onResumeGuarded: finishing activity in Impact Email Verification mode with $ssoAction")
            finishWebAppActivity()
        } else {
            // For a mode that needs no login, the stack is collapsed to the home activity, and the
            // normal resume still runs afterwards.
            AppStartupParamsMgr.getStartupMode()?.takeIf { !it.loginRequired() }?.let {
                CollapseManager.getInstance().collapseToActivity(this, AppPlatformHolder.getActivityRouter().getHomeActivity())
            }
            super.onResumeGuarded()
        }
    }

    override fun setupTitle() {
        if (!AppStartupParamsMgr.isModeActive(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION)) {
            super.setupTitle()
        }
    }

    override fun showFeedbackButton(): Boolean =
        !AppStartupParamsMgr.isModeActive(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION) && super.showFeedbackButton()

    override fun dismissPageConfigurationDialog() {
        super.dismissPageConfigurationDialog()
    }

    /**
     * Leaf screens use the CLOSE navigation drawable.
     */
    override fun titleImageForLeaf(): TwsToolbar.NavDefaultDrawable = TwsToolbar.NavDefaultDrawable.CLOSE
}
