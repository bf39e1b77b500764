package atws.activity.navmenu

import android.content.Context

/**
 * A two-factor menu item whose link is the url its extra data names.
 */
abstract class LinkNavMenuItem(context: Context, holder: MenuItemTwoFactorHolder) : TwoFactorMenuItem(context, holder) {

    abstract fun getExtraData(): String?

    override fun getLinkText(): String? = getExtraData()
}
