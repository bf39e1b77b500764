package app.contract2

import control.AllowedFeatures
import app.ssorequest.HttpRequestExecutorProvider
import app.sso.DelegatingCallback
import app.sso.ServiceRequest

class TopImpactCompaniesSwapRequest(account: String?, baseUrl: String?, callback: SearchRequestCallback, startWith: Int) : ServiceRequest(
    requestName = "TopImpactCompaniesRequest",
    url = "${baseUrl ?: "https://dam.service.example/"}$swapPath?account=${account}&conid=${stripPrefix(callback.query)}&startWith=${startWith}",
    headers = null,
    body = null,
    callback = DelegatingCallback(callback),
    type = HttpRequestExecutorProvider.RequestType.SEARCH
) {

    override fun getRequestPath(): String = "TopImpactCompaniesSwapSSOCallback"

    companion object {
        /**
         * Builds a query that marks a similar-company search, for example conId 123 gives
         * "SIMILAR_TO_123".
         */
        fun similarKey(conId: Int) = "$prefix$conId"

        /**
         * Turns "SIMILAR_TO_123" back into "123" for the conid parameter. A query without the
         * prefix passes through unchanged.
         */
        fun stripPrefix(query: String?): String? = query?.removePrefix(prefix)

        private val swapPath : String = if (AllowedFeatures.isGlobalTrader()) {
            "tws.proxy/impact/gt/top/swap"
        } else {
            "tws.proxy/impact/top/swap"
        }

        val prefix = "SIMILAR_TO_"
    }
}
