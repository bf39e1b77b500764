/*
 * Intent menu item for two-factor authentication that fixes a primary action and an optional
 * secondary action once, at construction. When LinkUtils reports the authenticator as active, it
 * offers GENERATE_CODE with ADD_USER. Otherwise there is no secondary action, and the primary
 * action follows a fixed priority: SID activation, then a changed UUID, then pending recovery,
 * then ADD_USER. The Intent passed to the base class is empty.
 */
package atws.activity.navmenu

import android.content.Intent
import atws.shared.persistent.TwsPersistentSettings
import control.Control
import app.melneto.LorvaViaPlatformAccessor
import app.navmenu.impact.IntentMenuItem
import lorvavia.model.RecoveryStatus
import utils.LinkUtils

class MenuItemTwoFactorHolder(
        platformAccessor: LorvaViaPlatformAccessor,
        isAdvisorAccount: Boolean,
        recoveryStatus: Boolean,
        caption: String,
        badge: Int? = null,
        details: String = caption,
        shortCaption: String = caption
) : IntentMenuItem(caption, badge, details, Intent(), shortCaption) {

    enum class Action {
        ACTIVATE_VIA_SID, ADD_USER, GENERATE_CODE, RECOVER_COMMON, RECOVER_UUID, VERIFY_PHONE
    }

    val primaryAction: Action
    val secondaryAction: Action?

    init {
        // All three conditions are evaluated even when the active branch below ignores them.
        val isActiveStatus = TwsPersistentSettings.instance.isUuidChanged()
        val isDuringRecoveryMode = RecoveryStatus.isRecoveryPending(recoveryStatus)
        val sidActivationAllowed = Control.getInstance().allowedFeatures.isSidActivationAllowed(platformAccessor, isAdvisorAccount)
        if (LinkUtils.impl.isLorvaViaActive()) {
            primaryAction = Action.GENERATE_CODE
            secondaryAction = Action.ADD_USER
        } else {
            secondaryAction = null

            // Order decides ties: for example, SID activation allowed together with a pending
            // recovery yields ACTIVATE_VIA_SID, not RECOVER_COMMON.
            when {
                sidActivationAllowed -> primaryAction = Action.ACTIVATE_VIA_SID
                isActiveStatus -> primaryAction = Action.RECOVER_UUID
                isDuringRecoveryMode -> primaryAction = Action.RECOVER_COMMON
                else -> primaryAction = Action.ADD_USER
            }
        }
    }
}
