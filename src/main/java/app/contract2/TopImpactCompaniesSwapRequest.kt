/*
 * Describes a search service request for companies similar to a given contract. The query is built
 * by similarKey as the prefix followed by a conId. The constructor strips that prefix again, so
 * the bare conId becomes the conid URL parameter. It shares its serviceId with
 * TopImpactCompaniesRequest but has its own request path.
 */
package app.contract2

import control.AllowedFeatures
import app.ssorequest.HttpRequestExecutorProvider
import app.sso.DelegatingCallback
import app.sso.ServiceRequest
import app.contract2.ImpactCompanySubscription.SearchRequestCallback

class TopImpactCompaniesSwapRequest(account: String?, baseUrl: String?, callback: SearchRequestCallback, startWith: Int) : ServiceRequest(
    serviceId = "TopImpactCompaniesRequest",
    serviceUrl = "${baseUrl ?: "https://dam.service.example/"}$swapPath?account=${account}&conid=${stripPrefix(callback.queryString)}&startWith=${startWith}",
    extraParams = null,
    path = null,
    proxy = DelegatingCallback(callback),
    type = HttpRequestExecutorProvider.RequestType.SEARCH
) {

    override val requestPath: String? = "TopImpactCompaniesSwapSSOCallback"

    companion object {
        /**
         * For example, similarKey(42) gives "SIMILAR_TO_42", and stripPrefix turns that back into
         * "42".
         */
        fun similarKey(conId: Int) = "$prefix$conId"

        /**
         * The marker a query carries when it asks for similar companies.
         */
        fun swapMarker(): String = prefix

        /**
         * A query without the prefix is returned unchanged.
         */
        fun stripPrefix(query: String?): String? = query?.removePrefix(prefix)

        /**
         * This path is fixed at companion initialization in the same way as the path in
         * TopImpactCompaniesRequest.
         */
        private val swapPath : String = if (AllowedFeatures.isGlobalTrader()) {
            "tws.proxy/impact/gt/top/swap"
        } else {
            "tws.proxy/impact/top/swap"
        }

        val prefix = "SIMILAR_TO_"
    }
}
