/*
 * Holds a contract's exchange-qualified id, a few fields copied from its record, and a selection
 * flag that only the factory can set. create looks up the record by conidEx through the Control
 * singleton, converts it with fromRecord, and then applies the flag. fromRecord on its own leaves
 * selected false.
 */
package app.records2

import app.contract3.SecType
import control.Control
import control.Record

class ContractInfo private constructor(
        val conidExch: String,
        val tradingClass: String?,
        val symbol: String?,
        val currency: String?
) {
    var selected = false
        private set

    companion object Factory {
        fun create(conidEx: String, selected: Boolean): ContractInfo =
                fromRecord(Control.getInstance().getRecordByConidEx(conidEx)).also {
                    it.selected = selected
                }

        fun fromRecord(record: Record): ContractInfo {
            val secType = record.secType
            // futures map to futures options, everything else to plain options
            val optionsSecType = (if (SecType.isFuture(SecType.fromCode(secType))) SecType.FUTURES_OPTIONS else SecType.OPTIONS).code
            return ContractInfo(
                    conidExch = record.conidEx,
                    tradingClass = record.tradingClass,
                    symbol = secType,
                    currency = optionsSecType
            )
        }
    }
}
