/*
 * Turns an "open_login" message from a web page into a login screen. The request is queued on the
 * platform and the app is collapsed back to the router's root activity. Once that activity reports
 * visible, the login activity is started, with the message's credential and token when both are
 * present.
 */
package signup

import android.app.Activity
import app.navigation.AppPlatformHolder
import utils.CommonUtils2
import atws.activity.base.CollapseManager
import atws.activity.image.BaseStartupActivity
import atws.shared.activity.base.ActivityVisibilityListener
import atws.shared.app.AppStartupParamsMgr
import atws.shared.app.BaseTwsPlatform
import com.connection.auth2.XYZSessionTokenType
import atws.shared.util.BaseUIUtil
import org.json.JSONObject
import utils.Logger
import utils.StringUtils

internal class SignupLogic {
    companion object {
        private val logger = Logger("SignupLogic->")
        private fun logger(): Logger {
            return logger
        }

        fun handleOpenLogin(rawMessage: JSONObject, url: String?, activity: Activity?): String? {
            // Any other url is ignored, and null is returned in both cases.
            if ("open_login" == url) {
                BaseTwsPlatform.post { showLoginWhenReady(activity, rawMessage) }
            }
            return null
        }

        private fun showLoginWhenReady(activity: Activity?, rawMessage: JSONObject) {
            // With a null activity nothing is collapsed and no login screen opens.
            if (activity != null) {
                CollapseManager.getInstance()
                    .collapseToActivityWithCallback(activity, AppPlatformHolder.getActivityRouter().rootActivityClass,
                        object : ActivityVisibilityListener {
                            override fun setActivityVisible(topActivity: Activity, visible: Boolean) {
                                if (visible) {
                                    openLogin(rawMessage, topActivity)
                                }
                            }

                            override fun isActivityVisible(topActivity: Activity): Boolean {
                                // The root activity counts as visible only when the top activity's
                                // class equals the router's root activity class.
                                return CommonUtils2.equalObjects(topActivity.javaClass, AppPlatformHolder.getActivityRouter().rootActivityClass)
                            }
                        })
            }
        }

        private fun openLogin(data: JSONObject?, topActivity: Activity) {
            // A missing "data" object leaves both values null, and org.json's optString returns an
            // empty string for a missing key, so either case ends in the plain login branch below.
            val sessionData = data?.optJSONObject("data")
            val credential = sessionData?.optString("credential")
            val token = sessionData?.optString("token")
            // This only logs when exactly one value is present, for example a credential with an
            // empty token. That case still falls through to the plain login.
            if (CommonUtils2.isNotEmpty(credential) && CommonUtils2.isEmptyText(token) || CommonUtils2.isNotEmpty(token) && CommonUtils2.isEmptyText(credential)) {
                logger().err("openLogin: credential OR token is missing")
            }
            if (CommonUtils2.isNotEmpty(credential) && CommonUtils2.isNotEmpty(token)) {
                logger().log("openLogin: with credential=" + BaseUIUtil.sanitizeForLog(credential) +
                        " & token=" + BaseUIUtil.sanitizeForLog(token),
                    true)
                // Startup mode is reset before the authenticating login starts. Both values are
                // passed through encryptWithMac and tagged with the soft-token session type.
                AppStartupParamsMgr.resetCurrentMode()
                BaseStartupActivity.startLoginActivityAndAuthenticate(topActivity,
                    false, StringUtils.encryptWithMac(credential), StringUtils.encryptWithMac(token),
                    XYZSessionTokenType.SOFT_TOKEN.xyzMaskId())
            } else {
                logger().log("openLogin", true)
                BaseStartupActivity.startLoginActivity(topActivity, false)
            }
        }
    }
}
