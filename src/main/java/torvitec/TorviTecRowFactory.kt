/*
 * Builds view holders for recurring-investment rows that show the symbol, exchange text,
 * instruction, a scheduled or canceled status, and the next date. Each holder looks up its five
 * text views once. bindRow fills them from a TorviTecItem whose investment and record must both be
 * set, and a null item leaves the views unchanged.
 */
package torvitec

import android.view.View
import android.widget.TextView
import formatting.OrderRowUtils
import atws.app.R
import atws.shared.ui.table.ColumnHolder
import atws.shared.ui.table.ExpanderRowData
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import utils.DateFormats

class TorviTecRowFactory : TableColumn<TorviTecItem>() {

    override fun createHolder(view: View): ColumnHolder<TorviTecItem, ExpanderRowData> {
        return ViewHolder(view)
    }

    class ViewHolder(
        view: View,
        val symbolView: TextView = BaseUIUtil.findTextView(view, R.id.SYMBOL),
        val exchangeView: TextView = BaseUIUtil.findTextView(view, R.id.ADD_INFO),
        val instructionView: TextView = BaseUIUtil.findTextView(view, R.id.instruction),
        val statusView: TextView = BaseUIUtil.findTextView(view, R.id.status),
        val dateView: TextView = BaseUIUtil.findTextView(view, R.id.next_occurrence_date)
    ) : ColumnHolder<TorviTecItem, ExpanderRowData>(view) {

        override fun bindRow(data: TorviTecItem?) {
            data?.let {
                val investment = it.investment!!
                val record = it.record!!

                symbolView.text = record.symbol
                exchangeView.text = BaseUIUtil.getRecordDisplayText(context, record)
                instructionView.text = OrderRowUtils.formatInstruction(investment)
                // Active plans show the scheduled label and inactive plans show canceled; only
                // active plans read nextMaturityDate, which must then be non-null.
                statusView.setText(if (investment.isActive) R.string.RI_SCHEDULED else R.string.CANCELED)
                dateView.text = if (investment.isActive)
                    DateFormats.DATE_FORMAT.format(investment.nextMaturityDate!!)
                else
                    ""
            }

        }

        fun unbind(data: TorviTecItem?) {

        }
    }

}
