package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * The ex-dividend date of the underlying.
 */
class ExDividendColumn(container: View) : ImpactOptionChainFragment.MarketDataValue(R.string.EX_DIVIDEND_DATE, container) {
    override fun formatValue(record: Record): String? = record.getExDividendDate()
}
