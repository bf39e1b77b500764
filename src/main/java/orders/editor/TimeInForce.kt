/*
 * Time-in-force choices for the order editor, converted to and from ExchangeCapabilities. DAY,
 * GTC, PAX and IOC are shared instances with ordinals 0, 1, 2 and 3; fromOrderTif returns them for
 * those TIFs and builds a new item for any other.
 */
package orders.editor

import app.ids.DrawableIds
import app.ids.StringIds
import app.resources.AndroidResources
import orders.ExchangeCapabilities
import orders.TimeInForce as OrderTimeInForce

class TimeInForce(val tif: String, val ordinal: Int, override val title: String, override val descriptionResource: Int, override val iconResource: Int) : SelectableItem {

    companion object TifFactory {
        fun getDay() = DAY

        fun getGtc() = GTC

        fun getPax() = PAX

        fun getIoc() = IOC

        /**
         * Passes the code string and the ordinal to ExchangeCapabilities, e.g. ordinal 1 for GTC.
         */
        fun toOrderTif(tifType: TimeInForce) = ExchangeCapabilities(tifType.tif, tifType.ordinal)

        fun fromOrderTif(capability: ExchangeCapabilities?): TimeInForce? {
            return if (capability == null) {
                null
            } else {
                // Known TIFs return the shared instances, so the capability's rank is ignored for
                // them.
                when (capability.exchange) {
                    OrderTimeInForce.DAY -> DAY
                    OrderTimeInForce.GTC -> GTC
                    OrderTimeInForce.PAX -> PAX
                    OrderTimeInForce.IOC -> IOC
                    else -> {
                        // Other TIFs reuse the DAY description and icon
                        val exchange = capability.exchange
                        TimeInForce(exchange.code, capability.rank, exchange.label, StringIds.DAY_TIF_DESCRIPTION, DrawableIds.ic_tif_day)
                    }
                }
            }
        }

        fun fromOrderTifList(list: List<ExchangeCapabilities>?): List<TimeInForce> =
                if (list.isNullOrEmpty()) emptyList() else list.map { fromOrderTif(it)!! }

        /**
         * Built when the companion initialises, so the titles come from AndroidResources at that
         * moment.
         */
        private val DAY = TimeInForce(OrderTimeInForce.DAY.code, 0, AndroidResources.getString(StringIds.DAY), StringIds.DAY_TIF_DESCRIPTION, DrawableIds.ic_tif_day)
        private val GTC = TimeInForce(OrderTimeInForce.GTC.code, 1, AndroidResources.getString(StringIds.IMPACT_GOOD_TIL_CANCEL), StringIds.GTC_TIF_DESCRIPTION, DrawableIds.ic_tif_gtc)
        private val IOC = TimeInForce(OrderTimeInForce.IOC.code, 3, AndroidResources.getString(StringIds.IMMEDIATE_OR_CANCEL), StringIds.IOC_TIF_DESCRIPTION, DrawableIds.ic_tif_ioc)
        private val PAX = TimeInForce(OrderTimeInForce.PAX.code, 2, AndroidResources.getString(StringIds.PAX_TIF_DISPLAY_NAME), StringIds.PAX_TIF_DESCRIPTION, DrawableIds.ic_tif_pax)
    }
}
