/*
 * Shows the calendar section as a REST web app in a wrap-content web view, using the
 * container-hiding web app type and no focus. Its subscription builds the page URL through
 * AppendUrlContractDetailsPage. The conid comes from ContractDetailsActUtils.resolveConid, which
 * receives the record, the default conid and the market-data switch. Once the web session starts,
 * the subscription makes the current consumer's content view visible.
 */
package atws.activity.contractdetails4.section

import atws.activity.contractdetails.AppendUrlContractDetailsPage
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import control.Record
import melneno.WebAppType

class ContractDetails4CalendarFragment : ContractDetails4BaseWebappFragment<ContractDetails4CalendarFragment.CalendarFragmentSubscription>() {
    override fun loggerName() = "ContractDetails4CalendarFragment"

    override fun focusable() = false

    override fun webappType(): WebAppType = WebAppType.RestApi_SSO_HideContainer

    /**
     * Uses a wrap-content web view layout in place of the base class's nested-scroll-view layout.
     */
    override fun getWebDrivenLayout() = R.layout.web_driven_layout_webview_wrap_content

    override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey,
                                            fragLogic: ContractDetails4SectionFragLogic, sectionDescriptor: ContractDetails4SectionDescriptor, rec: Record, isMktDataEnabled: Boolean): CalendarFragmentSubscription {
        return CalendarFragmentSubscription(key, sectionDescriptor, rec, fragLogic, isMktDataEnabled)
    }

    class CalendarFragmentSubscription(key: BaseSubscription.SubscriptionKey, sectionDescriptor: ContractDetails4SectionDescriptor, rec: Record, fragLogic: ContractDetails4SectionFragLogic, isMktDataEnabled: Boolean)
        : ContractDetails4BaseWebappFragment.WebappSubscription(key, sectionDescriptor, rec, fragLogic, isMktDataEnabled) {

        /**
         * The anonymous page logic keeps the base URL building but replaces the conid.
         * super.getConid() goes to resolveConid together with this subscription's logger, record
         * and market-data switch, and resolveConid picks the value used. The labelled this is
         * needed because a plain this here means the page logic.
         */
        override fun createUrlLogic(): RestWebAppUrlLogic = object : AppendUrlContractDetailsPage(urlBuilder, this) {
            override fun getConid(): Int? = ContractDetailsActUtils.resolveConid(this@CalendarFragmentSubscription.logger,
                    this@CalendarFragmentSubscription.record, super.getConid(), this@CalendarFragmentSubscription.isMktDataEnabled)
        }

        override fun startSession() {
            // The base session start runs first, so the content view is shown only after it
            // returns.
            super.startSession()
            // Show the calendar widget once the web session has started.
            BaseUIUtil.setVisible(currentConsumer()?.contentView(), true)
        }

        override fun loggerName() = "CalendarFragmentSubscription"
    }
}
