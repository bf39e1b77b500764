/*
 * Shows the ask price together with the ask size as a two-part text column, with both parts in the
 * theme's red.
 */
package atws.impact.options

import android.content.Context
import app.columnids.MarketField
import utils.CommonUtils2
import atws.app.R
import atws.shared.util.BaseUIUtil
import control.ColumnDataSource
import control.Record

class AskSizeColumn(name: String?, order: Int) : ImpactTextColumn(name, order, R.string.ASK_ASK_SIZE) {

    override fun getFieldIds(): Array<Int> {
        return arrayOf(MarketField.ASK_PRICE, MarketField.ASK_SIZE)
    }

    override fun primaryText(rec: ColumnDataSource): String {
        rec as Record
        val volume = rec.askSize
        // A size of "25" becomes "x25"; a blank size leaves this part empty.
        if (CommonUtils2.isNotBlank(volume)) return "x$volume"
        return ""
    }

    override fun extractText(rec: ColumnDataSource?): String = (rec as Record).ask

    /**
     * The primary and secondary parts use the same red theme color.
     */
    override fun primaryColor(rec: ColumnDataSource, context: Context): Int? = BaseUIUtil.getThemeColor(context, R.attr.impact_red)

    override fun secondaryColor(rec: ColumnDataSource, context: Context): Int? = BaseUIUtil.getThemeColor(context, R.attr.impact_red)

}
