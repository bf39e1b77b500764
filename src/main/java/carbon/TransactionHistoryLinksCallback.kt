package carbon

import android.content.Context
import app.links.Link
import app.links.LinksListener
import app.text.CommonUtils2
import carbon.CarbonOffsetModels.CarbonTransactionList
import utils.Callback

/**
 * Links listener that requests Carbon Offsets Transaction History data once the REST API url is known.
 */
internal class TransactionHistoryLinksCallback(private val context: Context, private val accountId: String, private val callback: Callback<CarbonTransactionList?>) : LinksListener {


    override fun report(message: String?) {
        callback.onError(message)
    }

    override fun onLinks(links: MutableMap<String, MutableList<Link>>) {
        var restUrl: String? = null
        val restApiLinks: MutableList<Link>? = links["rest_api"]
        if (restApiLinks != null) {
            // Takes the first rest_api link only; an empty list throws rather than calling
            // onError.
            restUrl = restApiLinks[0]?.resolvedUrl
        }
        // The fetch path uses restUrl!!, so it runs only for a url that is not empty.
        if (CommonUtils2.isNotEmpty(restUrl)) {
            CyneFenDataManager.fetchTransactionHistory(restUrl!!, context, accountId, callback)
        } else {
            callback.onError("CyneFenDataManager: Could not get LinksRequestMessage.REST_API url for Carbon Offsets Transaction History request.")
        }
    }


}
