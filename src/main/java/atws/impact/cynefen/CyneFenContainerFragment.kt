package atws.impact.cynefen

import android.os.Bundle
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector
import atws.shared.util.WebHtmlUtil
import app.text.CommonUtils2

class CyneFenContainerFragment : ImpactContainerForWebAppWithAccountSelector<CyneFenWebAppFragment>() {

    override fun createChildWebAppFragment() = CyneFenWebAppFragment.getInstance(arguments)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Returns true when the web app URL data and its relative URL are present and not empty.
         */
        fun isCyneFenAvailable(bundle: Bundle?) = !CommonUtils2.isEmptyText(WebHtmlUtil.getWebAppUrlData(bundle)?.relUrl)
    }
}
