/*
 * Holds a buying-power amount in a cash and a non-cash form, plus an optional raw change string,
 * and turns them into a label and value pair for display against a record's currency.
 */
package atws.shared.activity.orders

import atws.app.R
import control.Record
import app.resources.AndroidResources
import common.BaseUtils

class BuyingPowerInfo(var cashBased: Boolean, var nonCashValue: String? = "", var cashValue: String? = "", var rawValue: String? = null, var highlight: Boolean? = false) {
    val naText: String = AndroidResources.getString(R.string.N_A)

    constructor(cashBased: Boolean) : this(cashBased, "")

    /**
     * Chooses between the two stored amounts by cashBased, so flipping that flag changes the value
     * without touching either amount.
     */
    fun getValue() = if (cashBased) cashValue else nonCashValue

    fun buildLabelAndValue(record: Record): Pair<String, String> {
        var label = AndroidResources.getString(if (cashBased) R.string.CASH_BUYING_POWER else R.string.BUYING_POWER)
        val value: String
        // A null or "-" rawValue shows the chosen amount, or N/A, under the plain buying-power
        // label. Otherwise the raw change is shown instead: "-120" with currency USD gives "-120
        // USD" under the decrease label.
        if (BaseUtils.isNull(rawValue) || BaseUtils.equalObjects(rawValue, "-")) {
            value = OrderUtils.formatBuyingPower(getValue(), naText)
        } else {
            value = "$rawValue ${record.currency}"
            label = AndroidResources.getString(if (rawValue?.startsWith("-") == true) R.string.BUYING_POWER_DECREASE else R.string.BUYING_POWER_INCREASE)
        }

        return Pair(label, value)
    }
}
