/*
 * Builds request ids from the formatted current date, the lowercased account and a shared counter,
 * and formats amounts with their currency.
 */
package atws.shared.util

import java.util.Date
import java.util.Locale
import utils.DateFormats
import utils.NumberUtils

class OrderRefIds {

    companion object RefIdFactory {

        /**
         * Shared by every call and starting at 0, so the first id ends in "-1".
         */
        private var sequence = 0

        fun generateRequestId(account: String): String {
            val requestId = "${DateFormats.formatDate(Date())}-${account.lowercase(Locale.ENGLISH)}-${++sequence}"
            return requestId
        }

        /**
         * USD gets a leading "$"; any other currency is appended after a space.
         */
        fun formatAmount(amount: Double?, currency: String?) =
            if ("USD" == currency) {
                "$" + NumberUtils.formatPlain(amount)
            } else {
                "${NumberUtils.formatPlain(amount)} $currency"
            }
    }
}
