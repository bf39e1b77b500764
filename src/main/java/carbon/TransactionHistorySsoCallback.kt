/*
 * Parses an SSO-authenticated Transaction History response into a CarbonTransactionList. It then
 * sorts the result by the service's own error fields. A body that parses but has a code or message
 * is sent to onError, and a JSON parse failure also goes to onError.
 */
package carbon

import app.remote.ResponseData
import app.sso.SsoAuthCallback
import utils.CommonUtils2
import carbon.CarbonOffsetModels.CarbonTransactionList
import carbon.CyneFenDataManager.TransactionHistoryOwner
import org.json.JSONException
import utils.Callback
import utils.Logger

/**
 * Carbon Offsets Transaction History SSO authentication callback class.
 */
internal class TransactionHistorySsoCallback(callback: Callback<CarbonTransactionList?>?, owner: TransactionHistoryOwner?) : SsoAuthCallback<CarbonTransactionList?>("TransactionHistorySSOCallback", callback, owner) {
    override fun applySsoParameters(result: ResponseData) {
        super.applySsoParameters(result)
        // Creating new object from retrieved data.
        try {
            val response = CarbonTransactionList(result.getResponseData())
            // Success needs both fields empty. For example, code "500" with message "Busy" logs
            // both and sends "Busy" to onError.
            if (CommonUtils2.isEmptyText(response.getCode()) && CommonUtils2.isEmptyText(response.getMessage())) {
                delegate.onSuccess(response)
            } else {
                CommonUtils2.logErrorMessage("Carbon Offsets Transaction History request returned error. Code: " + response.getCode() + ", message: " + response.getMessage())
                delegate.onError(response.getMessage())
            }
            // Runs after either branch, so bodies with service errors are logged too, but bodies
            // that failed to parse are not.
            CommonUtils2.logMessage("Received JSON: " + result.getResponseData())
        } catch (e: JSONException) {
            delegate.onError("Service response (" + result.getResponseData() + ") processing error: " + e.message)
        }
    }

    /**
     * Always true, so SSO is required for this request.
     */
    override fun isSsoRequired(): Boolean {
        return true
    }


}
