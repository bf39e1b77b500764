/*
 * Describes a search service request for the top impact companies of an industry. The callback's
 * query string becomes the industry parameter, sent along with the account and the startWith
 * paging offset. A null base URL falls back to a default host, and responses reach the callback
 * through DelegatingCallback.
 */
package app.contract2

import control.AllowedFeatures
import app.ssorequest.HttpRequestExecutorProvider
import app.sso.DelegatingCallback
import app.sso.ServiceRequest
import app.contract2.ImpactCompanySubscription.SearchRequestCallback

class TopImpactCompaniesRequest(account: String?, baseUrl: String?, callback: SearchRequestCallback, startWith: Int) : ServiceRequest(
    serviceId = "TopImpactCompaniesRequest",
    serviceUrl = "${baseUrl ?: "https://dam.service.example/"}$companiesPath?account=${account}&industry=${callback.queryString}&startWith=${startWith}",
    extraParams = null,
    path = null,
    proxy = DelegatingCallback(callback),
    type = HttpRequestExecutorProvider.RequestType.SEARCH
) {

    override val requestPath: String? = "TopImpactCompaniesSSOCallback"

    companion object {
        /**
         * The path is computed once, when the companion object is first loaded, so later changes
         * to the global-trader flag do not change it.
         */
        private val companiesPath : String = if (AllowedFeatures.isGlobalTrader()) {
            "tws.proxy/impact/gt/top/companies"
        } else {
            "tws.proxy/impact/top/companies"
        }
    }
}
