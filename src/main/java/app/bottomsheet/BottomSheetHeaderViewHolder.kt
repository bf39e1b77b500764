/*
 * Supplies the bottom-sheet header for the contract details screen by inflating the base header
 * from the layout chosen here and then looking up the order counter and pnl text views once in
 * createView. The two views are kept in fields for the bind calls that follow, so createView must
 * run before bindOrders or bindSummary has any effect. bindOrders shows the filled order count
 * only when it is above zero. bindSummary shows the pnl label only for the position title modes.
 */
package app.bottomsheet

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails4.BottomSheetHeaderView
import atws.app.R
import app.resources.AndroidResources
import control.AllowedFeatures

class BottomSheetHeaderViewHolder(parentFragment: Fragment, listener: BottomSheetHeaderView.SelectionListener) :
    BottomSheetHeaderView(parentFragment, listener) {
    private var orderCounterView: TextView? = null
    private var pnlView: TextView? = null

    override val layoutRes: Int
        get() = R.layout.contract_details_3_bottom_sheet_header

    /**
     * Partner edition builds get their own order row layout, and the check runs on each read.
     */
    override val orderRowLayoutRes: Int
        get() =
            if (AllowedFeatures.isPartnerEdition()) R.layout.impact_hsbc_order_row else R.layout.impact_cd_order_row

    override val ordersTitle: String
        get() = AndroidResources.getString(R.string.ORDERS_SLASH_TRADES)

    override fun createOrderTable(view: View): OrderRowHolder {
        return OrderRowHolder(view, false, null)
    }

    override fun createView(parent: ViewGroup): View {
        return super.createView(parent).also {
            orderCounterView = it.findViewById<TextView?>(R.id.order_counter)
            // The pnl view starts hidden, and bindSummary alone decides when it appears.
            pnlView = it.findViewById<TextView?>(R.id.pnl).also { tv -> tv?.visibility = View.GONE }
        }
    }

    override fun bindOrders(mode: BottomSheetToHeaderViewModel.TitleMode?, orderCounts: BottomSheetToHeaderViewModel.OrderCounts?) {
        // Example: a filledCount of 3 shows the counter with "3", while a filledCount of 0 or null
        // counts hide it.
        orderCounterView?.let {
            it.setVisibility(if (orderCounts != null && orderCounts.filledCount > 0)
                View.VISIBLE
            else
                View.GONE);
        }
        // When orderCounts is null, toString on the null result still sets text, but the step
        // above has already hidden the view in that case.
        orderCounterView?.text = orderCounts?.filledCount.toString()
    }

    override fun bindSummary(type: BottomSheetToHeaderViewModel.TitleMode?, orderDisplayData: BottomSheetToHeaderViewModel.OrderDisplayData?) {
        pnlView?.visibility = if (type === BottomSheetToHeaderViewModel.TitleMode.POSITION || type === BottomSheetToHeaderViewModel.TitleMode.PARTITIONED_POSITION)
            View.VISIBLE
        else
            View.GONE
        // Text is only replaced when display data is present, so a null call changes visibility
        // but leaves the previous label.
        orderDisplayData?.let { x ->
            pnlView?.let {
                it.text = BottomSheetHeaderView.buildTodayLabel(x, it.context, false)
            }
        };
    }
}
