/*
 * Defines the sort orders for portfolio orders, each pairing a fixed code string with a string
 * resource for its label. Lookup by code is exact and falls back to MOST_RECENT for null or
 * unknown codes.
 */
package atws.shared.orders

import app.ids.StringIds
import app.resources.AndroidResources
import utils.CommonUtils2

enum class PortfolioOrdersSortType(
    private val codeName: String,
    private val displayNameRes: Int
) {
    MOST_RECENT("MOST_RECENT", StringIds.most_recent),
    ALPHABETICAL_SYMBOL("ALPHABETICAL_SYMBOL", StringIds.alphabetical_symbol),
    ALPHABETICAL_SYMBOL_REVERSED("ALPHABETICAL_SYMBOL_REVERSED", StringIds.alphabetical_symbol_reversed),
    ORDER_STATUS("ORDER_STATUS", StringIds.order_status),
    BUYS_SELLS("BUYS_SELLS", StringIds.buys_sells),
    SELLS_BUYS("SELLS_BUYS", StringIds.sells_buys);

    companion object {
        @JvmStatic
        fun getByCodeName(codeName: String?) : PortfolioOrdersSortType = findByCodeName(codeName)

        /**
         * Scans values() in declaration order and compares with CommonUtils2.equalStrings. A null,
         * stale or misspelled code such as "SYMBOL" returns MOST_RECENT, so callers never get
         * null.
         */
        fun findByCodeName(codeName: String?) : PortfolioOrdersSortType {
            for (orderType in PortfolioOrdersSortType.values()) {
                if (CommonUtils2.equalStrings(orderType.codeName, codeName)) {
                    return orderType
                }
            }

            return MOST_RECENT
        }
    }

    fun codeName() : String = codeName

    /**
     * Reads the resource on every call, so the label follows the current locale.
     */
    fun displayName() : String = AndroidResources.getString(displayNameRes)
}
