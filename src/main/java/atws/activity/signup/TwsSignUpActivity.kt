/*
 * Opens the sign-up web page in the Gen2 web-view activity. startSignUp builds WebRequestParams
 * with the sign-up URL for the given type and with SSO authentication skipped. It stores them in
 * the intent and starts this activity. createFragment then hands the whole extras bundle to a
 * TwsSignUpFragment.
 */
package atws.activity.signup

import android.app.Activity
import android.content.Intent
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import atws.shared.util.LinksUtils
import atws.shared.web.WebRequestParams

class TwsSignUpActivity : Gen2WebViewActivity() {

    companion object {
        @JvmStatic
        fun startSignUp(activity: Activity, type: LinksUtils.TwsSignupType?) {
            val params = WebRequestParams()
                .setBaseUrl(LinksUtils.getSignupUrl(type))
                .setSkipSsoAuthentication(true)

            val intent = Intent(activity, TwsSignUpActivity::class.java)
            // The params go under this literal key. Because createFragment forwards all extras,
            // the fragment's arguments hold them under the same key.
            intent.putExtra("atws.activity.webapp.url.data", params)
            activity.startActivity(intent)
        }
    }

    override fun createFragment(): Gen2WebViewFragment =
        TwsSignUpFragment().also {
            it.arguments = intent.extras
        }
}
