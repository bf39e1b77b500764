package atws.impact.options

import android.view.View
import atws.app.R
import control.Record
import utils.CommonUtils2

/**
 * Today's open and the prior close of the underlying, as "open / close"; empty while neither is
 * known.
 */
class OpenCloseColumn(container: View) : ImpactOptionChainFragment.MarketDataValue(R.string.OPEN_CLOSE, container) {
    override fun formatValue(record: Record): String? {
        val open = record.getOpen()
        val close = record.getPriorClose()
        return if (CommonUtils2.isEmpty(open) && CommonUtils2.isEmpty(close)) "" else "${open ?: ""} / ${close ?: ""}"
    }
}
