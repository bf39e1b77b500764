/*
 * An SSO request whose response is handled by an inner callback that expects a JSON body.
 * createRequest builds that callback with the path that the subclass supplies through requestPath.
 * After the base SSO handling, the callback parses the body only to check and log it, then passes
 * the raw string to the delegate's onSuccess. A body that fails to parse goes to onError with a
 * message that includes the body.
 */
package app.sso

import app.remote.ResponseData
import app.remote.ResponseListener
import app.ssorequest.HttpRequestExecutorProvider
import org.json.JSONException
import org.json.JSONObject
import utils.Callback
import utils.CommonUtils2

abstract class ServiceRequest(serviceId: String, serviceUrl: String, extraParams: Map<String?, String?>?, path: String?, proxy: DelegatingCallback<String?>, type: HttpRequestExecutorProvider.RequestType) : SsoRequest<String?>(serviceId, serviceUrl, extraParams, path, proxy, type) {
  override fun createRequest(callback: Callback<String?>?): ResponseListener {
    // requestPath is read at this point, so a subclass's value must be ready before createRequest
    // is called.
    return JsonServiceRequest(callback, this, requestPath)
  }

  abstract val requestPath: String?

  internal class JsonServiceRequest(mListener: Callback<String?>?, request: ServiceRequest, requestPath: String?) : SsoAuthCallback<String?>(requestPath, mListener, request) {
    override fun applySsoParameters(result: ResponseData) {
      super.applySsoParameters(result)
      try {
        // The body is logged and handed to the client; a body that is not JSON is logged and
        // reported to the client as an error.
        val json: JSONObject = JSONObject(result.getResponseData())
        val logString: String = json.toString()
        CommonUtils2.logMessage(logString)
        // The raw response string is passed on, not the parsed object, so the client has to parse
        // it again.
        delegate.onSuccess(result.getResponseData())
      } catch (e: JSONException) {
        // The error text includes the full response body, so the log and the client both see it.
        val error = "Service response (" + result.getResponseData() + ") processing error: " + e.message
        CommonUtils2.logErrorMessage(error)
        delegate.onError(error)
      }
    }

    override fun isJsonResponse(): Boolean {
      return true
    }
  }
}
