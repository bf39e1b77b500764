/*
 * Drives a login web app on top of the REST web app subscription, turning custom messages from the
 * page into native actions: paper trading, logging out to the login screen, leaving email
 * verification, sign-up, or going home. A redirectPending flag is set when the subscription
 * unsubscribes while an SSO action is configured. While it is set, startSession and
 * sendInitialData restart SSO through the host container or the activity instead of doing their
 * normal work. showMessage hides message types 100 and 200, and isLoggedIn is fixed at true.
 */
package app.melneno.sso

import android.app.Activity
import android.content.Intent
import app.alerts.SsoAuthenticator
import app.navigation.AppPlatformHolder
import app.platform.ClientController
import atws.activity.base.BaseActivity
import atws.activity.base.CollapseManager
import atws.activity.main.RootContainerActivity
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.WebDrivenFragmentActivity
import atws.activity.melneno.WebDrivenHost
import atws.activity.melneno.restapiwebapp.RestWebAppSsoUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragmentContainer
import atws.impact.welcome.RenriRioActivity
import atws.shared.activity.base.ActivityVisibilityListener
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.AppStartupParamsMgr
import atws.shared.app.BaseClient
import atws.shared.app.BaseTwsPlatform
import atws.shared.app.LogoutHelper
import atws.shared.web.WebRequestParams
import control.ErrorReason
import control.Control
import control.DisconnectReason
import org.json.JSONObject
import ssoserver.SsoActionBrowserType

/**
 * Web app subscription that can open account creation and login screens.
 */
open class LoginWebAppFragment(key: BaseSubscription.SubscriptionKey, urlBuilder: WebRequestParams?) : RestWebAppSubscription(key, urlBuilder) {
    // Handle redirections to deeper SSO
    private var redirectPending = false
    /**
     * Only openEmailVerificationLogin clears this; callers read it through getShowSignupButton.
     */
    private var showSignupButton = true
    override fun showMessage(messageType: Int, reason: String?): Boolean {
        return when (messageType) {
            100, 200 -> {
                logger.warning(".errorHandle. Message is ignored: $reason")
                false
            }
            else -> super.showMessage(messageType, reason)
        }
    }

    /**
     * Turns the paper trading preference on first, then takes one of three paths. In email
     * verification mode it backs out of the web activity; outside paper trading it switches on the
     * UI thread; if already in paper trading it only logs a warning.
     */
    fun openPaperTradingLogin(): String? {
        BaseClient.getInstance().loginState().paperTradingPreference().setEnabled(true)
        if (AppStartupParamsMgr.isModeActive(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION)) {
            val activity = if (fragment != null) fragment!!.activityIfSafe else null
            if (activity is WebDrivenFragmentActivity<*>) {
                activity.onBackPressed()
            }
        } else if (!Control.isPaperTrading()) {
            val fragment2 = fragment
            fragment2?.activityIfSafe?.runOnUiThread { openPaperTrading() }
        } else {
            logger.warning("openPaperTradingLoginScreen client is already in paper trading mode")
        }
        return null
    }

    fun openSignUp() {
        logger.log("openSignUp", true)
        // Logs out with SIGN_UP first; the posted sign-up flow then collapses the stack to the
        // start activity.
        LogoutHelper.logout(DisconnectReason.SIGN_UP, false, ErrorReason.LOGGED_OUT)
        BaseTwsPlatform.post { openSignUpFlow(this) }
    }

    fun getShowSignupButton(): Boolean {
        return showSignupButton
    }

    /**
     * Returns true only when a redirect is pending, an SSO action exists, and either a Gen2
     * container host or a web-driven activity is present. The flag is cleared only on those two
     * paths, so a failed attempt is retried on the next startSession or sendInitialData.
     */
    fun redirectSsoIfPending(): Boolean {
        if (redirectPending) {
            val activity = activity() as BaseActivity?
            val child = fragment as Gen2WebViewFragment?
            val host = child?.parentFragment
            val ssoAction = urlBuilder?.getSsoAction()
            if (ssoAction != null) {
                // The container host is tried first and restarts SSO in place. The activity path
                // instead starts a new SSO flow in the internal browser and closes the web app
                // activity.
                if (host != null && host is Gen2WebViewFragmentContainer<*>) {
                    host.restartSso()
                    redirectPending = false
                    return true
                } else if (activity != null && activity is WebDrivenFragmentActivity<*>) {
                    SsoAuthenticator.startSsoFlow(ssoAction, SsoActionBrowserType.INTERNAL)
                    activity.finishWebAppActivity()
                    redirectPending = false
                    return true
                }
            }
        }
        return false
    }

    override fun startSession() {
        if (!redirectSsoIfPending()) {
            super.startSession()
        }
    }

    override fun shouldSendInitialMessage(webDrivenHost: WebDrivenHost?, url: String?): Boolean {
        // Returns true while a redirect is pending, but only if the host can receive messages;
        // otherwise the superclass decides.
        return if (canSendToWebApp(webDrivenHost) && redirectPending) {
            true
        } else {
            super.shouldSendInitialMessage(webDrivenHost, url)
        }
    }

