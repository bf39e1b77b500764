/*
 * REST web app fragment for the portfolio page. It uses the JSI variant of the web app type and
 * builds an AccountInvestFragment as its subscription.
 */
package atws.impact.explore.iaportfolio

import android.view.View
import app.invest2.AccountInvestFragment
import atws.activity.base.PageMode
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import melneno.WebAppType

class IAPortfolioFragment : RestWebAppFragment<AccountInvestFragment>() {
    override fun backPressActionForLoadedWebApp(): PageMode = PageMode.ALTERNATE_FULL

    /**
     * Nav menu taps go through onBackPressed: if that returns true the result is null, otherwise
     * true is returned.
     */
    override fun onNavMenuClick(titleButton: View?): Boolean? = if (onBackPressed()) null else true

    override fun webappType() = WebAppType.RestApi_JSI

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebRequestParams?) = AccountInvestFragment(key, params)

    override fun loggerName() = "IAPortfolioFragment"
}
