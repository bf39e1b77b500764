package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * The volume weighted average price of the underlying.
 */
class VwapColumn(container: View) : ImpactOptionChainFragment.MarketDataValue(R.string.VWAP, container) {
    override fun formatValue(record: Record): String? = record.vwap
}
