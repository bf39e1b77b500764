/*
 * Shows a contract-details web app section only when the current record carries monolith webapp
 * widgets, and passes those widgets into the web app URL. The fragment builds its subscription
 * around the record. The subscription repeats the widgets check in isVisibleToUser. Its URL logic
 * appends a "widgets" parameter to the URL that ContractDetailsUrlLogic composes.
 */
package atws.impact.contractdetails3.sections.web

import atws.activity.contractdetails.ContractDetailsUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import app.contractDetails.ContractDetailsWebappSubscription
import control.Record
import ssoserver.RestWebAppSsoParamsMgr
import utils.BaseUrlBuilder

class ContractDetails3MonoWebappFragment : ContractDetailsWebappFragment<ContractDetails3MonoWebappFragment.ContractDetails3MonoWebappSubscription>() {

    /**
     * The safe call chain hides the section both when there is no record and when the record has
     * no widgets.
     */
    override fun canBeVisible(): Boolean {
        return record()?.monolithWebappWidgets() != null
    }

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebRequestParams?): ContractDetails3MonoWebappSubscription {
        // Subscription creation needs a record: if record() is null at that moment it throws
        // IllegalStateException instead of building a subscription that could never compose its
        // URL.
        return ContractDetails3MonoWebappSubscription(key, params, record() ?: throw IllegalStateException("Record object is missed"))
    }

    override fun loggerName() = "ContractDetails3MonoWebappFragment"

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The record is kept so that visibility and URL composition read the same widgets.
     */
    class ContractDetails3MonoWebappSubscription(key: BaseSubscription.SubscriptionKey, params: WebRequestParams?, val record: Record) : ContractDetailsWebappSubscription(key, params) {
        override fun isVisibleToUser(): Boolean {
            // Both the base visibility and the presence of widgets must hold.
            return super.isVisibleToUser() && record.monolithWebappWidgets() != null
        }

        override fun createUrlLogic(): RestWebAppUrlLogic {
            // The qualified this is needed because inside the anonymous object the record belongs
            // to the enclosing subscription, not the URL logic.
            return object : ContractDetailsUrlLogic(urlBuilder, this@ContractDetails3MonoWebappSubscription) {
                // Adds the record's widgets to the web app URL
                override fun composeUrl(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
                    return BaseUrlBuilder.appendParam(super.composeUrl(holder), "widgets", this@ContractDetails3MonoWebappSubscription.record.monolithWebappWidgets())
                }
            }
        }

        override fun loggerName() = "ContractDetails3MonoWebappSubscription"
    }
}
