/*
 * The Discover fragment creates a DiscoverWebAppSubscription bound to a container ID passed in its
 * arguments and reports the RestApi_SSO web-app type. createArguments and newSubscriptionInstance
 * share one private key, so the ID moves from the launching intent to the subscription.
 */
package atws.activity.melneno.restapiwebapp.discover

import android.os.Bundle
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import app.discover.DiscoverWebAppSubscription
import melneno.WebAppType

class DiscoverFragment : RestWebAppFragment<DiscoverWebAppSubscription>() {
    companion object {
        private const val ARGS_CONTAINER_ID = "DiscoverActivity.containerId"

        @JvmStatic
        fun createArguments(containerId: String?): Bundle =
            Bundle().apply { putString(ARGS_CONTAINER_ID, containerId) }
    }

    override fun onCreateGuarded(bundle: Bundle?) {
        super.onCreateGuarded(bundle)
        retainInstance = true
    }

    override fun loggerName() = "DiscoverFragment"

    override fun newSubscriptionInstance(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        webRequestParams: WebRequestParams?
    ): DiscoverWebAppSubscription {
        // If the key is absent or holds null, the subscription receives an empty string instead of
        // null.
        val containerId = requireArguments().getString(ARGS_CONTAINER_ID, "")
        return DiscoverWebAppSubscription(subscriptionKey, webRequestParams, containerId)
    }

    override fun webappType() = WebAppType.RestApi_SSO

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
