package app.pricepanel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.app.R
import atws.shared.activity.orders.OrderUtils
import atws.shared.util.BaseUIUtil
import control.Record
import app.resources.AndroidResources
import utils.CommonUtils2

/**
 * Interface for the Impact price panel modes.
 */
interface PricePanel {

    /**
     * Sets the title shown in the price label.
     *
     * @param title the title.
     */
    fun setTitle(title: String?)

    /**
     * Updates the price panel with new snapshot data.
     *
     * @param snapshotRecord the snapshot record.
     */
    fun updateSnapshot(snapshotRecord: Record)

    /**
     * Sets the click listener of the panel's reload controls.
     * @param listener listener to be invoked.
     */
    fun setReloadListener(listener: View.OnClickListener)

    /**
     * Updates the price panel with a new [Record] data.
     *
     * @param record the record.
     */
    fun updateFromRecord(record: Record?)

    companion object Factory {
        /**
         * Creates a new PricePanel instance.
         *
         * @param simplified `true` when the simplified mode should be applied.
         * @param context context used for inflating the panel.
         * @param pricePanelContainer the container for the view.
         */
        fun create(simplified: Boolean, context: Context?, pricePanelContainer: ViewGroup): PricePanel {
            // Both layouts are inflated with attachToRoot false and then added by hand. The panel
            // is then looked up by R.id.pricePanel inside the container, so each layout must
            // define that id.
            return if (simplified) {
                val view = LayoutInflater.from(context).inflate(R.layout.impact_price_panel_simplified, pricePanelContainer, false)
                pricePanelContainer.addView(view)
                SimplePricePanel(pricePanelContainer.findViewById(R.id.pricePanel))
            } else {
                val view = LayoutInflater.from(context).inflate(R.layout.impact_price_panel, pricePanelContainer, false)
                pricePanelContainer.addView(view)
                ExpandedPricePanel(pricePanelContainer.findViewById(R.id.pricePanel))
            }
        }
    }

    /**
     * Common utility functions to be used from the implemented panels.
     */
    object PricePanelDefaults {

        /**
         * The panel argument is not used; it is kept so every implementation calls these helpers
         * the same way. Without a last price the result is the N/A string. Otherwise the price is
         * coloured by its change and wrapped for bidi.
         */
        fun formatLastPrice(@Suppress("UNUSED_PARAMETER") panel: PricePanel, record: Record): CharSequence {
            val priceText = record.lastPrice;
            return if (CommonUtils2.isNotNull(priceText)) {
                val closePrice = record.close()
                // When there is a close price, the last price is formatted through
                // formatCurrencyAmount with the close price as the reference. Otherwise the raw
                // text is shown.
                val priceToShow: String? = if (CommonUtils2.isNotNull(closePrice)) {
                    OrderUtils.formatCurrencyAmount(closePrice, true, priceText, "")
                } else priceText
                record.change.let {
                    BaseUIUtil.applyBidi(BaseUIUtil.applyColor(BaseUIUtil.getPriceColor(record, it, false), priceToShow.toString()))
                }
            } else {
                AndroidResources.getString(R.string.N_A)
            }
        }

        /**
         * Like formatLastPrice but without colouring. A null or empty price gives N/A.
         */
        fun formatPriceText(@Suppress("UNUSED_PARAMETER") panel: PricePanel, priceText: String?, closePriceText: String?): CharSequence {
            return if (CommonUtils2.isNotNull(priceText)) {
                BaseUIUtil.applyBidi (if (CommonUtils2.isNotNull(closePriceText)) {
                    OrderUtils.formatCurrencyAmount(closePriceText, true, priceText, "")
                } else priceText)
            } else {
                AndroidResources.getString(R.string.N_A)
            }
        }

        /**
         * Puts the " x " separator before the quantity, or after it in right-to-left layouts. For
         * example, "100" becomes " x 100", or "100 x " in RTL. A null quantity gives an empty
         * string.
         */
        fun formatQuantityLabel(@Suppress("UNUSED_PARAMETER") panel: PricePanel, quantity: String?): String {
            return if (CommonUtils2.isNotNull(quantity)) {
                if (BaseUIUtil.isRtl())
                    quantity + " x "
                else
                    " x " + quantity
            } else {
                ""
            }
        }
    }
}
