/*
 * Holds a conid, an exchange and an optional symbol read from a Bundle through the companion
 * factory. Each read falls back to an empty string when its source is missing, so fromBundle never
 * returns null fields for conid or exchange.
 */
package atws.activity.caltelor

import android.os.Bundle
import app.contract3.ComboContract
import app.caltelor.CalteLorUtils
import app.text.CommonUtils2

class ConidExchangeInfo(
    val conid: String,
    val exchange: String,
    val symbol: String?
) {
    /**
     * Factory for creating the instance of ConidExchangeInfo from bundle
     */
    companion object ConidExchangeFactory {

        fun fromBundle(bundle: Bundle): ConidExchangeInfo {
            val conid = readConid(bundle)
            val exchange = readExchange(bundle)
            val symbol: String? = bundle.getString("atws.activity.symbol")
            return ConidExchangeInfo(
                conid,
                exchange,
                symbol
            )
        }

        /**
         * The raw value is parsed through ComboContract and only its conId is kept, as a string; a
         * missing or empty value gives "".
         */
        fun readConid(bundle: Bundle): String {
            val conid = bundle.getString("atws.activity.conidExchange")
            return if (CommonUtils2.isNotEmpty(conid)) {
                ComboContract(conid!!).conId.toString()
            } else ""
        }

        /**
         * Only the first exchange in the list is used; an empty list gives "".
         */
        fun readExchange(bundle: Bundle): String {
            val marketData = CalteLorUtils.getExchangeList(bundle)
            return if (marketData.isNotEmpty()) { marketData[0] } else ""
        }
    }
}
