/*
 * Builds the URL for the ads manager web app. The subscription supplies a URL logic that adds "#"
 * to the base URL, then adds a capability parameter and an ad size picked from screen density to
 * the URL the parent logic composes.
 */
package ads

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.TypedRestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import app.navigation.AppPlatformHolder
import ssoserver.RestWebAppSsoParamsMgr.SsoParams
import utils.Base64Codec
import utils.BaseUrlBuilder
import utils.CommonUtils2
import melneno.RestWebAppType
import java.net.URLEncoder

class AdsWebApp(key: BaseSubscription.SubscriptionKey, initData: WebRequestParams?) : RestWebAppSubscription(key, initData) {
    override fun createUrlLogic(): RestWebAppUrlLogic = AdsUrlLogic()

    private inner class AdsUrlLogic : TypedRestWebAppUrlLogic(this@AdsWebApp, RestWebAppType.ADS_MANAGER) {
        // The object returned by super is changed in place through apply, so any other settings
        // made by the parent stay intact.
        override fun decorateWebAppData(initData: WebRequestParams): WebRequestParams =
            super.decorateWebAppData(initData).apply {
                baseUrl = baseUrl + "#"
            }

        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeUrl(holder: SsoParams): StringBuilder {
            val urlBuilder = super.composeUrl(holder)

            // The single capability byte is Base64-encoded and then URL-encoded, because Base64
            // output may contain '+', '/' or '=', which would otherwise alter a query value.
            val capabilityBase64Enc = Base64Codec.encode(byteArrayOf(OLD_MOBILE_CAPABILITY)).toString(Charsets.UTF_8)
            val capabilityEnc = URLEncoder.encode(capabilityBase64Enc, "utf-8")
            BaseUrlBuilder.appendParam(urlBuilder, "capability", capabilityEnc)

            val dpi = AppPlatformHolder.getApplicationHolder().application.resources.displayMetrics.densityDpi
            // Only densities strictly above 320 get the large banner: 480 dpi gives "960x300",
            // while exactly 320 dpi gives "640x200".
            val size = when {
                dpi > 320 -> "960x300"
                else -> "640x200"
            }
            CommonUtils2.logMessage("Device density dpi: $dpi, requesting ad with size $size");
            BaseUrlBuilder.appendParam(urlBuilder, "size", size)

            return urlBuilder
        }

        // All three injection flags return true for this web app type.
        override fun injectsPlatform(): Boolean = true

        override fun injectsBuild(): Boolean = true

        override fun injectsOriginator(): Boolean = true
    }

    companion object {
        private const val OLD_MOBILE_CAPABILITY: Byte = 0x81.toByte()
    }
}
