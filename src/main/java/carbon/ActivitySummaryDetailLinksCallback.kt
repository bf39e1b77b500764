/*
 * Starts the Activity Summary Detail fetch once links arrive, using the resolved url of the first
 * "rest_api" link. If no url is found, it sends an error to the callback instead. Errors reported
 * by the links source go straight to the same callback.
 */
package carbon

import android.content.Context
import app.links.Link
import app.links.LinksListener
import app.text.CommonUtils2
import carbon.CyneFenDataManager.ActivitySummaryDetail
import utils.Callback

internal class ActivitySummaryDetailLinksCallback(private val context: Context, private val accountId: String, private val callback: Callback<ActivitySummaryDetail?>) : LinksListener {

    override fun report(message: String?) {
        callback.onError(message)
    }

    override fun onLinks(links: MutableMap<String, MutableList<Link>>) {
        var restUrl: String? = null
        val restApiLinks: MutableList<Link>? = links["rest_api"]
        if (restApiLinks != null) {
            // Only the first link under "rest_api" is read; any later entries are ignored.
            restUrl = restApiLinks[0]?.resolvedUrl
        }
        // The !! below relies on this check, because only a url with text reaches the fetch.
        if (CommonUtils2.isNotEmpty(restUrl)) {
            CyneFenDataManager.fetchActivitySummaryDetail(restUrl!!, context, accountId, callback)
        } else {
            callback.onError("CyneFenDataManager: Could not get LinksRequestMessage.REST_API url for Carbon Activity Summary request.")
        }
    }

}
