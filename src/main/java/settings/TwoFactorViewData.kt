package settings

import android.content.Context
import atws.activity.navmenu.MenuItemTwoFactorHolder
import atws.activity.navmenu.TwoFactorMenuItem

/**
 * The two-factor block of the security settings screen: icon, text and actions of the holder's
 * state, as the side menu item shows them.
 */
class TwoFactorViewData(context: Context, holder: MenuItemTwoFactorHolder) : TwoFactorMenuItem(context, holder) {

    /**
     * Read by the base class while it is constructed, so it may only return a constant.
     */
    override fun getLinkText(): String? = "https://help.example/node/3237"
}
