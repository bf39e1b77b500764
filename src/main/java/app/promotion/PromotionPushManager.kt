/*
 * Registers the device for push only after an upgrade, and only while the push id has not yet been
 * reported to telemetry. A successful registration sends an analytics event for a new token. A
 * failed registration logs the error message.
 */
package app.promotion

import atws.push.PushRegistrationManager
import atws.shared.app.Analytics
import atws.shared.app.BaseTwsPlatform
import atws.shared.persistent.TwsPersistentSettings
import utils.CommonUtils2

class PromotionPushManager {
    companion object {
        @JvmStatic
        fun registerForPushIfNeeded() {
            // Any upgrade state other than UPGRADE, or a flag already set to true, skips
            // registration entirely.
            if (BaseTwsPlatform.upgradeState == BaseTwsPlatform.UpgradeState.UPGRADE &&
                !TwsPersistentSettings.instance.isPushIdToTelemetryReported
            ) {
                PushRegistrationManager.instance().register(RegistrationCallback())
            }
        }

        private class RegistrationCallback : PushRegistrationManager.RegistrationListener {
            override fun onError(errorMessage: String?) {
                CommonUtils2.logErrorMessage("PromotionPushManager.registerForPushIfNeeded() error = $errorMessage")
            }

            override fun onSuccess(result: PushRegistrationManager.RegistrationResult?) {
                Analytics.processEvent(Analytics.Event.FIREBASE_NEW_TOKEN)
            }
        }
    }
}
