/*
 * Trading-session choices, each with a lookup id, a display name read from resources when the enum
 * is first used, a description resource id and a sort rank.
 */
package atws.shared.activity.orders.oe2

import atws.app.R
import app.resources.AndroidResources

enum class MarketHours(val id: String, val displayName: String, val description: Int, val sortingOrder: Int) {
    REGULAR(id = "regular", displayName = AndroidResources.getString(R.string.REGULAR), description = R.string.REGULAR_DESCRIPTION, sortingOrder = 0),
    EXTENDED(id = "extended", displayName = AndroidResources.getString(R.string.EXTENDED), description = R.string.EXTENDED_DESCRIPTION, sortingOrder = 1),
    OVERNIGHT(id = "overnight", displayName = AndroidResources.getString(R.string.OVERNIGHT), description = R.string.OVERNIGHT_DESCRIPTION, sortingOrder = 2);

    companion object {
        @JvmStatic
        fun getById(id: String): MarketHours = values().first { it.id == id }
    }
}
