/*
 * Holds one account summary shown in the nav menu. updateField takes one field update at a time
 * and matches it against AccountConstants keys. It stores either the raw text or a Double from
 * parseAmount, and the getters return the latest stored values. The companion flag negateValues is
 * shared by every instance and changes how the two cash fields are handled. The item is a leaf,
 * with no children.
 */
package app.navmenu.impact

import account.AccountConstants
import account.AccountNotice
import atws.activity.navmenu.NavMenuItem
import app.contract3.ComboContract
import utils.CommonUtils2
import utils.DateFormats

class AccountSummaryMenuItem(private val type: NavMenuItem.Type = NavMenuItem.Type.IMPACT_ACCOUNT_SUMMARY) : NavMenuItem {
    override fun getType(): NavMenuItem.Type = type
    override fun getChildCount(): Int = 0

    /**
     * Parsed amounts start as NaN, so a caller can tell a value that never arrived or did not
     * parse from a real zero.
     */
    private var netLiquidationValue = Double.NaN
    private var investedValue = Double.NaN
    private var cashValue = Double.NaN
    private var excessValue = Double.NaN

    /**
     * Display text is kept exactly as received and stays null until its field arrives; cash may
     * instead be built from the negated cashValue.
     */
    private var netLiquidation: String? = null
    private var invested: String? = null
    private var cash: String? = null
    private var buyingPower: String? = null
    private var cashOnHold: String? = null
    private var cashOnHoldNotice: AccountNotice? = null
    private var timeStamp = ""

    fun netLiquidationValue() = netLiquidationValue
    fun investedValue() = investedValue
    fun cashValue() = cashValue
    fun netLiquidation() = netLiquidation
    fun invested() = invested
    fun cash() = cash
    fun buyingPower() = buyingPower
    fun cashOnHold() = cashOnHold
    fun cashOnHoldNotice() = cashOnHoldNotice
    fun timeStamp() = timeStamp

    /**
     * Drops every comma and parses the rest, so "1,234.50" gives 1234.5 and "1,2,3" gives 123.0.
     * Null, or text that is empty once commas are gone, returns NaN without logging; other
     * unparsable text such as "12a" is logged and also returns NaN.
     */
    fun parseAmount(value: String?): Double {
        var result = Double.NaN
        try {
            if (value != null) {
                val cleanedNumberBuilder = StringBuilder()
                for (char in value) {
                    if (char != ',') {
                        cleanedNumberBuilder.append(char)
                    }
                }
                val cleanedNumber = cleanedNumberBuilder.toString()

                if (cleanedNumber.isNotEmpty()) {
                    result = cleanedNumber.toDouble()
                }
            }
        } catch (e: NumberFormatException) {
            CommonUtils2.logErrorMessage("Data for AccountSummary could not be parsed to Double. Fallback to NaN.")
        }
        return result
    }

    /**
     * Reads the text as epoch milliseconds and formats it with DateFormats.dateTimeShortFormat.
     * Null or empty text keeps Long.MIN_VALUE, so it fails the >= 0 test and gives "". Negative
     * values also give "", and only non-numeric text is logged.
     */
    fun formatTimestamp(timeInMillis: String?): String {
        try {
            var millis = Long.MIN_VALUE
            if (timeInMillis != null && timeInMillis.isNotEmpty()) {
                millis = timeInMillis.toLong()
            }
            return if (millis >= 0) DateFormats.dateTimeShortFormat(millis) else ""
        } catch (e: NumberFormatException) {
            CommonUtils2.logErrorWithCause("Data for AccountSummary could not be parsed to Long. Fallback to MIN_VALUE.", e)
        }
        return ""
    }

    /**
     * The contract argument is not read. Each branch overwrites a single field, so repeated
     * updates keep only the latest value, and keys with no branch fall into the no-op case.
     */
    fun updateField(field: ComboContract, contract: String?, value: String?, extraData: AccountNotice?) {
        when (field) {
            AccountConstants.fieldMinus33 -> { netLiquidationValue = parseAmount(value) }
            AccountConstants.fieldMinus38 -> { netLiquidation = value }
            AccountConstants.fieldMinus35 -> { investedValue = parseAmount(value) }
            AccountConstants.fieldMinus40 -> { invested = value }
            AccountConstants.fieldMinus34 -> {
                cashValue = parseAmount(value)
                // With negateValues on, the cash text is the negated value; for example "1,000"
                // becomes "-1000.0". fieldMinus39 is then ignored so it cannot overwrite it.
                if (negateValues) {
                    cashValue *= -1
                    cash = cashValue.toString()
                }
            }
            AccountConstants.fieldMinus39 -> {
                if (!negateValues) {
                    cash = value
                }
            }
            AccountConstants.fieldMinus37 -> { excessValue = parseAmount(value) }
            AccountConstants.fieldMinus41 -> { buyingPower = value }
            AccountConstants.fieldMinus36 -> { timeStamp = formatTimestamp(value) }
            // extraData is read only here, so a later fieldMinus44 update with null extraData
            // clears the stored notice.
            AccountConstants.fieldMinus44 -> {
                cashOnHold = value
                cashOnHoldNotice = extraData
            }
            else -> { /* no action */
            }
        }
    }

    companion object {
        /**
         * When true, the value of fieldMinus34 is negated and also used as the cash text.
         */
        @JvmField
        var negateValues = false

        @JvmField
        val conidFields = arrayOf(
            AccountConstants.fieldMinus33,
            AccountConstants.fieldMinus38,
            AccountConstants.fieldMinus35,
            AccountConstants.fieldMinus40,
            AccountConstants.fieldMinus34,
            AccountConstants.fieldMinus39,
            AccountConstants.fieldMinus44,
            AccountConstants.fieldMinus37,
            AccountConstants.fieldMinus41,
            AccountConstants.fieldMinus36,
            AccountConstants.fieldMinus22
        )
    }

    /**
     * Returns null rather than an empty list, matching getChildCount of 0.
     */
    override fun getChildren(): MutableList<NavMenuItem>? {
        return null
    }
}
