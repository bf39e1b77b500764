package app.orderstatus

import atws.app.R
import utils.CommonUtils2

/**
 * Class to create the data for order status color key.
 */
object OrderStatusColors {
    /**
     * Map of order status color with the message id.
     */
    private val colorToResId = linkedMapOf(
            "#3399CC" to R.string.IMPACT_ORDER_STATUS_LIGHT_BLUE_2,
            "#997EE5" to R.string.IMPACT_ORDER_STATUS_PURPLE_2,
            "#0000CC" to R.string.IMPACT_ORDER_STATUS_DARK_BLUE_2,
            "#00F000" to R.string.IMPACT_ORDER_STATUS_LIGHT_GREEN_2,
            "#006400" to R.string.IMPACT_ORDER_STATUS_DARK_GREEN_2,
            "#FF64FF" to R.string.IMPACT_ORDER_STATUS_PINK_2,
            "#FF7E38" to R.string.IMPACT_ORDER_STATUS_ORANGE_2,
            "#AA0000" to R.string.IMPACT_ORDER_STATUS_RED_2,
            "#780701" to R.string.IMPACT_ORDER_STATUS_MAROON_2
    )

    /**
     * Method to get the status list.
     */
    fun getStatusList() = colorToResId.toList()
    /**
     * Gets the string resource id for a specific order status color.
     */
    fun getResIdForColor(statusColor: String): Int? {
        // Lookup is an exact string match, so case or format differences such as "#3399cc" or
        // "#FF3399CC" miss and return null.
        val resId = colorToResId[statusColor]
        if (resId == null) {
            // A miss is only logged; the caller still gets null and must handle it.
            CommonUtils2.logWarning("No matching order status color for $statusColor.")
        }
        return resId
    }
}
