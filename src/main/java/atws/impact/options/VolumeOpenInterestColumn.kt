/*
 * Shows an option's traded volume and its open interest as a two-part text column without
 * column-specific colors.
 */
package atws.impact.options

import android.content.Context
import app.columnids.MarketField
import atws.app.R
import control.ColumnDataSource
import control.Record

class VolumeOpenInterestColumn(name: String?, sortOrder: Int) : ImpactTextColumn(name, sortOrder, R.string.VOL_OP_INT) {

    override fun getFieldIds(): Array<Int> {
        return arrayOf(MarketField.VOLUME, MarketField.OPEN_INTEREST)
    }

    override fun extractText(rec: ColumnDataSource?): String {
        rec as Record
        // The volume is the main text, and open interest is supplied through primaryText.
        return rec.volume
    }

    /**
     * Both colors return null, so neither part gets a color from this column.
     */
    override fun primaryColor(rec: ColumnDataSource, context: Context): Nothing? = null

    override fun primaryText(rec: ColumnDataSource): String {
        rec as Record
        return rec.openInterest
    }

    override fun secondaryColor(rec: ColumnDataSource, context: Context): Nothing? = null

}
