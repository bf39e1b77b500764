package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * The historical volatility of the underlying.
 */
class HvColumn(container: View) : ImpactOptionChainFragment.MarketDataValue(R.string.HV, container) {
    override fun formatValue(record: Record): String? = record.getHistoricalVolatility()
}