    override fun handleCustomMessage(message: JSONObject, messageId: String?): String? {
        // Ids claimed by the URL logic stop here. Ids not listed below fall through to the
        // superclass.
        if (isHandledByUrlLogic(messageId)) {
            return null
        }
        when (messageId) {
            "open_login" -> return openLoginScreen()
            "open_home" -> return navigateHome()
            "open_login_email_verify" -> return openEmailVerificationLogin(message)
            "open_paper" -> return openPaperTradingLogin()
            "open_signup" -> {
                openSignUp()
                return null
            }
        }
        return super.handleCustomMessage(message, messageId)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        // Arms the redirect only when an SSO action is configured; the next startSession or
        // sendInitialData uses it up.
        if (urlBuilder?.getSsoAction() != null) {
            redirectPending = true
        }
    }

    override fun sendInitialData(websocket: WebDrivenHost, sessionId: String?) {
        if (!redirectSsoIfPending()) {
            super.sendInitialData(websocket, sessionId)
        }
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        // The URL logic gets the same urlBuilder and a reference back to this subscription.
        return RestWebAppSsoUrlLogic(urlBuilder, this)
    }

    // Always reported as logged in.
    override fun isLoggedIn(): Boolean {
        return true
    }

    fun openLoginScreen(): String? {
        // Paper trading is turned off before the logout with LOGIN.
        BaseClient.getInstance().loginState().paperTradingPreference().setEnabled(false)
        LogoutHelper.logout(DisconnectReason.LOGIN, true, ErrorReason.LOGGED_OUT)
        return null
    }

    fun openEmailVerificationLogin(message: JSONObject): String? {
        // Hiding the sign-up button and turning off paper trading happen before the mode check, so
        // both changes stay even outside email verification mode, where the call only logs an
        // error.
        showSignupButton = false
        BaseClient.getInstance().loginState().paperTradingPreference().setEnabled(false)
        val startUpMode = AppStartupParamsMgr.getStartupMode()
        if (startUpMode === AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION) {
            val activity = if (fragment != null) fragment!!.activityIfSafe else null
            if (activity is WebDrivenFragmentActivity<*>) {
                activity.finishWebAppActivity()
                // Logs out with the startup mode's own logout state, and only after closing a
                // WebDrivenFragmentActivity.
                LogoutHelper.logout(startUpMode.logoutState(), true, ErrorReason.LOGGED_OUT)
            }
        } else {
            logger.err(".openLiveTradingLoginScreen failed. Client is not Email verification mode")
        }
        return null
    }

    fun navigateHome(): String? {
        // The inner fragment is cast to WebDrivenFragment. If its onBackPressed consumes the
        // press, nothing else happens; otherwise the root activity is opened on the UI thread.
        val webDrivenFragment: WebDrivenFragment<*> = fragment?.fragment as WebDrivenFragment<*>
        if (!webDrivenFragment.onBackPressed()) {
            fragment?.activityIfSafe?.apply { runOnUiThread { openRootActivity(this) } }
        }
        return null
    }

    companion object {
        /**
         * Closes the current activity, using finishWebAppActivity for web-driven ones. It then
         * starts RootContainerActivity with the router's root fragment and open_in_root set to
         * true.
         */
        private fun openRootActivity(activity: Activity) {
            if (activity is WebDrivenFragmentActivity<*>) {
                activity.finishWebAppActivity()
            } else {
                activity.finish()
            }
            val intent = Intent(activity, RootContainerActivity::class.java)
            intent.putExtra("atws.root.fragment", AppPlatformHolder.getActivityRouter().getRootFragment())
            intent.putExtra("open_in_root", true)
            activity.startActivity(intent)
        }

        private fun openPaperTrading() {
            ClientController.getInstance().switchToPaperTrading(true, true, null)
        }

        /**
         * Does nothing when the subscription has no activity. Otherwise it collapses to the
         * router's start activity and starts RenriRioActivity once the listener reports the
         * operation completed.
         */
        private fun openSignUpFlow(subscription: LoginWebAppFragment) {
            val activity = subscription.activity() as BaseActivity?
            activity?.apply {
                CollapseManager.getInstance().collapseToActivityWithCallback(this, AppPlatformHolder.getActivityRouter().getStartActivityClass(), object : ActivityVisibilityListener {
                    override fun isActivityVisible(activity: Activity): Boolean {
                        // An activity counts as visible only on an exact class match with the
                        // start activity class.
                        return activity.javaClass == AppPlatformHolder.getActivityRouter().getStartActivityClass()
                    }

                    override fun setActivityVisible(activity: Activity, operationCompleted: Boolean) {
                        if (operationCompleted) {
                            RenriRioActivity.startActivity(activity, true)
                        }
                    }
                })
            }
        }
    }
}
