/*
 * Renders one carbon offset transaction per list row: date, time, styled status and two
 * description lines. The row's pageType carries the carbon library. When the library knows the
 * transaction's type, the main line shows the type's name with a unit count derived from the tons.
 * Otherwise it shows the offset tonnage and the transaction's own description.
 */
package app.contracts

import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.orderstrades.TransactionStatus
import atws.shared.ui.table.ColumnHolder
import atws.shared.ui.table.ExpanderRowData
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import app.resources.AndroidResources
import app.ui.StatusFormatterHelper
import utils.DateFormats
import java.math.BigDecimal
import java.math.RoundingMode

class TransactionRowFactory: TableColumn<ContractRow>() {
    override fun createHolder(view: View): ColumnHolder<ContractRow, ExpanderRowData> {
        return TransactionRowHolder(view)
    }

    class TransactionRowHolder(
        view: View,
        val date: TextView = BaseUIUtil.findTextView(view, R.id.date),
        val time: TextView = BaseUIUtil.findTextView(view, R.id.time),
        val status: TextView = BaseUIUtil.findTextView(view, R.id.status),
        val mainDescription: TextView = BaseUIUtil.findTextView(view, R.id.description_1),
        val secondaryDescription: TextView = BaseUIUtil.findTextView(view, R.id.description_2),
        val separatorView: View? = view.findViewById(R.id.impact_orders_separator)
    ) : ColumnHolder<ContractRow, ExpanderRowData>(view) {

        override fun bind(index: Int, row: ContractRow?) {
            // Every row except the first shows the separator, so no line sits above the top row.
            BaseUIUtil.setVisibleAll(index != 0, separatorView)
            row?.let {
                val transaction = it.contract!!
                val carbonLibrary = it.pageType
                val transactionType = carbonLibrary?.types?.get(transaction.type)
                val formattedTransactionType: String
                val formattedEstimatedTons: String
                // The "OTHER" type always takes this plain path, even when the library lists it.
                if (transaction.type == "OTHER" || transactionType == null) {
                    mainDescription.text =
                        AndroidResources.getFormattedString(R.string.OFFSET_X_T_OF_CO2, transaction.amountTons)
                    secondaryDescription.text = transaction.description
                } else {
                    // Any type found in the library must carry a string resource here.
                    val stringResId: Int = transactionType.stringResId!!
                    formattedTransactionType = AndroidResources.getString(stringResId)
                    // The unit count is tons divided by tons per unit, kept to three decimals with
                    // HALF_DOWN rounding and computed from the values' string forms. For example,
                    // 2.5 tons at 0.5 per unit gives 5.000.
                    val estimatedTons = BigDecimal(transaction.amountTons.toString())
                        .divide(BigDecimal(transactionType.tonsPerUnit.toString()), 3, RoundingMode.HALF_DOWN)

                    // toBigInteger drops the fraction. For example, 1 ton at 0.3 per unit gives
                    // 3.333, which shows as "(x3)", or as "(3x)" in right-to-left layouts.
                    formattedEstimatedTons = if (BaseUIUtil.isRtl()) "(${estimatedTons.toBigInteger()}x)" else "(x${estimatedTons.toBigInteger()})"

                    // Right-to-left layouts put the count before the type name; otherwise the text
                    // reads "Type (x5)".
                    val text = if (BaseUIUtil.isRtl()) "$formattedEstimatedTons $formattedTransactionType" else "$formattedTransactionType $formattedEstimatedTons"
                    // This local shadows the status TextView only within this branch; the styling
                    // below uses the TextView.
                    val status = TransactionStatus.fromCode(transaction.status)

                    mainDescription.text = StatusFormatterHelper.formatStatusText(
                        getContext(),
                        text,
                        formattedEstimatedTons,
                        status!!.iconColor
                    )

                    secondaryDescription.text = AndroidResources.getFormattedString(
                        R.string.AMOUNT_WITH_CURRENCY_AND_TONS,
                        transaction.description,
                        transaction.amountTons
                    )
                }

                // Date and time both come from the same transaction date.
                date.text = DateFormats.DATE_FORMAT.format(transaction.date)
                time.text = DateFormats.TIME_FORMAT.format(transaction.date)

                // Runs on both description paths and styles the status view from the raw status
                // code.
                StatusFormatterHelper.styleStatus(status, transaction.status)
                status.visibility = View.VISIBLE

            }
        }

        override fun bindRow(row: ContractRow?) {}
    }
}
