/*
 * Shows either a balances table or a warning message for an order preview response, and reports to
 * the listener whether the table is loaded with no warnings. onBindData hides the progress view,
 * shows the table group and passes true only when the response has no order info. onUnavailable
 * takes the response's first comment as the warning. showWarning falls back to a generic server
 * error text and always passes false.
 */
package app.ui.amount

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import app.resources.AndroidResources
import atws.app.R
import atws.impact.converter.ImpactConverterFragment
import feedback.state.OrderPreview.OrderPreviewResponse
import java.text.NumberFormat
import utils.CommonUtils2

class ImpactBalancesHolder(view: View, private val tableChangeListener: (isDataLoadedAndNoWarnings: Boolean) -> Unit) : ConversionBalanceHolder(view) {

    override fun createNumberFormat(): NumberFormat {
        return ImpactConverterFragment.currencyFormatter()
    }

    /**
     * Runs before the view lookups below, because Kotlin runs initializers in declaration order,
     * so it may touch only superclass fields. Both balances read "0" until data is bound.
     */
    init {
        fromCurrentBalance.text = "0"
        toCurrentBalance.text = "0"
    }

    private val myBalanceProgress = view.findViewById<View>(R.id.balance_progress)
    private val myTableGroup = view.findViewById<Group>(R.id.table_group)
    private val myWarningMessage = view.findViewById<TextView>(R.id.warning_message)
    private val myBalancesLabel = view.findViewById<TextView>(R.id.balances_label)

    override fun onUnavailable(impactResponse: OrderPreviewResponse?) {
        // A null response or an empty comment list gives an empty string, which showWarning then
        // replaces with the generic error text.
        val warning = if (impactResponse != null && CommonUtils2.isNotEmptyCollection(impactResponse.comments)) impactResponse.comments.first() else ""
        showWarning(warning)
    }

    override fun onBindData(impactResponse: OrderPreviewResponse) {
        myBalanceProgress.visibility = View.GONE
        myTableGroup.visibility = View.VISIBLE
        myWarningMessage.visibility = View.GONE
        myBalancesLabel.setText(R.string.BALANCES)
        // For example, a response with no order info passes true. Any order info passes false, so
        // the listener does not treat the table as clean.
        tableChangeListener.invoke(impactResponse.getOrderInfo() == null)
    }

    fun showWarning(warning: String?) {
        // Both null and empty text count as empty here.
        val warningMessage = if (CommonUtils2.isEmptyText(warning)) AndroidResources.getString(R.string.ERROR_COMMUNICATING_WITH_SERVER) else warning
        myBalanceProgress.visibility = View.GONE
        myBalancesLabel.setText(R.string.WARNING)
        tableChangeListener.invoke(false)
        myWarningMessage.visibility = View.VISIBLE
        myWarningMessage.text = warningMessage
    }
}
