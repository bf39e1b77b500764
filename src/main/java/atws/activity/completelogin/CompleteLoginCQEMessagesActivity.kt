/*
 * Opens a transparent web view screen for a login message url and, when that screen finishes, asks
 * CqeManager to request pending tasks. The url travels as WebRequestParams in the intent extras,
 * and createFragment hands all of those extras to the fragment as its arguments.
 */
package atws.activity.completelogin

import android.content.Context
import android.content.Intent
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import atws.app.TwsApp
import atws.shared.web.WebRequestParams
import app.remote.CqeManager

class CompleteLoginCQEMessagesActivity : Gen2WebViewActivity() {

    companion object {
        /**
         * @param context - [Context]
         * @param loginMsgUrl - login message url
         */
        @JvmStatic
        fun startActivity(context: Context, loginMsgUrl: String) {
            val params = WebRequestParams().setBaseUrl(loginMsgUrl)
            val intent = Intent(context, CompleteLoginCQEMessagesActivity::class.java)
            // These extras reach CompleteLoginCQEMessagesFragment unchanged, because
            // createFragment copies intent.extras into its arguments.
            intent.putExtra("atws.activity.webapp.url.data", params)
            intent.putExtra("atws.activity.transparent", true)
            context.startActivity(intent)
        }
    }

    override fun createFragment(): Gen2WebViewFragment = CompleteLoginCQEMessagesFragment().apply {
        arguments = intent.extras
    }

    override fun onFinish() {
        // The application context is used, so the request is not tied to this activity, which is
        // finishing.
        CqeManager.requestPendingTasks(TwsApp.getInstance().applicationContext)
    }

    /**
     * The navigation menu is never offered on this screen.
     */
    override fun allowShowNavMenu(): Boolean = false
}
