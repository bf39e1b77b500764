package app.navmenu.impact

import atws.activity.navmenu.NavMenuItem
import carbon.CarbonOffsetModels

class CyneFenNavMenuItem(
    menuItemBasicHolder: IntentMenuItem
) : BasicNavMenuItem(menuItemBasicHolder, NavMenuItem.Type.CARBON_OFFSETS) {

    /**
     * Null until offsets are loaded; while null the item reports itself empty.
     */
    var offsets: CarbonOffsetModels.CyneFen? = null

    // A missing or NaN amount counts as empty
    val isEmpty: Boolean
        get() = offsets?.tons?.isNaN() ?: true
}
