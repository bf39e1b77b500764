/*
 * Web app fragment for an IServer performance-details page in a bottom-sheet container, keyed by a
 * contract id string from its arguments. create() writes the id and an optional height ratio, and
 * onCreateGuarded reads the ratio back. A ratio above zero switches to a scrolling layout, sizes
 * the web view to that share of the screen, and is passed as a flag to the
 * PerformanceDetailsSubscription. The instance is retained, and its fragment logic opts out of
 * saving state.
 */
package atws.activity.performancedetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import atws.activity.base.FragmentLogic
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import atws.shared.web.WebRequestParams

import performance.PerformanceDetailsSubscription

import melneno.WebAppType

import kotlin.math.roundToInt

class PerformanceDetailsWebAppFragment : RestWebAppFragment<PerformanceDetailsSubscription>() {

    companion object {
        const val CONID = "CONIDEX"
        const val HEIGHT_RATIO = "HEIGHT_RATIO"

        @JvmStatic
        fun create(conidEx: String, heightRatioValue: Float?) = PerformanceDetailsWebAppFragment().also {
            val bundle = Bundle()
            bundle.putString(CONID, conidEx)
            // The ratio is stored only when given; a null ratio is later read as 0, which keeps
            // the plain section layout and leaves the web view height unchanged.
            heightRatioValue?.let {
                bundle.putFloat(HEIGHT_RATIO, heightRatioValue)
            }
            it.arguments = bundle
        }
    }

    var heightRatio = 0f

    override fun loggerName() = "PerformanceDetailsWebAppFragment"

    override fun getWebDrivenLayout(): Int {
        return if (heightRatio > 0f) {
            R.layout.scrolling_web_driven_layout
        } else {
            R.layout.web_driven_layout_section
        }
    }

    override fun onCreateGuarded(bundle: Bundle?) {
        super.onCreateGuarded(bundle)
        // Read in onCreate, which the fragment lifecycle runs before onCreateView, so the view
        // sizing below sees the value.
        heightRatio = requireArguments().getFloat(HEIGHT_RATIO, 0f)
        retainInstance = true
    }

    override fun webappType() = WebAppType.IServer
    override fun webAppContainerType() = WebDrivenFragment.WebAppContainerType.BOTTOM_SHEET
    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, requestData: WebRequestParams?) =
        PerformanceDetailsSubscription(key, requestData, requireArguments().getString(CONID)!!, heightRatio > 0f)

    override fun createFragmentLogic(): FragmentLogic {
        return object : FragmentLogic(this) {
            override fun shouldSaveState(): Boolean {
                return false
            }
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        if (heightRatio > 0f) {
            root.findViewById<View?>(R.id.tws_web_view)?.let { webView ->
                webView.layoutParams.apply {
                    // Example: a 1920 px screen height with ratio 0.8 gives 1536 px. The params
                    // are assigned back so the view lays itself out again with the new height.
                    height = (BaseUIUtil.getScreenHeightOrDefault(activity) * heightRatio).roundToInt()
                    webView.layoutParams = this
                }
            }
        }
        return root
    }
}
