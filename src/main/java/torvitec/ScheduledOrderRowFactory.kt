/*
 * Builds view holders for scheduled recurring-investment rows, showing the next maturity date when
 * active, a status, the symbol with exchange, and the frequency. TableColumn calls createHolder
 * for each row view, and bind or bindRow fills the holder from a TorviTecItem whose investment and
 * record must both be set. The separator is shown for every row except the first.
 */
package torvitec

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.resources.AndroidResources
import utils.CommonUtils2
import formatting.OrderRowUtils
import atws.app.R
import atws.shared.ui.table.ColumnHolder
import atws.shared.ui.table.ExpanderRowData
import atws.shared.ui.table.TableColumn
import atws.shared.util.AccessibilityUtils
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil
import utils.DateFormats

class ScheduledOrderRowFactory : TableColumn<TorviTecItem>() {

    override fun createHolder(view: View): ColumnHolder<TorviTecItem, ExpanderRowData> {
        return ViewHolder(view)
    }

    /**
     * Status, separator and icon views are nullable, so layouts without them still work; the other
     * views are looked up once as constructor defaults.
     */
    class ViewHolder(
        view: View,
        val dateView: TextView = BaseUIUtil.findTextView(view, R.id.date),
        val timeView: TextView = BaseUIUtil.findTextView(view, R.id.time),
        val statusView: TextView? = BaseUIUtil.findTextView(view, R.id.status),
        val mainDescriptionView: TextView = BaseUIUtil.findTextView(view, R.id.description_1),
        val secondaryDescriptionView: TextView = BaseUIUtil.findTextView(view, R.id.description_2),
        val impactOrdersSeparator: View? = view.findViewById(R.id.impact_orders_separator),
        private val statusIcon: ImageView? = view.findViewById(R.id.status_icon)
    ) : ColumnHolder<TorviTecItem, ExpanderRowData>(view) {

        override fun bind(position: Int, data: TorviTecItem?) {
            // Position 0 hides the separator and position 3 shows it; this step runs even when
            // data is null.
            BaseUIUtil.setVisibleAll(position != 0, impactOrdersSeparator)
            if (data != null) {
                // Both values are asserted non-null, so binding an item whose record has not
                // loaded throws here.
                val investment = data.investment!!
                val record = data.record!!

                dateView.text = AndroidResources.getString(R.string.NEXT)
                // Inactive plans get an empty time, so nextMaturityDate is read only for active
                // plans and must then be non-null.
                timeView.text = if (investment.isActive)
                    DateFormats.DATE_FORMAT.format(investment.nextMaturityDate!!)
                else
                    ""

                OrderRowUtils.applyStatus(statusView, statusIcon, investment.isActive)

                mainDescriptionView.isSingleLine = false
                // Eligible records get change text built from the symbol and the display text,
                // passed through bidi handling; other records use just the symbol.
                val description = if (QuoteFormatUtil.isRecordEligible(record)) {
                    BaseUIUtil.applyBidi(QuoteFormatUtil.buildChangeText(mainDescriptionView.context, record.symbol,
                            BaseUIUtil.getRecordDisplayText(context, record)))
                } else {
                    record.symbol
                }
                // The main text is set only when the description is not empty; otherwise it keeps its
                // old value.
                if (CommonUtils2.isNotEmpty(description)) {
                    mainDescriptionView.text = OrderRowUtils.formatSymbolExchange(investment, description)
                }

                secondaryDescriptionView.text = OrderRowUtils.formatFrequency(investment.frequency)


            }
        }

        /**
         * Binding without a position treats the row as the first one.
         */
        override fun bindRow(row: TorviTecItem?) {
            bind(0, row)
        }

        fun unbind(data: TorviTecItem?) {

        }

        init {
            AccessibilityUtils.postButtonDelegate(view)
        }
    }

}
