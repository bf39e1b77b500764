/*
 * Shows the bid price together with the bid size as a two-part text column, with both parts in the
 * theme's blue.
 */
package atws.impact.options

import android.content.Context
import app.columnids.MarketField
import utils.CommonUtils2
import atws.app.R
import atws.shared.util.BaseUIUtil
import control.ColumnDataSource
import control.Record

class BidSizeColumn(name: String?, order: Int) : ImpactTextColumn(name, order, R.string.BID_BID_SIZE) {

    override fun getFieldIds(): Array<Int> {
        return arrayOf(MarketField.BID_PRICE, MarketField.BID_SIZE)
    }

    override fun primaryText(rec: ColumnDataSource): String {
        rec as Record
        val volume = rec.bidSize
        // A size of "40" becomes "x40"; a blank size leaves this part empty.
        if (CommonUtils2.isNotBlank(volume)) return "x$volume"
        return ""
    }

    override fun extractText(rec: ColumnDataSource?): String = (rec as Record).bid

    /**
     * The primary and secondary parts use the same blue theme color.
     */
    override fun primaryColor(rec: ColumnDataSource, context: Context): Int? = BaseUIUtil.getThemeColor(context, R.attr.impact_blue)

    override fun secondaryColor(rec: ColumnDataSource, context: Context): Int? = BaseUIUtil.getThemeColor(context, R.attr.impact_blue)

}
