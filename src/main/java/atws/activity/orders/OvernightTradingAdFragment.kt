/*
 * Hosts an SSO REST web app for the overnight trading ad in a section layout. newInstance packs
 * the given URL into WebRequestParams inside the fragment arguments. newSubscriptionInstance wraps
 * whatever request data it receives in an OvernightAdWebAppActivity subscription. Once the view is
 * created, its web view has both scrollbars turned off.
 */
package atws.activity.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams

import app.lorrevik.OvernightAdWebAppActivity

import melneno.WebAppType

class OvernightTradingAdFragment : RestWebAppFragment<OvernightAdWebAppActivity>() {

    companion object {
        private val TAG = "OvernightTradingAdFragmentTag"

        /**
         * Exposed as a static method so that Java callers can reach the tag, which is otherwise
         * private.
         */
        @JvmStatic
        fun getTAG() = TAG

        @JvmStatic
        fun newInstance(url: String): OvernightTradingAdFragment {
            val fragment = OvernightTradingAdFragment()
            val args = Bundle()
            val data = WebRequestParams()
            data.setBaseUrl(url)
            // The URL travels as a Parcelable WebRequestParams under this fixed key, not as a
            // plain string.
            args.putParcelable("atws.activity.webapp.url.data", data)
            fragment.arguments = args
            return fragment
        }
    }

    override fun loggerName() = "OvernightTradingAdFragment"

    override fun getWebDrivenLayout(): Int {
        return R.layout.web_driven_layout_section
    }

    override fun webappType() = WebAppType.RestApi_SSO

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, requestData: WebRequestParams?) =
        OvernightAdWebAppActivity(key, requestData)

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = super.onCreateViewGuarded(inflater, container, savedInstanceState).apply {
        // Hide the scrollbars
        webView()?.run {
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
        }
    }
}
