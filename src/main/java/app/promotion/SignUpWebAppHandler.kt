/*
 * Adapts the REST web app subscription for the sign-up page. It always reports itself as logged in
 * and turns the custom message method open_signup into a launch of SignUpActivity. Every other
 * method is passed to the base handler. Its URL logic is set to inject custom parameters.
 */
package app.promotion

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.impact.welcome.signup.SignUpActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import org.json.JSONException
import org.json.JSONObject

class SignUpWebAppHandler(key: BaseSubscription.SubscriptionKey, params: WebRequestParams?) : RestWebAppSubscription(
    key,
    params
) {
    override fun isLoggedIn(): Boolean {
        return true
    }

    @Throws(JSONException::class)
    override fun handleCustomMessage(rawMessage: JSONObject, method: String?): String? {
        // For open_signup this returns null. If the fragment or its activity is not available, the
        // message is consumed without starting sign-up.
        return if ("open_signup" == method) {
            val activity = fragment?.activityIfSafe
            if (activity != null) SignUpActivity.startSignUp(activity)
            null
        } else {
            super.handleCustomMessage(rawMessage, method)
        }
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return object: RestWebAppUrlLogic(rawUrlBuilder, this){
            override fun injectsCustomParams(): Boolean {
                return true
            }
        }
    }
}
