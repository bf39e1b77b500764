/*
 * Hosts a web view child fragment inside a retained fragment that owns an SSO subscription, and
 * resets SSO after a session drop has been flagged. updateDataHolder posts to the UI thread,
 * builds a Gen2WebViewFragment from the container's arguments plus the request params, and swaps
 * it into fragmentContainerId. markSessionDropped sets a flag shared by every container instance.
 * The next resume with an attached subscription resets SSO state and clears that flag. Destroying
 * the container marks a restart pending on its subscription.
 */
package atws.activity.melneno.restapiwebapp.am

import android.os.Bundle
import atws.activity.base.BaseFragment
import atws.shared.web.WebRequestParams
import java.util.concurrent.atomic.AtomicBoolean
import app.melneno.sso.SsoAuthSubscription

abstract class Gen2WebViewFragmentContainer<T : SsoAuthSubscription> : BaseFragment<T>() {

    private var fragment: Gen2WebViewFragment? = null

    abstract val fragmentTag: String
    abstract val fragmentContainerId: Int

    override fun onCreateGuarded(bundle: Bundle?) {
        // Retaining the instance keeps the fragment and its subscription across configuration
        // changes, and the subscription is requested as soon as the fragment is created.
        retainInstance = true
        getOrCreateSubscription()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroyGuarded() {
        super.onDestroyGuarded()
        subscription?.markRestartPending()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // If the subscription is null or not attached, the flag stays set, so a later resume
        // retries the reset.
        if (sessionDropped.get()) {
            subscription?.let {
                if (!it.isNotAttached) {
                    restartSso()
                    sessionDropped.set(false)
                }
            }
        }
    }

    fun restartSso() {
        subscription?.resetSsoState()
    }

    open fun onRwAccessRequired() {}

    fun updateDataHolder(dataHolder: WebRequestParams) {
        runOnUiThread {
            onWebAppLoaded()
            fragment = Gen2WebViewFragment().apply {
                // The container's own arguments are handed on to the web view fragment
                val args = this@Gen2WebViewFragmentContainer.arguments ?: Bundle()
                // This is the same key DiscoverActivity uses for its WebRequestParams intent
                // extra.
                args.putParcelable("atws.activity.webapp.url.data", dataHolder)
                arguments = args
            }
            val transaction = childFragmentManager.beginTransaction()
            // Replacing under the same container ID leaves only the newest web view fragment when
            // this method is called more than once.
            transaction.replace(fragmentContainerId, fragment!!, fragmentTag)
            transaction.commit()
        }
    }

    open fun onWebAppLoaded() {}

    companion object {
        /**
         * The flag lives in the companion object, so one drop affects all containers.
         * AtomicBoolean lets any thread set it while resume reads it on the UI thread.
         */
        private val sessionDropped = AtomicBoolean(false)

        fun markSessionDropped() {
            sessionDropped.set(true)
        }
    }
}
