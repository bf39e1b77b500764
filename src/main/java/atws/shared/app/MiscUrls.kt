package atws.shared.app

import atws.shared.persistent.TwsPersistentSettings
import control.AllowedFeatures
import control.Control
import app.http.HttpRequestTask
import app.http.HttpRequester
import app.connection.logic.MiscUrls.Listener
import org.json.JSONObject
import utils.AppConfig
import utils.BaseUrlBuilder
import utils.Callback
import utils.CommonUtils2

/**
 * Fetches a map of named URLs from a remote url-delivery endpoint and hands it to a Listener. The
 * request is submitted through HttpRequester with headers carrying the build id, a build type and,
 * for custom brands, a branding style. The URL takes one "alias" parameter per given alias. On
 * success the listener gets onResponse with the map, then the update time and a sync flag are
 * saved, then onOpen is called. On error the sync flag is cleared and onClose is called.
 */
object MiscUrls {

    @JvmStatic
    fun updateMiscUrls(callback: Listener, vararg aliases: String) {
        val additionalHeaders = HashMap<String, String>().apply {
            put("version", AppConfig.getInstance().buildIdForExtSrv())
            // GlobalTrader is checked first, so it wins when both feature checks are true;
            // "android" is used when neither is.
            put("buildType", when {
                AllowedFeatures.isGlobalTrader() -> "gt"
                AllowedFeatures.isInteractiveAdvisors() -> "impact"
                else -> "android"
            })
            if (Control.isCustomBrand()) {
                put("whiteBrandingStyle", "Example Brand")
            }
        }
        val requestCallback = object : Callback<ByteArray> {
            override fun onError(errDesc: String?) {
                CommonUtils2.logErrorMessage("MiscUrlsAPI.updateMiscUrls failed to update Misc URLs. Reason: '$errDesc'")
                TwsPersistentSettings.instance.setMiscUrlsRestSync(false)
                callback.onClose()
            }

            override fun onSuccess(result: ByteArray) {
                val response = String(result, Charsets.UTF_8)
                if (CommonUtils2.isExtLogEnabled() || DeviceInfo.isSimulatorFlagged()) {
                    CommonUtils2.logMessage("MiscUrlsAPI.updateMiscUrls Misc urls updated: $response")
                }
                // Every top-level key becomes a map entry, with its value read as a string.
                val jsonObject = JSONObject(response)
                val urls = jsonObject.keys().asSequence().map { it to jsonObject.getString(it) }.toMap()
                callback.onResponse(urls)
                TwsPersistentSettings.instance.setMiscUrlsUpdateTime(System.currentTimeMillis())
                TwsPersistentSettings.instance.setMiscUrlsRestSync(true)
                callback.onOpen()
            }
        }
        val httpRequester = HttpRequester.getInstance()
        val uriBuilder = StringBuilder("https://api.tradingapp.example/").append("tws.proxy/url-delivery/urls")
        // With no aliases the bare endpoint URL is requested.
        aliases.forEach { BaseUrlBuilder.appendParam(uriBuilder, "alias", it) }
        httpRequester.submit(MiscUrlsRequest(httpRequester, uriBuilder.toString(), additionalHeaders), requestCallback)
    }

    /**
     * Passes null for the two middle HttpRequestTask parameters and forwards the extra headers; it
     * differs from the base task only in its logger name.
     */
    class MiscUrlsRequest(
        httpRequester: HttpRequester,
        uri: String,
        additionalHeaders: Map<String, String>?
    ) : HttpRequestTask(httpRequester, uri, null, null, additionalHeaders) {

        override fun getLoggerName(): String = "MiscUrlAPI.RestAPIAccessHTTPTask"
    }
}
