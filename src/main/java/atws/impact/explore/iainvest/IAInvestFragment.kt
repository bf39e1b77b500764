/*
 * Configures a REST web app fragment for the invest web app. It picks the web app type, builds the
 * subscription, and sets the back and nav menu behaviour.
 */
package atws.impact.explore.iainvest

import app.invest.InvestRestWebAppSubscription
import atws.activity.base.PageMode
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import melneno.WebAppType

class IAInvestFragment : RestWebAppFragment<InvestRestWebAppSubscription>() {
    /**
     * A back press on a loaded web app maps to PageMode.NONE, unlike the portfolio page, which
     * uses ALTERNATE_FULL.
     */
    override fun backPressActionForLoadedWebApp(): PageMode = PageMode.NONE

    override fun webappType() = WebAppType.RestApi

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebRequestParams?) = InvestRestWebAppSubscription(key, params)

    override fun closeOnNavMenuClick() = true

    override fun loggerName() = "IAInvestFragment"
}
