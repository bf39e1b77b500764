package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * The implied volatility percentile of the underlying, shown on the expander row; the row stays
 * visible without a value since it opens the market data panel.
 */
class IvPercentileColumnOrExpander(container: View) : ImpactOptionChainFragment.MarketDataValue(R.string.OPTION_IV_PERCENTILE_, container, false) {
    override fun formatValue(record: Record): String? = record.impliedVolPercentile()
}
