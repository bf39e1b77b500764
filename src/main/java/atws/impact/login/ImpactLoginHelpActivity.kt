/*
 * Shows a login help screen that holds one fragment, choosing an open-app fragment when a main-app
 * intent was passed in and a download-app fragment when it was not. The activity owns that
 * optional intent: it reads it from the launch extras on first creation, saves it in a nested
 * bundle, and reads it back on recreation, while the fragment manager restores the fragment
 * itself. Each creation attaches a listener to the fragment that routes its three buttons to
 * opening the intent or a store page, a deeplink login, and demo login. Dialog creation and
 * updates go first through DemoLoginLogic.
 */
package atws.impact.login

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import atws.activity.base.BaseActivity
import atws.activity.image.BaseStartupActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.login.DemoLoginLogic
import atws.shared.util.BaseUIUtil
import control.AllowedFeatures
import app.navigation.AppPlatformHolder
import app.platform.ClientController
import utils.CommonUtils2

class ImpactLoginHelpActivity : BaseActivity<BaseSubscription<Activity?>>(), DemoLoginLogic.UiProvider {
    
    /**
     * Null means no intent was supplied, which selects the download fragment and makes
     * onOpenMainApp fall back to the store URL.
     */
    private var hsbcMainAppIntent: Intent? = null

    override fun getThemeId(): Int =
        if (AllowedFeatures.isHsbcGlobalTraderOnly()) R.style.Theme_ImpactBase_Light_HSBC_Login else super.getThemeId()
    
    override fun onCreateDialog(id: Int, args: Bundle?): Dialog? {
        val activity = getActivity()
        // DemoLoginLogic gets the first chance to build the dialog for this id, and a null result
        // falls back to the base handling.
        return DemoLoginLogic.createDialog(activity, id, args) ?: super.onCreateDialog(id, args)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // A stable layout with a transparent status bar lets the help background draw behind the
        // status bar.
        with(window) {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            statusBarColor = Color.TRANSPARENT
        }
        setFeatureFullscreen()
        setWindowBackground(R.drawable.impact_login_help_bg)

        setContentView(R.layout.single_fragment)

        val fragmentManager = supportFragmentManager
        // On first creation the fragment type follows the extra and is added now; on recreation
        // the fragment already in the holder is reused.
        val fragment = if (savedInstanceState == null) {
            hsbcMainAppIntent = getIntent().getParcelableExtra(HSBC_MAIN_APP_INTENT)
            (if (hsbcMainAppIntent != null) HsbcOpenAppHelpFragment() else HsbcDownloadAppHelpFragment()).also { fragment ->
                fragmentManager.beginTransaction().add(R.id.fragment_holder, fragment).commit()
            }
        } else {
            // The main app intent is kept in a nested bundle; the fragment itself is restored by the fragment manager
            val intentBundle = savedInstanceState.getBundle(HSBC_MAIN_APP_INTENT)
            // API 33 and above use the typed getParcelable overload, and older versions use the
            // untyped one.
            hsbcMainAppIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intentBundle?.getParcelable(HSBC_MAIN_APP_INTENT, Intent::class.java)
            } else {
                intentBundle?.getParcelable(HSBC_MAIN_APP_INTENT)
            }
            fragmentManager.findFragmentById(R.id.fragment_holder)
        } as ImpactLoginHelpFragment

        // The listener is a plain field on the fragment and is not saved with it, so it is
        // assigned again on every creation, including after restore.
        fragment.listener = object : ImpactLoginHelpFragment.Listener {
            override fun onOpenDeeplink() {
                val controller = ClientController.getInstance()
                fun startDeeplink(deeplink: String?) {
                    CommonUtils2.logMessageWithFlag("ImpactLoginHelpActivity->Start deeplink:$deeplink", true)
                    controller.openUrl(deeplink, false)
                }
                // The callback receives a possibly null deeplink string, which is logged and then
                // opened through the same controller.
                controller.loginSubscription.startIbrokerDhLogin { startDeeplink(it) }
            }

            override fun onOpenMainApp() {
                // Starts the stored intent if one exists; otherwise opens the store page for
                // packageName().
                hsbcMainAppIntent?.let { startActivity(it) } ?: run {
                    val marketUrl = BaseUIUtil.buildMarketUrl(packageName())
                    AppPlatformHolder.getUrlOpener().openUrl(this@ImpactLoginHelpActivity, marketUrl)
                }
            }

            override fun onDemoLogin() {
                DemoLoginLogic.startDemoLogin(null, this@ImpactLoginHelpActivity)
            }
        }
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog, args: Bundle?) {
        super.onPrepareDialog(id, dialog, args)
        // DemoLoginLogic refreshes the dialog after the base preparation.
        DemoLoginLogic.updateDialog(id, dialog, args)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()

        // Continue with the login screen once authentication has already been started
        if(BaseStartupActivity.zenithAuthStarted()) {
            // Authentication started elsewhere takes precedence over this help screen each time it
            // resumes.
            BaseStartupActivity.startLoginActivity(this, true)
        }
    }

    override fun onSaveInstanceStateGuarded(outState: Bundle?) {
        super.onSaveInstanceStateGuarded(outState)
        
        // Nothing is written when the intent is null, and onCreateGuarded then restores null; the
        // nested bundle and key match the restore path.
        hsbcMainAppIntent?.let { intent ->
            val bundle = Bundle()
            bundle.putParcelable(HSBC_MAIN_APP_INTENT, intent)
            outState?.putBundle(HSBC_MAIN_APP_INTENT, bundle)
        }
    }

    /**
     * Uses the same isHsbcGlobalTraderOnly check as the theme, and only builds the store URL.
     */
    fun packageName(): String =
        if (AllowedFeatures.isHsbcGlobalTraderOnly()) "ae.hsbc.hsbcuae" else "com.ibkr.impact.app"

    /**
     * Implements DemoLoginLogic.UiProvider so demo login can show messages through this activity.
     */
    override fun showToast(textId: Int, duration: Int) {
        Toast.makeText(getActivity(), textId, duration).show()
    }

    override fun allowShowNavMenu(): Boolean = false
    override fun supportsTheming(): Boolean = true
    override fun supportsWideScreen(): Boolean = true
    
    companion object {
        private const val HSBC_MAIN_APP_INTENT = "HSBC_main_app_intent"

        /**
         * Puts the intent, possibly null, under the key that onCreateGuarded reads; a null extra
         * leads to the download fragment.
         */
        @JvmStatic
        fun startActivity(context: Context, hsbcMainAppIntent: Intent?) = Intent(context, ImpactLoginHelpActivity::class.java)
            .putExtra(HSBC_MAIN_APP_INTENT, hsbcMainAppIntent)
            .run(context::startActivity)
    }
}
