/*
 * Shows hot news for a contract as a compact web app section that does not take focus. It uses a
 * wrap-content web view and a web app type that hides its container. Its subscription shows or
 * hides the section's content view depending on whether the web app reports any news. It builds
 * the page URL with a from value of CD, a conid resolved from the contract record and the compact
 * flag set to true.
 */
package atws.activity.contractdetails4.section

import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails.ContractDetailsUrlLogic
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import atws.shared.web.WebRequestParams

import control.Record

import ssoserver.RestWebAppSsoParamsMgr

import utils.BaseUrlBuilder

import melneno.WebAppType

class ContractDetails4HotNewsFragment : ContractDetails4BaseWebappFragment<ContractDetails4HotNewsFragment.HotNewsSubscription>() {

    override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, isContractSwitch: Boolean) = HotNewsSubscription(key, sectionDescriptor, record, fragLogic, isContractSwitch)

    override fun loggerName() = "ContractDetails4HotNewsFragment"

    override fun focusable() = false

    /**
     * The wrap-content layout lets the web view size itself to the news it holds instead of
     * filling the section.
     */
    override fun getWebDrivenLayout() = R.layout.web_driven_layout_webview_wrap_content

    override fun webappType() = WebAppType.RestApi_HideContainer


    class HotNewsSubscription(key: BaseSubscription.SubscriptionKey, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, fragLogic: ContractDetails4SectionFragLogic, isContractSwitch: Boolean) :
            WebappSubscription(key, sectionDescriptor, record, fragLogic, isContractSwitch) {

        override fun onHotNewsResultsAction(hasNews: Boolean) {
            // With no news the content view is hidden, so the section takes no space; if there is
            // no current consumer, null is passed.
            BaseUIUtil.setVisible(currentConsumer()?.contentView(), hasNews)
        }

        override fun createUrlLogic(): RestWebAppUrlLogic = HotNewsUrlLogic(urlBuilder)

        override fun loggerName() = "HotNewsSubscription"

        inner class HotNewsUrlLogic(requestParams: WebRequestParams?) :
                ContractDetailsUrlLogic(requestParams, this@HotNewsSubscription) {

            /**
             * Sent only because injectsFrom returns true, so the page knows the request comes from
             * contract details.
             */
            override fun getFromValue(): String = "CD"

            override fun injectsFrom(): Boolean = true

            override fun getConid(): Int? {
                // Uses the same resolveConid path as the fundamentals section, with the record,
                // the base conid and the market data flag.
                return ContractDetailsActUtils.resolveConid(this@HotNewsSubscription.logger,
                        this@HotNewsSubscription.record,
                        super.getConid(), this@HotNewsSubscription.isMktDataEnabled)
            }

            override fun composeUrl(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
                val builder: StringBuilder = super.composeUrl(holder)
                // The compact flag is added after the base URL is complete, on the same builder
                // that is returned.
                BaseUrlBuilder.appendBooleanParam(builder, "compact", true)
                return builder
            }
        }
    }

}
