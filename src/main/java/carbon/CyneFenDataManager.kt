package carbon

import android.content.Context
import app.remote.ResponseListener
import app.sso.DelegatingCallback
import app.sso.SsoRequest
import app.ssorequest.HttpRequestExecutorProvider
import carbon.CarbonOffsetModels.CarbonLibrary
import carbon.CarbonOffsetModels.CarbonTransactionList
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.Callback

/**
 * Carbon Offsets data requests: each request first obtains the SSO parameters, then its SSO
 * callback parses the response into the data object and hands it to the caller's callback.
 */
object CyneFenDataManager {

    private const val ACTIVITY_SUMMARY_PATH = "carbon/activity/summary"
    private const val ACTIVITY_SUMMARY_DETAIL_PATH = "carbon/activity/detail"
    private const val TRANSACTION_HISTORY_PATH = "carbon/transactions"
    private const val LIBRARY_PATH = "carbon/library"

    fun fetchActivitySummary(restUrl: String, context: Context, accountId: String, pageSize: Int, callback: Callback<ActivitySummary?>) {
        val params = hashMapOf("accountId" to accountId, "pageSize" to pageSize.toString())
        RestWebAppSsoParamsMgr.requestSsoParams(context, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
            ActivitySummaryOwner(restUrl + ACTIVITY_SUMMARY_PATH, params, callback))
    }

    fun fetchActivitySummaryDetail(restUrl: String, context: Context, accountId: String, callback: Callback<ActivitySummaryDetail?>) {
        RestWebAppSsoParamsMgr.requestSsoParams(context, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
            ActivitySummaryDetailOwner(restUrl + ACTIVITY_SUMMARY_DETAIL_PATH, hashMapOf("accountId" to accountId), callback))
    }

    fun fetchTransactionHistory(restUrl: String, context: Context, accountId: String, callback: Callback<CarbonTransactionList?>) {
        RestWebAppSsoParamsMgr.requestSsoParams(context, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
            TransactionHistoryOwner(restUrl + TRANSACTION_HISTORY_PATH, hashMapOf("accountId" to accountId), callback))
    }

    fun fetchCarbonLibrary(restUrl: String, context: Context, accountId: String, callback: Callback<CarbonLibrary?>) {
        RestWebAppSsoParamsMgr.requestSsoParams(context, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
            CarbonLibraryOwner(restUrl + LIBRARY_PATH, hashMapOf("accountId" to accountId), callback))
    }

    class ActivitySummaryOwner(url: String, params: Map<String, String>, callback: Callback<ActivitySummary?>) :
        SsoRequest<ActivitySummary?>("CarbonActivitySummaryRequest", url, params, null, DelegatingCallback(callback), HttpRequestExecutorProvider.RequestType.CARBON) {

        override fun createRequest(callback: Callback<ActivitySummary?>?): ResponseListener = ActivitySummarySsoCallback(callback, this)
    }

    class ActivitySummaryDetailOwner(url: String, params: Map<String, String>, callback: Callback<ActivitySummaryDetail?>) :
        SsoRequest<ActivitySummaryDetail?>("CarbonActivitySummaryDetailRequest", url, params, null, DelegatingCallback(callback), HttpRequestExecutorProvider.RequestType.CARBON) {

        override fun createRequest(callback: Callback<ActivitySummaryDetail?>?): ResponseListener = ActivitySummaryDetailSsoCallback(callback, this)
    }

    class TransactionHistoryOwner(url: String, params: Map<String, String>, callback: Callback<CarbonTransactionList?>) :
        SsoRequest<CarbonTransactionList?>("CarbonTransactionHistoryRequest", url, params, null, DelegatingCallback(callback), HttpRequestExecutorProvider.RequestType.CARBON) {

        override fun createRequest(callback: Callback<CarbonTransactionList?>?): ResponseListener = TransactionHistorySsoCallback(callback, this)
    }

    class CarbonLibraryOwner(url: String, params: Map<String, String>, callback: Callback<CarbonLibrary?>) :
        SsoRequest<CarbonLibrary?>("CarbonLibraryRequest", url, params, null, DelegatingCallback(callback), HttpRequestExecutorProvider.RequestType.CARBON) {

        override fun createRequest(callback: Callback<CarbonLibrary?>?): ResponseListener = CarbonLibrarySsoCallback(callback, this)
    }

    /**
     * The Activity Summary response; the constructor throws JSONException on a malformed body.
     */
    class ActivitySummary(json: String) {
        val data = JSONObject(json)
    }

    /**
     * The Activity Summary Detail response; the constructor throws JSONException on a malformed body.
     */
    class ActivitySummaryDetail(json: String) {
        val data = JSONObject(json)
    }

}
