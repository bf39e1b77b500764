/*
 * Shows the hot news section of contract details as a web app. The subscription is built without a
 * record. When hot news results arrive as visible, it asks the fragment's container to show the
 * section registered under the fragment's tag. Its URL logic fixes the section code to "CD" and
 * always reports the section as supported.
 */
package atws.impact.contractdetails3.sections.web

import atws.activity.contractdetails.ContractDetailsUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import app.contractDetails.ContractDetailsWebappSubscription

class HotNewsWebAppFragment : ContractDetailsWebappFragment<HotNewsWebAppFragment.HotNewsWebappSubscription>() {

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebRequestParams?): HotNewsWebappSubscription {
        return HotNewsWebappSubscription(key, params)
    }

    override fun loggerName() = "HotNewsWebAppFragment"

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class HotNewsWebappSubscription(key: BaseSubscription.SubscriptionKey, params: WebRequestParams?) : ContractDetailsWebappSubscription(key, params) {

        override fun onHotNewsResultsAction(visible: Boolean) {
            // getFragment() may be null once the view is gone, so the cast is to a nullable type and
            // checked before use.
            val fragment: HotNewsWebAppFragment? = (getFragment() as HotNewsWebAppFragment?)

            // Only a visible result acts; a false flag leaves the section as it is, so nothing
            // here ever hides it.
            if (fragment != null && visible) {
                // The section is looked up by the fragment's tag, so the fragment must carry one
                // or the non-null assertion throws.
                fragment.container()?.showSection(fragment.tag!!)
            }
        }

        override fun createUrlLogic(): RestWebAppUrlLogic {
            // The subscription's urlBuilder is handed on as the request params of the URL logic.
            return HotNewsUrlLogic(urlBuilder)
        }

        /**
         * Declared inner so it can pass the enclosing subscription to ContractDetailsUrlLogic.
         */
        inner class HotNewsUrlLogic(params: WebRequestParams?) : ContractDetailsUrlLogic(params, this@HotNewsWebappSubscription) {
            override fun getSectionCode(): String = "CD"
            override fun isSectionSupported(): Boolean = true
        }
    }

}
