package carbon

import app.remote.ResponseData
import app.sso.SsoAuthCallback
import carbon.CarbonOffsetModels.CarbonLibrary
import carbon.CyneFenDataManager.CarbonLibraryOwner
import org.json.JSONException
import utils.Callback
import utils.CommonUtils2

/**
 * Carbon Offsets library SSO authentication callback class.
 */
internal class CarbonLibrarySsoCallback(callback: Callback<CarbonLibrary?>?, owner: CarbonLibraryOwner?) : SsoAuthCallback<CarbonLibrary?>("CarbonLibrarySSOCallback", callback, owner) {
    override fun applySsoParameters(result: ResponseData) {
        super.applySsoParameters(result)
        try {
            delegate.onSuccess(CarbonLibrary(result.getResponseData()))
            CommonUtils2.logMessage("Received JSON: " + result.getResponseData())
        } catch (e: JSONException) {
            delegate.onError("Service response (" + result.getResponseData() + ") processing error: " + e.message)
        }
    }

    override fun isSsoRequired(): Boolean {
        return true
    }
}
