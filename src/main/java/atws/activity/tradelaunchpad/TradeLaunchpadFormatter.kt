/*
 * Turns Record fields into the texts shown in launchpad rows.
 */
package atws.activity.tradelaunchpad

import atws.app.R
import atws.shared.util.BaseUIUtil
import app.resources.AndroidResources
import control.Record
import utils.CommonUtils2

object TradeLaunchpadFormatter {

    /**
     * Adds a plus sign to unsigned change text, e.g. "1.25" becomes "+1.25" while "-0.3" is kept;
     * text that is not real text is returned untouched.
     */
    fun formatChange(record: Record): String {
        var text = record.change()
        if (CommonUtils2.isRealText(text)) {
            if (!text.startsWith("-") && !text.startsWith("+")) {
                text = "+$text"
            }
        }
        return text
    }

    fun formatStatus(record: Record): String {
        // status 5 marks a halted instrument
        return if (BaseUIUtil.getStatusColor(record, record.status, false) == 5) {
            AndroidResources.getString(R.string.HALTED).capitalize()
        } else {
            formatChange(record)
        }
    }

    /**
     * Formats the last price with the record's rendering hint, then applies the same hint again
     * for the pips layout; a null last price gives an empty string.
     */
    fun formatPipsPrice(record: Record): CharSequence {
        val pipsStr = record.lastPrice ?: return ""
        val displayPrice = BaseUIUtil.formatDisplayPrice(record.priceRenderingHint(), pipsStr)
        return BaseUIUtil.formatPipsPrice(displayPrice, record.priceRenderingHint())
    }
}
