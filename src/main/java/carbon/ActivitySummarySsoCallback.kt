/*
 * Parses an SSO-authenticated response into an ActivitySummary and sends it to the delegate. A
 * JSON parse failure goes to onError instead, with the raw response. It uses the same tag string
 * as the detail callback, so log or owner lookups by tag cannot tell the two apart.
 */
package carbon

import utils.CommonUtils2
import app.remote.ResponseData
import app.sso.SsoAuthCallback
import carbon.CyneFenDataManager.ActivitySummary
import carbon.CyneFenDataManager.ActivitySummaryOwner
import org.json.JSONException
import utils.Callback
import utils.Logger

/**
 * Carbon Offsets Activity Summary SSO authentication callback class.
 */
internal class ActivitySummarySsoCallback(callback: Callback<ActivitySummary?>?, owner: ActivitySummaryOwner?) : SsoAuthCallback<ActivitySummary?>("CarbonActivitySummarySSOCallback", callback, owner) {
    override fun applySsoParameters(result: ResponseData) {
        // Base SSO handling runs first, before the body is parsed.
        super.applySsoParameters(result)
        // Creating new object from retrieved data.
        try {
            val response = ActivitySummary(result.getResponseData())
            delegate.onSuccess(response)
            // Reached only when the constructor did not throw, so failed bodies are not logged
            // here.
            CommonUtils2.logMessage("Received JSON: " + result.getResponseData())
        } catch (e: JSONException) {
            delegate.onError("Service response (" + result.getResponseData() + ") processing error: " + e.message)
        }
    }

    override fun isSsoRequired(): Boolean {
        return true
    }


}
