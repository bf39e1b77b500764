/*
 * Sign-up web-view fragment whose only change is to back the page with a LoginSubscription, built
 * from the subscription key and the request params, which may be null.
 */
package atws.activity.signup

import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import signup.LoginSubscription
import app.melneno.sso.LoginWebAppFragment

class TwsSignUpFragment : Gen2WebViewFragment() {

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        params: WebRequestParams?
    ): LoginWebAppFragment =
        LoginSubscription(key, params)
}
