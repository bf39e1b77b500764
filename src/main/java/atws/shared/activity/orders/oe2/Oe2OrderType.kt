/*
 * An enum of three order types shown as selectable items, with conversions to and from OrderType
 * through order type tokens. The titles are resolved through AndroidResources when the enum is
 * initialised, while the description and icon stay as resource ids. The companion maps each
 * constant to a new OrderType built from its token code, and maps tokens back, rejecting any token
 * that is not one of the three.
 */
package atws.shared.activity.orders.oe2

import app.ids.DrawableIds
import app.ids.StringIds
import app.resources.AndroidResources
import orders.OrderType
import orders.OrderTypeToken
import orders.editor.SelectableItem

/**
 * Defines the most common order types.
 */
enum class Oe2OrderType(
    override val title: String,
    override val descriptionResource: Int,
    override val iconResource: Int
) : SelectableItem {
    MARKET(
        AndroidResources.getString(StringIds.MARKET),
        StringIds.MARKET_DESCRIPTION,
        DrawableIds.ic_market_order
    ),
    LIMIT(
        AndroidResources.getString(StringIds.LIMIT),
        StringIds.LIMIT_DESCRIPTION,
        DrawableIds.ic_limit_order
    ),
    STOP(
        AndroidResources.getString(StringIds.STOP),
        StringIds.STOP_DESCRIPTION,
        DrawableIds.ic_stop_order
    );

    companion object {
        /**
         * Each call builds a new OrderType from the token code of the matching constant.
         */
        fun toOrderTypeToken(orderType: Oe2OrderType): OrderType {
            return when (orderType) {
                MARKET -> OrderType(OrderTypeToken.marketToken.code)
                LIMIT -> OrderType(OrderTypeToken.limitToken.code)
                STOP -> OrderType(OrderTypeToken.stopToken.code)
            }
        }

        /**
         * A null order type returns null; any token other than market, limit or stop throws
         * IllegalArgumentException.
         */
        fun fromToken(orderType: OrderType?): Oe2OrderType? {
            return if (orderType == null) {
                null
            } else {
                val token = orderType.token
                when {
                    token == OrderTypeToken.marketToken -> MARKET
                    token == OrderTypeToken.limitToken -> LIMIT
                    token == OrderTypeToken.stopToken -> STOP
                    else -> throw IllegalArgumentException("${orderType.token} is not supported.")
                }
            }
        }

        /**
         * A null or empty list gives an empty list; otherwise the types are mapped in order, and a
         * single unsupported token makes the whole call throw.
         */
        fun fromTokens(list: List<OrderType>?): List<Oe2OrderType> {
            return if (list.isNullOrEmpty()) {
                emptyList()
            } else list.map { fromToken(it)!! }

        }
    }
}
