/*
 * Hosts the welcome screen as a LorvaViaActivity whose content is driven by the RenriRioController
 * made in createController. onCreateGuarded sets up a fullscreen window with a transparent status
 * bar and locks phones to portrait before the base creation runs. After that, it may launch the
 * sign-up screen, depending on an extra that startActivity puts in the intent. The back key goes
 * through onKeyDown to exit dialog 2, which onCreateDialog builds. When the user is not logged in,
 * a promotion notification startup mode adds a callback that shows the promotion bottom sheet.
 */
package atws.impact.welcome

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import app.ui.AppUiUtil
import atws.activity.base.CollapseManager
import atws.activity.lorvavia.LorvaViaActivity
import atws.activity.lorvavia.LorvaViaFragmentController
import atws.activity.promotion.PromotionBottomSheetDialogFragment
import atws.app.R
import atws.app.TwsApp
import atws.impact.welcome.signup.SignUpActivity
import atws.shared.app.AppStartupParamsMgr
import atws.shared.util.BaseUIUtil
import control.AllowedFeatures
import utils.CommonUtils2
import renririo.RenriRioController

internal class RenriRioActivity : LorvaViaActivity<RenriRioController>() {
    /**
     * Returns a callback only for the promotion notification mode; every other mode yields null,
     * so proceedInMode gets no extra action.
     */
    private fun callbackForNonLoginStartupMode(): Runnable? {
        return when (AppStartupParamsMgr.getStartupMode()) {
            AppStartupParamsMgr.StartupMode.PROMOTION_NOTIFICATION -> {
                Runnable {
                    PromotionBottomSheetDialogFragment.show(supportFragmentManager)
                }
            }
            else -> null
        }
    }

    override fun allowedToShow(): Boolean {
        // The collapse attempt runs on every call, whatever the result returned below.
        CollapseManager.getInstance().tryCollapse(this)
        // The screen may show only once the app is initialized and while login is not suppressed.
        return TwsApp.isInitialized() && !BaseUIUtil.loginSuppressed
    }

    override fun getThemeId(): Int {
        return if (AllowedFeatures.isGlobalTrader())
            R.style.Theme_ImpactBase_Dark_GlobalTrader
        else
            R.style.Theme_ImpactBase_Dark_Impact
    }

    override fun onCreateDialog(id: Int, args: Bundle?): Dialog? {
        return when (id) {
            // exit confirmation dialog
            2 -> AppUiUtil.showExitDialog(this)
            else -> super.onCreateDialog(id, args)
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        setFeatureFullscreen()
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // Fully transparent, so content laid out under the status bar by the flags above shows
        // through.
        window.statusBarColor = 0x00000000
        if (!BaseUIUtil.isTablet(this@RenriRioActivity)) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The window, flags and orientation are all set before the base creation runs.
        super.onCreateGuarded(savedInstanceState)

        // we have to check savedInstanceState==null as OPEN_SIGN_UP boolean extra is remains unchanged during activity recreation,
        // this allows to avoid double opening of SignUpActivity when rotating device screen
        if (savedInstanceState == null && intent.getBooleanExtra(OPEN_SIGN_UP, false)) {
            CommonUtils2.logMessageWithFlag("RenriRioActivity.onCreateGuarded: request to start SignUp screen", true)
            startActivity(SignUpActivity.createIntent(this))
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back never closes the screen directly; it opens the exit confirmation that
            // onCreateDialog builds for id 2.
            showDialog(2)
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun processNotLoggedInStartupMode(currentMode: AppStartupParamsMgr.StartupMode) {
        currentMode.proceedInMode(this, callbackForNonLoginStartupMode())
    }

    override fun bindToLoginSubscription(): Boolean {
        return true
    }

    override fun setupBackPressed() {
        // work with application back callback in onKeyDown
    }

    override fun createController(
        savedInstanceState: Bundle?,
        activity: LorvaViaActivity<out LorvaViaFragmentController<*>>,
        containerViewId: Int
    ): RenriRioController {
        return RenriRioController(savedInstanceState, activity, containerViewId)
    }

    companion object {
        /**
         * Read in onCreateGuarded, and only on first creation, so a recreated activity does not
         * open sign-up twice.
         */
        private const val OPEN_SIGN_UP = "atws.app.regam.open.sing_up"

        @JvmStatic
        @JvmOverloads
        fun startActivity(context: Context, openSignUp: Boolean = false) {
            val intent = Intent(context, RenriRioActivity::class.java)
            intent.putExtra(OPEN_SIGN_UP, openSignUp)
            context.startActivity(intent)
        }
    }
}
