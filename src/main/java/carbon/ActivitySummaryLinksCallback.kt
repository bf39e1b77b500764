package carbon

import android.content.Context
import app.links.Link
import app.links.LinksListener
import app.text.CommonUtils2
import carbon.CyneFenDataManager.ActivitySummary
import utils.Callback

/**
 * Links listener that requests Carbon Offsets Activity Summary data once the REST API url is known.
 */
internal class ActivitySummaryLinksCallback(private val context: Context, private val accountId: String, private val pageSize: Int, private val callback: Callback<ActivitySummary?>) : LinksListener {


    override fun report(message: String?) {
        callback.onError(message)
    }

    override fun onLinks(links: MutableMap<String, MutableList<Link>>) {
        var restUrl: String? = null
        val restApiLinks: MutableList<Link>? = links["rest_api"]
        if (restApiLinks != null) {
            // Only the first rest_api link is used; an empty list throws here rather than
            // reporting an error.
            restUrl = restApiLinks[0]?.resolvedUrl
        }
        // Branches on CommonUtils2.isNotEmpty; the fetch path dereferences restUrl with !!, so this
        // branch needs a non-null url.
        if (CommonUtils2.isNotEmpty(restUrl)) {
            CyneFenDataManager.fetchActivitySummary(restUrl!!, context, accountId, pageSize, callback)
        } else {
            callback.onError("CyneFenDataManager: Could not get LinksRequestMessage.REST_API url for Carbon Activity Summary request.")
        }
    }


}
