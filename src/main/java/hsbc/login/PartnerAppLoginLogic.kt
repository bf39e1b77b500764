/*
 * Login logic for a partner app that hands login off to an external app through a deeplink. It is
 * built on the simulated login logic, with UI updates turned off. On click, it checks whether any
 * of the listed package names can be launched. If one can, it asks the login subscription for a
 * deeplink and opens it, directly or through the help screen. The companion also pulls a "tk"
 * token out of incoming URIs whose scheme matches a listed scheme.
 */
package hsbc.login

import android.content.Intent
import android.net.Uri
import android.view.View
import atws.impact.login.ImpactLoginHelpActivity
import atws.shared.activity.login.LoginActivityHost
import atws.shared.persistent.PersistentSettings
import atws.shared.util.BaseUIUtil
import app.navigation.AppPlatformHolder
import app.platform.ClientController
import utils.CommonUtils2
import utils.Logger
import utils.StringUtils

class PartnerAppLoginLogic(provider: LoginActivityHost) : SimulatedLoginLogic(provider) {

    override fun updateLoginUi() {}

    override fun onLoginButtonClick(loginButton: View) {
        if (isAnyPackageLaunchable()) {
            // The lambda receives the deeplink string produced by the login subscription and
            // passes it to startDeeplink.
            ClientController.getInstance().loginSubscription.startIbrokerDhLogin {
                startDeeplink(it)
            }
        } else {
            // No partner app can be launched, so the help screen opens without any intent to
            // forward.
            ImpactLoginHelpActivity.startActivity(host.fragmentActivity, null)
        }
    }

    companion object {

        val schemes = arrayOf("comhsbchsbcuaeworldtrader", "mauth")
        val packageNames = arrayOf("ae.hsbc.hsbcuae", "ae.hsbc.hsbcuae.cert", "ae.hsbc.hsbcuae.cert.release")

        private val log = Logger("HsbcLoginActLogic.")

        fun extractToken(action: Uri, params: MutableMap<String, String?>) {
            if (!params.containsKey("tk")) {
                for (scheme in schemes) {
                    if (StringUtils.equalsIgnoreCaseNullable(action.scheme, scheme)) {
                        val path = action.path
                        if (CommonUtils2.isNotEmpty(path)) {
                            // The token is the path without its leading character
                            path?.let { params.put("tk", if (it.isNotEmpty()) it.substring(1) else it) }
                            break
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun isAnyPackageLaunchable(): Boolean {
            val packageManager = AppPlatformHolder.getApplicationHolder().getApplication().packageManager

            // True as soon as one package returns a launch intent that BaseUIUtil considers
            // launchable.
            return packageNames.any { packageName ->
                BaseUIUtil.isLaunchable(packageManager.getLaunchIntentForPackage(packageName))
            }
        }
    }

    private fun startDeeplink(deeplink: String?) {
        val deeplinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
        log.log("Start deeplink:$deeplink", true)
        // Once the paid login has been recorded, the deeplink opens at once. Otherwise the intent
        // goes to the help screen to be started from there.
        if (PersistentSettings.instance.isPaidWasLogged) {
            host.fragmentActivity.startActivity(deeplinkIntent)
        } else {
            ImpactLoginHelpActivity.startActivity(host.fragmentActivity, deeplinkIntent)
        }
    }
}
