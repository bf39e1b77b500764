/*
 * Hosts the transactions web app inside a container fragment and shows a login panel over it while
 * the session is read-only. The inflated view fills the panel's header and text through
 * configureLoginView, and its login button starts SSO authentication on the subscription that
 * createSubscription builds. The panel's visibility is then driven by callbacks: resume shows it
 * only in read-only mode, onRwAccessRequired forces it visible with refreshed text, and
 * onWebAppLoaded hides it.
 */
package atws.activity.jaltavio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.jaltavio.columns.TransactionsSsoSubscription
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragmentContainer
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.ConfigMenuHost
import control.AllowedFeatures
import control.Control

class TransactionsContainerFragment : Gen2WebViewFragmentContainer<TransactionsSsoSubscription>(), ConfigMenuHost {

    /**
     * These overrides supply the view id that holds the web app and the tag naming its fragment.
     */
    override val fragmentContainerId: Int get() = R.id.transactions_webapp_container
    override val fragmentTag: String get() = WEB_APP_FRAGMENT_TAG

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.transactions_container_fragment, container, false).also {
            val readOnlyHeader = it.findViewById<TextView>(R.id.read_only_header)
            val readOnlyText = it.findViewById<TextView>(R.id.read_only_text)
            configureLoginView(readOnlyHeader, readOnlyText)

            val loginBtn = it.findViewById<Button>(R.id.log_in)
            loginBtn.setOnClickListener {
                // The safe call makes the click do nothing while no subscription exists yet.
                subscription?.startSsoAuth()
            }
        }
    }

    /**
     * The non-null cast means the read-only text view must be present in the current view when
     * this runs.
     */
    fun onLoginCanceled() {
        (findViewById(R.id.read_only_text) as TextView).setText(R.string.PLEASE_AUTHENTICATE_TO_SEE_TRANSFERS)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Visibility is recomputed on every resume so the panel follows changes in the read-only
        // flag.
        findViewById(R.id.login_container)?.setVisibility(
            if (Control.getInstance().allowedFeatures.isReadOnly) View.VISIBLE else View.GONE
        )
    }

    override fun onRwAccessRequired() {
        // Shows the panel whatever the read-only flag says, then resets its texts.
        findViewById(R.id.login_container)?.setVisibility(View.VISIBLE)
        configureLoginView(
            findViewById(R.id.read_only_header) as TextView?,
            findViewById(R.id.read_only_text) as TextView?
        )
    }

    override fun onWebAppLoaded() {
        findViewById(R.id.login_container)?.setVisibility(View.GONE)
    }

    /**
     * Both views are nullable, so missing views are skipped; impact mode sets both texts,
     * otherwise the header gets the generic prompt and the body text is blanked.
     */
    private fun configureLoginView(readOnlyHeader: TextView?, readOnlyText: TextView?) {
        when {
            AllowedFeatures.isImpact() -> {
                readOnlyHeader?.setText(R.string.IMPACT_READ_ONLY_MODE)
                readOnlyText?.setText(R.string.IMPACT_LOG_IN_TO_VIEW_TRANSFERS)
            }
            else -> {
                readOnlyHeader?.setText(R.string.LOG_IN_TO_VIEW_TRANSFERS)
                readOnlyText?.setText("")
            }
        }
    }

    companion object {
        /**
         * JvmField exposes the tag as a plain static field to Java callers.
         */
        @JvmField
        val WEB_APP_FRAGMENT_TAG = "TransactionsWebAppFragment"
    }

    override fun createSubscription(subscriptionKey: BaseSubscription.SubscriptionKey, vararg extraConstructorArgs: Any?): TransactionsSsoSubscription {
        // Only the key is used; any extra constructor arguments are ignored.
        return TransactionsSsoSubscription(subscriptionKey)
    }
}
