package atws.impact.options

import android.view.View
import atws.app.R
import control.Record

/**
 * The average daily volume of the underlying.
 */
class VolumeAvgColumn(container: View) : ImpactOptionChainFragment.MarketDataValue(R.string.VOLUME_AVG, container) {
    override fun formatValue(record: Record): String? = record.getAvgVolume()
}
