package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * The dividend amount of the underlying.
 */
class DividendColumn(container: View) : ImpactOptionChainFragment.MarketDataValue(R.string.DIVIDEND, container) {
    override fun formatValue(record: Record): String? = record.getDividendAmount()
}
