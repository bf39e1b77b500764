/*
 * Requests the impact global watchlist as a LOGIN-type service call. The path is appended directly
 * to baseUrl, so baseUrl must end with a slash; a default host is used when baseUrl is null.
 */
package atws.shared.fenlemex

import app.sso.DelegatingCallback
import app.sso.ServiceRequest
import app.ssorequest.HttpRequestExecutorProvider
import utils.Callback

class TopDefaultWatchlistRequest(
    baseUrl: String?,
    callback: Callback<String?>
) : ServiceRequest(
    "TopDefaultWatchlistRequest",
    "${baseUrl ?: "https://api.example/"}tws.proxy/impact/user/globalwatchlist",
    null,
    null,
    DelegatingCallback<String?>(callback),
    HttpRequestExecutorProvider.RequestType.LOGIN
) {
    override val requestPath: String? = "TopDefaultWatchlistRequest"
}
