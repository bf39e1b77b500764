/*
 * Runs SSO authorization for one action and hands the resulting web request params to the Gen2 web
 * view container. An inner SsoAuthStep, created by startSsoAuth, holds the auth state. It uses
 * background web SSO when loginRequired is set, and otherwise launches SSO web with the fragment's
 * activity. It stores the result and starts its action when a fragment is present. Binding reruns
 * auth while no data has arrived and replays a restart requested through markRestartPending.
 */
package app.melneno.sso

import android.app.Activity
import app.alerts.SsoAuthenticator
import atws.activity.base.BaseActivityDelegate
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragmentContainer
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateDialogSubscription
import atws.shared.web.WebRequestParams
import control.Control
import ssoserver.SsoAction
import java.util.concurrent.atomic.AtomicBoolean

open class SsoAuthSubscription(private val ssoAction: SsoAction, key: BaseSubscription.SubscriptionKey?) : StateDialogSubscription<Activity>(key) {
    /**
     * resetSsoState sets this from the logged-out state, and the next startAuth consumes it, so
     * the background path is chosen at most once per set.
     */
    private val loginRequired = AtomicBoolean(false)
    /**
     * Cleared atomically on the next bind, so each markRestartPending call replays startAction at
     * most once.
     */
    private val restartPending = AtomicBoolean(false)
    private var ssoAuthStep: SsoAuthStep? = null
    override fun onSubscribe() {
        requestSsoAuth()
    }

    override fun beforeSubscriptionBind(activityDelegate: BaseActivityDelegate<*>) {
        super.beforeSubscriptionBind(activityDelegate)
        // With no step, requestSsoAuth creates one; with a step that has no data yet, auth
        // restarts on that same step.
        if (ssoAuthStep == null || !ssoAuthStep!!.hasWebData()) {
            if (isNotAttached) requestSsoAuth() else ssoAuthStep!!.startAuth()
        }
        if (restartPending.getAndSet(false)) {
            ssoAuthStep?.startAction()
        }
    }

    open override fun getFragment(): Gen2WebViewFragmentContainer<*>? {
        return super.getFragment() as Gen2WebViewFragmentContainer<*>?
    }

    val isNotAttached: Boolean
        get() = ssoAuthStep == null

    fun markRestartPending() {
        restartPending.set(true)
    }

    fun updateWebData(webData: WebRequestParams?) {
        if (webData != null) {
            val fragment = getFragment()
            fragment?.updateDataHolder(webData)
        }
    }

    fun startSsoAuth() {
        ssoAuthStep = SsoAuthStep().also { it.startAuth() }
    }

    fun requestSsoAuth() {
        if (isNotAttached) {
            // For actions that are neither help nor web app, read-only feature access blocks auth.
            // The fragment is asked for read-write access and no step is created, so isNotAttached
            // stays true.
            if (!ssoAction.isHelpOrWebApp && Control.getInstance().allowedFeatures.isReadOnly()) {
                loginRequired.set(false)
                val fragment = getFragment()
                fragment?.onRwAccessRequired()
                return
            }
            startSsoAuth()
        }
    }

    /**
     * Dropping the step detaches the subscription. When logged out, loginRequired is set and a new
     * step starts at once on the background path, unless the read-only check stops it.
     */
    fun resetSsoState() {
        ssoAuthStep = null
        val notLoggedIn = !Control.getInstance().isLoggedIn()
        loginRequired.set(notLoggedIn)
        if (notLoggedIn) {
            requestSsoAuth()
        }
    }

    /**
     * Left empty, so unsubscribing keeps the step and its web data for the next bind.
     */
    override fun onUnsubscribe() {}

    private inner class SsoAuthStep : ActivityState() {
        private var webData: WebRequestParams? = null
        override fun runOnActivity(activity: Activity) {
            updateWebData(webData)
        }

        /**
         * Built fresh on each access from ssoAction with setShowUi(false).
         */
        private val ssoActionSafe: SsoAction
            private get() = ssoAction.copy().setShowUi(false)

        fun hasWebData(): Boolean {
            return webData != null
        }

        fun startAuth() {
            if (loginRequired.getAndSet(false)) {
                SsoAuthenticator.startWebSso(
                    ssoActionSafe
                ) { result: WebRequestParams? -> onAuthResultFirst(this, result) }
            } else {
                val fragment = getFragment()
                val activity = fragment?.activityIfSafe
                if (activity == null) {
                    logger.err(".performSsoAuth can't start auth. Context missed")
                } else {
                    SsoAuthenticator.launchSsoWeb(
                        activity, ssoActionSafe
                    ) { result: WebRequestParams? -> onAuthResultSecond(this, result) }
                }
            }
        }

        /**
         * The data is kept even without a fragment. runOnActivity also passes it to updateWebData,
         * which ignores null.
         */
        fun storeWebData(webData: WebRequestParams?) {
            this.webData = webData
            if (getFragment() != null) {
                startAction()
            }
        }

        /**
         * Both result callbacks store the data the same way. A null result leaves hasWebData
         * false, so the next bind retries auth.
         */
        private fun onAuthResultFirst(ssoAuthStep: SsoAuthStep, webData: WebRequestParams?) {
            ssoAuthStep.storeWebData(webData)
        }

        private fun onAuthResultSecond(ssoAuthStep: SsoAuthStep, webData: WebRequestParams?) {
            ssoAuthStep.storeWebData(webData)
        }
    }
}
