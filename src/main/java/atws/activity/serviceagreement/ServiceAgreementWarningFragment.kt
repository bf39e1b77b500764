/*
 * Shows a short agreement warning with two links and OK and Cancel buttons. The first link is not
 * a real URL but a placeholder token; tapping it opens ServiceAgreementActivity. The privacy link
 * opens through ClientController. OK stores the acceptance and restarts through the splash screen.
 * Cancel ends the app. The companion's currentPrivacyPolicyUrl() is public and is also used by
 * ServiceAgreementFragment.
 */
package atws.activity.serviceagreement

import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import atws.activity.base.BaseFragment
import atws.activity.launcher.LauncherActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.login.LoginState
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.ui.component.LinkTextView
import kotlin.system.exitProcess
import app.platform.ClientController
import app.resources.AndroidResources
import app.startup.StartupIntents

class ServiceAgreementWarningFragment : BaseFragment<BaseSubscription<*>>() {

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription<*> =
        BaseSubscription.NULL_SUBSCRIPTION

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.service_agreement_warning_fragment, container, false)
        root.findViewById<LinkTextView>(R.id.detailsText).run {
            // The warning resource gets the placeholder token as its first argument, so that
            // anchor's href is the bare token. Only the callback below gives it meaning.
            setText(
                Html.fromHtml(
                    AndroidResources.getFormattedString(
                        R.string.CN_SERVICE_AGREEMENT_WARNING,
                        SERVICE_AGREEMENT_URL_PLACEHOLDER,
                        currentPrivacyPolicyUrl()
                    ),
                    Html.FROM_HTML_MODE_COMPACT
                )
            )

            linkClickUrlCallback({
                when (it) {
                    currentPrivacyPolicyUrl() -> {
                        ClientController.getInstance().openUrl(
                            currentPrivacyPolicyUrl(),
                            false
                        )
                        true
                    }

                    // The placeholder link opens the full agreement screen
                    SERVICE_AGREEMENT_URL_PLACEHOLDER -> {
                        // Before launch, the intent is passed through
                        // StartupIntents.putDemoAutoLogin, so whatever that helper adds goes along
                        // to the agreement screen.
                        val intent = Intent(activity, ServiceAgreementActivity::class.java)
                        StartupIntents.putDemoAutoLogin(activity, intent)
                        // The safe call skips the launch when the fragment has no activity.
                        activity?.startActivity(intent)
                        true
                    }

                    else -> false
                }
            }, true)
        }

        // Acceptance is written before the splash activity starts, so it is already stored when
        // that screen runs. Finishing this activity takes the warning off the back stack.
        root.findViewById<Button>(R.id.btn_ok).setOnClickListener {
            TwsPersistentSettings.instance.setServiceAgreementAccepted(true)
            val splashIntent = LauncherActivity.getSplashActivityIntent(requireActivity())
            startActivity(splashIntent)
            requireActivity().finish()
        }

        // Declining the agreement shuts the application down
        root.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            // The activity finishes first, then the app kills its own process by pid. exitProcess
            // is a further call to end the JVM if execution gets that far.
            requireActivity().finish()
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * The callback matches this token by equality, so it must differ from both privacy URLs.
         */
        private const val SERVICE_AGREEMENT_URL_PLACEHOLDER = "SERVICE_AGREEMENT"

        /**
         * The language is checked on each call rather than once, so callers always get the URL for
         * the current login state.
         */
        fun currentPrivacyPolicyUrl(): String =
            if (LoginState.isEnglish()) PRIVACY_POLICY_URL_EN else PRIVACY_POLICY_URL_CN

        private const val PRIVACY_POLICY_URL_CN =
            "https://www.brokerage.example/cn/index.php?f=4085"

        private const val PRIVACY_POLICY_URL_EN =
            "https://www.brokerage.example/en/accounts/legalDocuments/privacy.php"
    }
}
