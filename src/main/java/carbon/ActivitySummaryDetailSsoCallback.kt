/*
 * Turns an SSO-authenticated response body into an ActivitySummaryDetail and passes it to the
 * delegate. A JSONException during parsing becomes an onError message that includes the raw
 * response.
 */
package carbon

import utils.CommonUtils2
import app.remote.ResponseData
import app.sso.SsoAuthCallback
import carbon.CyneFenDataManager.ActivitySummaryDetail
import carbon.CyneFenDataManager.ActivitySummaryDetailOwner
import org.json.JSONException
import utils.Callback
import utils.Logger

internal class ActivitySummaryDetailSsoCallback(callback: Callback<ActivitySummaryDetail?>?, owner: ActivitySummaryDetailOwner?) : SsoAuthCallback<ActivitySummaryDetail?>("CarbonActivitySummarySSOCallback", callback, owner) {
    override fun applySsoParameters(result: ResponseData) {
        // The base handling runs before the body is parsed.
        super.applySsoParameters(result)
        // Creating new object from retrieved data.
        try {
            val response = ActivitySummaryDetail(result.getResponseData())
            delegate.onSuccess(response)
            // Logging comes after onSuccess, so the JSON is logged only when parsing succeeded.
            CommonUtils2.logMessage("Received JSON: " + result.getResponseData())
        } catch (e: JSONException) {
            delegate.onError("Service response (" + result.getResponseData() + ") processing error: " + e.message)
        }
    }

    override fun isSsoRequired(): Boolean {
        // Always true, so this request never skips SSO.
        return true
    }


}
