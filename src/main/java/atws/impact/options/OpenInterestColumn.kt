package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * The open interest of the underlying.
 */
class OpenInterestColumn(container: View) : ImpactOptionChainFragment.MarketDataValue(R.string.OPEN_INTEREST, container) {
    override fun formatValue(record: Record): String? = record.getOpenInterest()
}
