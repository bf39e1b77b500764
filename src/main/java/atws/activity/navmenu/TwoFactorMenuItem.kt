/*
 * Base for the two-factor side menu entry. At construction it turns the holder's primary and
 * secondary actions into fixed display state: a theme icon, description text, an optional link, a
 * button caption and a button resource id. Subclasses supply only the link text, and the item is a
 * leaf with no children.
 */
package atws.activity.navmenu

import android.content.Context
import android.content.res.ColorStateList
import android.text.Html
import android.util.TypedValue
import androidx.annotation.StringRes
import atws.activity.navmenu.MenuItemTwoFactorHolder.Action
import atws.app.R
import control.Control
import app.resources.AndroidResources
import utils.CommonUtils2

abstract class TwoFactorMenuItem(
        context: Context,
        val menuItemTwoFactorHolder: MenuItemTwoFactorHolder,
        private val type: NavMenuItem.Type = NavMenuItem.Type.TWO_FACTOR_TWS
) : NavMenuItem {

    val iconId: Int
    val iconColorFilter: ColorStateList?
    val description: CharSequence?
    val link: String?
    val buttonCaption: String
    val buttonIconId: Int


    init {
        // Key icon resolved from the current theme
        val tv = TypedValue()
        // Resolves the lorvaViaIcon theme attribute, following references, and keeps the resulting
        // resource id as the icon.
        context.theme.resolveAttribute(R.attr.lorvaViaIcon, tv, true)
        iconId = tv.resourceId


        // Only the GENERATE_CODE with ADD_USER pair takes this branch; it is the pair the holder
        // sets when the authenticator is active.
        if (menuItemTwoFactorHolder.primaryAction == Action.GENERATE_CODE && menuItemTwoFactorHolder.secondaryAction == Action.ADD_USER) {

            iconColorFilter = null
            description = AndroidResources.getJoinedString(R.string.NAVMENU_TWOFACTOR_CONTENT_ACTIVATED_CORE, "\${keyApp}")
            link = null
            buttonCaption = AndroidResources.getString(R.string.LORVAVIA_GENERATE_RESPONSE)
            // In this branch and in the final fallback, buttonIconId holds a string resource id;
            // every other branch sets it to 0.
            buttonIconId = R.string.ADD_USER
        } else if (menuItemTwoFactorHolder.secondaryAction == null) {

            // With no secondary action, the primary action alone picks the texts; for example,
            // RECOVER_UUID gives the recovery description and the recovery button caption.
            when (menuItemTwoFactorHolder.primaryAction) {
                Action.RECOVER_COMMON, Action.RECOVER_UUID -> {
                    iconColorFilter = null
                    description = AndroidResources.getJoinedString(R.string.NAVMENU_TWOFACTOR_CONTENT_RECOVERY_CODE, "\${keyApp}")
                    link = null
                    buttonCaption = AndroidResources.getJoinedString(R.string.IB_KEY_RECOVERY_TITLE, "\${keyApp}")
                    buttonIconId = 0
                }
                Action.ACTIVATE_VIA_SID, Action.ADD_USER -> {
                    iconColorFilter = null
                    description = buildDescription(R.string.NAVMENU_TWOFACTOR_CONTENT_ACTVATE_CORE, R.string.NAVMENU_TWOFACTOR_CONTENT_ACTIVATE_LINK)
                    // The link is left out when external links are hidden, in line with
                    // buildDescription, which then drops the link sentence.
                    link = if (!Control.isExternalLinkHidden()) getLinkText() else null
                    buttonCaption = AndroidResources.getJoinedString(R.string.NAVMENU_TWOFACTOR_ACTION_ACTIVATE, "\${keyApp}")
                    buttonIconId = 0
                }

                else -> {
                    // Reached for GENERATE_CODE or VERIFY_PHONE without a secondary action. The
                    // caption falls back to the action's ordinal, for example "2" for
                    // GENERATE_CODE or "5" for VERIFY_PHONE.
                    CommonUtils2.logErrorMessage("Primary and secondary actions combination is unknown in SideNavMenu/TwoFactor-Auth item.")
                    iconColorFilter = null

                    description = null
                    link = null
                    buttonCaption = menuItemTwoFactorHolder.primaryAction.ordinal.toString()
                    buttonIconId = 0
                }
            }
        } else {
            // Reached when a secondary action is set but the pair is not GENERATE_CODE with
            // ADD_USER.
            CommonUtils2.logErrorMessage("Primary and secondary actions combination is unknown in SideNavMenu/TwoFactor-Auth item.")
            iconColorFilter = null
            description = null
            link = null
            buttonCaption = menuItemTwoFactorHolder.primaryAction.ordinal.toString()
            buttonIconId = R.string.ACTION
        }
    }

    /**
     * Called from this class's constructor, before the subclass's own properties are initialized,
     * so an override must not depend on them.
     */
    abstract fun getLinkText(): String?

    fun buildDescription(@StringRes resId: Int, @StringRes tResId: Int): CharSequence {
        // Passes the literal ${keyApp} placeholder with the core string. When links are shown, the
        // link string is appended after a space and the whole text is parsed as HTML; otherwise
        // the plain core string is returned.
        val core: String = AndroidResources.getJoinedString(resId, "\${keyApp}")

        return if (Control.isExternalLinkHidden()) {
            core
        } else {
            Html.fromHtml("$core ${AndroidResources.getString(tResId)}")
        }
    }

    override fun getType(): NavMenuItem.Type = type

    override fun getChildren(): MutableList<NavMenuItem>? {
        return null
    }

    override fun getChildCount(): Int {
        return 0
    }
}
