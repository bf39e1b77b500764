/*
 * Shows the full service agreement text, with two embedded links: the privacy policy and a help
 * page. Both URLs follow the current login language, and the privacy URL is taken from
 * ServiceAgreementWarningFragment, so both screens point at the same policy. The text is built
 * from a string resource and parsed as HTML. A click callback catches taps on the two known URLs
 * and opens them through ClientController. The screen needs no server data, so no real
 * subscription is created.
 */
package atws.activity.serviceagreement

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.login.LoginState
import atws.shared.ui.component.LinkTextView
import app.platform.ClientController
import app.resources.AndroidResources

class ServiceAgreementFragment : BaseFragment<BaseSubscription<*>>() {

    /**
     * No data is needed here, so the shared null subscription is returned whatever the key or
     * extra data.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription<*> =
        BaseSubscription.NULL_SUBSCRIPTION

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.service_agreement_fragment, container, false)
        // The body resource is formatted with the privacy URL as its first argument and the help
        // URL as its second. That order must match the placeholders in CN_SERVICE_AGREEMENT_BODY.
        // Compact HTML parsing then turns the anchors into tappable links.
        root.findViewById<LinkTextView>(R.id.detailsText).run {
            setText(
                Html.fromHtml(
                    AndroidResources.getFormattedString(
                        R.string.CN_SERVICE_AGREEMENT_BODY,
                        ServiceAgreementWarningFragment.currentPrivacyPolicyUrl(),
                        currentHelpUrl()
                    ),
                    Html.FROM_HTML_MODE_COMPACT
                )
            )
            // Known links are opened by the client; any other link is left to the view
            linkClickUrlCallback({
                // Both URLs are computed again at click time. If LoginState changes language after
                // the text was set, the old link no longer matches and falls through to false.
                when (it) {
                    ServiceAgreementWarningFragment.currentPrivacyPolicyUrl() -> {
                        ClientController.getInstance().openUrl(
                            ServiceAgreementWarningFragment.currentPrivacyPolicyUrl(),
                            false
                        )
                        // Returning true tells the view that this tap was handled here.
                        true
                    }
                    currentHelpUrl() -> {
                        ClientController.getInstance().openUrl(
                            currentHelpUrl(),
                            false
                        )
                        true
                    }

                    else -> false
                }
            }, true)
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Any state where isEnglish() is false gets the CN help URL.
         */
        fun currentHelpUrl(): String =
            if (LoginState.isEnglish()) HELP_URL_EN else HELP_URL_CN

        private const val HELP_URL_EN = "https://www.brokerage.example/en/index.php?f=47047"
        private const val HELP_URL_CN = "https://www.brokerage.example/cn/index.php?f=47067"
    }
}
