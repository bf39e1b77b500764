package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * The implied volatility of the underlying.
 */
class IvColumn(container: View) : ImpactOptionChainFragment.MarketDataValue(R.string.IV, container) {
    override fun formatValue(record: Record): String? = record.getImpliedVolatility()
}
