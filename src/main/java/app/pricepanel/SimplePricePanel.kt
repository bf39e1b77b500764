/*
 * Shows a single label and last price for the simplified panel mode. The info icon serves as the
 * reload control, and snapshot updates are ignored.
 */
package app.pricepanel

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import control.Record
import app.resources.AndroidResources

class SimplePricePanel(pricePanelView: View) : PricePanel {
    private val label : TextView = pricePanelView.findViewById(R.id.priceLabel)
    private val lastPriceView : TextView = pricePanelView.findViewById(R.id.lastPriceField)
    private val infoIcon : ImageView = pricePanelView.findViewById(R.id.priceInfoIcon)

    /**
     * A null title keeps the old label. Otherwise the label becomes the title, a space, then the
     * IMPACT_PRICE_X string.
     */
    override fun setTitle(title: String?) {
        title?.let {
            val labelText = "$title " + String.format(AndroidResources.getString(R.string.IMPACT_PRICE_X));
            label.text = labelText
        }
    }

    override fun updateSnapshot(snapshotRecord: Record) {
        // not used.
    }

    override fun setReloadListener(listener: View.OnClickListener) {
        infoIcon.setOnClickListener(listener)
    }

    fun formatLastPrice(record: Record): CharSequence {
        return PricePanel.PricePanelDefaults.formatLastPrice(this, record);
    }

    override fun updateFromRecord(record: Record?) {
        // A null record leaves the last price unchanged.
        record?.let { lastPriceView.text = formatLastPrice(it)}
    }
}
