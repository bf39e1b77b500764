package carbon

import android.content.Context
import app.links.Link
import app.links.LinksListener
import app.text.CommonUtils2
import carbon.CarbonOffsetModels.CarbonLibrary
import utils.Callback

/**
 * Links listener that requests the Carbon Offsets library once the REST API url is known.
 */
internal class CarbonLibraryLinksCallback(private val context: Context, private val accountId: String, private val callback: Callback<CarbonLibrary?>) : LinksListener {
    override fun report(message: String?) {
        callback.onError(message)
    }

    override fun onLinks(links: MutableMap<String, MutableList<Link>>) {
        val restUrl: String? = links["rest_api"]?.firstOrNull()?.resolvedUrl
        if (CommonUtils2.isNotEmpty(restUrl)) {
            CyneFenDataManager.fetchCarbonLibrary(restUrl!!, context, accountId, callback)
        } else {
            callback.onError("CyneFenDataManager: Could not get LinksRequestMessage.REST_API url for Carbon Offsets library request.")
        }
    }
}
