/*
 * Link menu item for two-factor help; its extra data is a fixed help page address.
 */
package atws.activity.navmenu

import android.content.Context

class TwoFactorHelpItem(context: Context, holder: MenuItemTwoFactorHolder)
    : LinkNavMenuItem(context, holder) {

    override fun getExtraData(): String? = "https://help.example/node/3237"
}
