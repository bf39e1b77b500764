/*
 * Builds a URL from the request's base URL alone and ignores the SSO params. It also marks the
 * request to skip SSO authentication when the request did not already say so.
 */
package atws.activity.melneno.restapiwebapp

import atws.shared.web.WebRequestParams
import ssoserver.RestWebAppSsoParamsMgr

class RestWebAppSsoUrlLogic(webAppData: WebRequestParams?, provider: RestWebAppUrlLogic.WebAppContainer) : RestWebAppUrlLogic(webAppData, provider) {

    init {
        if (webAppData != null && !webAppData.isSkipSsoAuthentication) {
            source.warning(" init data has no instructions about SSO skip")
            webAppData.setSkipSsoAuthentication(true)
        }
    }

    override fun composeUrl(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
        // A null request or a null base URL gives an empty builder.
        return StringBuilder(webAppData?.baseUrl ?: "")
    }
}
