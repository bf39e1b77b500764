/*
 * Hooks a login web page into the signup flow: custom messages from the page are handed to
 * SignupLogic.handleOpenLogin, and URLs are built with the SSO variant of the URL logic.
 */
package signup

import app.melneno.sso.LoginWebAppFragment
import atws.activity.melneno.restapiwebapp.RestWebAppSsoUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import org.json.JSONObject

class LoginSubscription(key: BaseSubscription.SubscriptionKey, params: WebRequestParams?) :
    LoginWebAppFragment(key, params) {
    override fun handleCustomMessage(rawMessage: JSONObject, url: String?): String? {
        SignupLogic.handleOpenLogin(rawMessage, url, activity())
        return null
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return RestWebAppSsoUrlLogic(urlBuilder, this)
    }

    override fun isLoggedIn(): Boolean {
        return true
    }
}
