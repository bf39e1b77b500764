/*
 * Hosts a disclosure web app as a REST single-sign-on page that builds its own DisclosureWebApp
 * subscription, takes no special action on back press, closes on nav menu clicks and is not a
 * navigation root.
 */
package atws.impact.legal

import atws.activity.base.PageMode
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import disclosure.DisclosureWebApp
import melneno.WebAppType

class ImpactLegalFragment : RestWebAppFragment<DisclosureWebApp>() {

    override fun webappType(): WebAppType = WebAppType.RestApi_SSO

    /**
     * A null params value is replaced by a fresh WebRequestParams, so the subscription gets a
     * non-null object.
     */
    override fun newSubscriptionInstance(subsKey: BaseSubscription.SubscriptionKey, params: WebRequestParams?): DisclosureWebApp =
        DisclosureWebApp(subsKey, params ?: WebRequestParams())

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun backPressActionForLoadedWebApp(): PageMode = PageMode.NONE

    override fun closeOnNavMenuClick() = true

    override fun isNavigationRoot() = false

    override fun loggerName() = "ImpactLegalFragment"
}
