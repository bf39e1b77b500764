/*
 * Turns order form data into OrderRequest2 objects, either a regular order or a swap. Both
 * builders read account, quantity and type fields from OrderDataParcelable. They pass
 * Double.MAX_VALUE for prices that do not apply, and the current time in milliseconds, as text, in
 * the same argument slot.
 */
package orders2

import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.util.BaseUIUtil
import orders.OrderRequest2
import orders.TimeInForce
import orders.OrderTypeToken
import utils.CommonUtils2
import utils.NumberUtils

class OrderRequests {

    companion object OrderRequestFactory {

        fun createOrderRequest(orderData: OrderDataParcelable, conid: String?, side: Char, isSubmitting: Boolean): OrderRequest2 {
            val accountId = orderData.account
            // An order id that is zero or the maximum long becomes null, so the request gets no
            // order id.
            val mainOrderId = orderData.orderId()?.takeIf { !CommonUtils2.isZeroOrMaxLong(it) }
            val quantity = orderData.quantity()
            val timeInForce = orderData.timeInForce()
            // outsideRth must be present; a null value throws.
            val outsideRth = orderData.outsideRth()!!.toBoolean()
            val orderType = OrderTypeToken.fromCode(orderData.orderType())
            var orderPrice = Double.MAX_VALUE
            // The limit price is parsed only for limit price types; text that won't parse also
            // falls back to Double.MAX_VALUE.
            if (orderType.isLimitPriceType) {
                // Bidi marks are removed before parsing. Text that does not parse, such as "abc",
                // leaves the price at Double.MAX_VALUE.
                orderPrice = NumberUtils.parseDoubleSafe(BaseUIUtil.stripBidiMarks(orderData.limitPrice())) ?: Double.MAX_VALUE
            }

            var auxPrice = Double.MAX_VALUE
            // The aux price is read from the stop price field, and only for advanced order types.
            if (orderType.isAdvancedType) {
                auxPrice = NumberUtils.parseDoubleSafe(BaseUIUtil.stripBidiMarks(orderData.stopPrice())) ?: Double.MAX_VALUE
            }
            // Stays null when the cash quantity flag is absent.
            val isCashQuantity = orderData.cashQuantity()?.toBoolean()
            val qty = BaseUIUtil.parseDoubleSafe(quantity)
            return OrderRequest2.create(
                accountId,
                conid,
                qty,
                null,
                null,
                null,
                orderType,
                side,
                orderPrice,
                auxPrice,
                System.currentTimeMillis().toString(),
                null,
                timeInForce,
                isSubmitting,
                outsideRth,
                null,
                isCashQuantity,
                orderData.isInCash
            ).apply {
                // The order id is set after creation because create has no argument for it; a null
                // id clears it.
                orderId = mainOrderId
            }
        }

        /**
         * Creates a swap order request; the target conidEx is set only when present.
         */
        fun createSwapOrderRequest(orderData: OrderDataParcelable, conid: String?, targetConidEx: String?): OrderRequest2 {
            // A swap is always a market sell, DAY, not submitting, with both prices at
            // Double.MAX_VALUE and no cash quantity.
            val orderRequest = OrderRequest2.create(
                orderData.account,
                conid,
                BaseUIUtil.parseDoubleSafe(orderData.quantity()),
                null,
                null,
                null,
                OrderTypeToken.marketToken,
                'S',
                Double.MAX_VALUE,
                Double.MAX_VALUE,
                System.currentTimeMillis().toString(),
                null,
                TimeInForce.DAY.code,
                false,
                null,
                null,
                false,
                false
            )
            if (CommonUtils2.isNotEmpty(targetConidEx)) {
                orderRequest.targetConidEx = targetConidEx
            } else {
                // The request is still returned without a target, and only the error is logged.
                CommonUtils2.logErrorMessage("Trying to create Swap order, but target conidEx is missing.")
            }
            return orderRequest
        }
    }
}
