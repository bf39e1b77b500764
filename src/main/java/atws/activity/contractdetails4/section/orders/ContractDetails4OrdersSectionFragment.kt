/*
 * Lists the orders for one contract inside contract details, opens a bottom sheet for a tapped
 * active order, and reports order counts to the parent fragment through a shared
 * BottomSheetToHeaderViewModel. onAttach builds the section logic from the arguments before
 * anything else needs it. The subscription key carries the contract's conidExchange, so each
 * contract gets its own orders subscription. While the fragment is resumed, an extra listener on
 * the orders model pushes counts to the header, recomputes visibility and refreshes any open
 * sheet. The open sheet is found by the tag "ORDER_SHEET", and the row it shows is kept on the
 * subscription, so the sheet can be re-initialized on resume.
 */
package atws.activity.contractdetails4.section.orders

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.ContractDetailsOrderBottomSheet
import atws.activity.contractdetails.ContractDetailsTableAdapter
import atws.activity.contractdetails.SubscriptionHost
import atws.activity.contractdetails4.SectionDelegate
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.activity.orders.OrderActionsViewModel
import atws.app.R
import atws.impact.contractdetails3.sections.BaseContractDetailsOrdersFragment
import atws.impact.contractdetails3.sections.ContractDetailsOrderSubscription
import atws.shared.activity.base.BaseSubscription
import orders.OrderStatusChecker
import atws.shared.torvitec.TorviTecManager
import atws.shared.util.BaseUIUtil
import atws.shared.util.PortfolioUtils
import control.Control
import app.jaltavio.BaseOrdersModel
import app.jaltavio.LiveOrderRow
import app.jaltavio.TorviTecRow
import logic.BaseOrderRow
import orders.OrderTypeToken
import app.table.cells.ContractDetails4OrderSubscription
import app.table.cells.OrderStatusAdapter
import app.posttrade.LorreVikUtils
import app.resources.AndroidResources
import app.snapshot.OrdersTable
import utils.CommonUtils2

class ContractDetails4OrdersSectionFragment: BaseContractDetailsOrdersFragment(), SectionDelegate {
    override fun loggerName(): String = "ContractDetails4OrdersSectionFragment"

    /**
     * Set in onAttach; fragmentLogic() throws if it is read before then.
     */
    private var fragLogic: ContractDetails4SectionFragLogic? = null

    private var m_sectionTitle: View? = null

    private var m_sectionDivider: View? = null

    private var m_listContainer: View? = null

    private lateinit var m_headerViewModel: BottomSheetToHeaderViewModel

    fun fragmentLogic(): ContractDetails4SectionFragLogic =
        fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")

    override fun subscriptionManager(): SubscriptionHost? = fragmentLogic().subscriptionManager

    override fun getLayoutResId(): Int = R.layout.contract_details_4_orders_section

    /**
     * Runs on every orders model change while resumed. Recurring investments for the conid are
     * added to the total and open counts but not to the active count. The header counts are set
     * before handleVisibility, because it reads openCount.
     */
    private val m_extraListener = Runnable {
        val model = getOrCreateSubscription().ordersSubscription
        // Only rows that carry an order record are kept, because the sheet refresh matches rows by
        // order id.
        val list = model.rows.filterIsInstance<BaseOrderRow>().filter { it.orderRecord != null }

        // Investments are looked up for the conid of the record stored in onAttach. For example, 3
        // orders (1 active, 2 open) plus 2 investments give a total of 5, an active count of 1 and
        // an open count of 4.
        val investmentsCount = TorviTecManager.getInstance().getInvestmentsForConId(m_record!!.conId).size
        m_headerViewModel.orderCounts.value = BottomSheetToHeaderViewModel.OrderCounts(
            PortfolioUtils.countAllOrders(model) + investmentsCount,
            PortfolioUtils.countActiveOrders(model),
            PortfolioUtils.countOpenOrders(model) + investmentsCount,
        )
        handleVisibility()
        updateOrderBottomSheetIfNeeded(list)
    }

    /**
     * Needs both a row and the contract details data; if either is missing, or the row has no
     * order record, the method logs and leaves the sheet untouched. The sheet receives a boolean
     * that is true only when the LorreVik result, built from the currency, average-price presence,
     * order type token, contract record, filled size and the record's availability flag, is
     * AVAILABLE.
     */
    private fun initSheetFromOrder(row: LiveOrderRow?, sheet: ContractDetailsOrderBottomSheet) {
        if (row == null) {
            logger().err(".initSheetFromOrder can't init Order bottom sheet due row is null")
            return
        }
        val contractData = fragLogic?.contractDetailsData
            ?: run {
                logger().err(".initSheetFromOrder can't init Order bottom sheet due CD data is null")
                return
            }

        val record = row.orderRecord
        if (record != null) {
            val filledSize = record.filledSize
            val hasAvgPrice = record.cumFill != null
            val token = OrderTypeToken.fromCode(record.orderType)
            val lorreVikState = LorreVikUtils.buildLorreVikResult(
                row.currency,
                hasAvgPrice,
                token,
                m_record,
                filledSize,
                record.isLorreVikAvailable
            )

            sheet.updateOrder(row)
            sheet.initOrder(
                row,
                contractData,
                lorreVikState.availability == OrderActionsViewModel.OrderActionAvailability.AVAILABLE
            )
        } else {
            logger().err(".initSheetFromOrder can't initialize bottom sheet. Record is null")
        }
    }

    /**
     * Refreshes the open sheet only with the order whose id equals the row stored on the
     * subscription. Nothing happens if the activity is not available, no sheet is shown or no row
     * was stored.
     */
    private fun updateOrderBottomSheetIfNeeded(orders: List<BaseOrderRow>) {
        if (getActivityIfSafe() != null) {
            val fragment = childFragmentManager.findFragmentByTag("ORDER_SHEET")
            val rowInSubscription = (subscription as ContractDetails4OrderSubscription?)?.row
            if (fragment != null && rowInSubscription != null) {
                orders.forEach { order ->
                    if (CommonUtils2.equalObjects(order.orderId(), rowInSubscription.orderId())) {
                        (fragment as ContractDetailsOrderBottomSheet).updateOrder(order)
                    }
                }
            }
        }
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any
    ): ContractDetailsOrderSubscription {
        // Uses the section logic's contract details data, so this must run after onAttach.
        return ContractDetails4OrderSubscription(key, fragmentLogic(), fragmentLogic().contractDetailsData)
    }

    override fun createSubscriptionKeyImpl(
        className: String,
        parentKey: BaseSubscription.SubscriptionKey?,
        activityCount: Int
    ): BaseSubscription.SubscriptionKey {
        // Appending conidExchange keeps the subscriptions of different contracts under distinct
        // keys.
        return super.createSubscriptionKeyImpl(
            className + "_" + fragmentLogic().conidExchange,
            parentKey,
            activityCount
        )
    }

    override fun createOrdersAdapter(ordersModel: BaseOrdersModel<*>): OrdersTable {
        // Rows are drawn with this section's own order row layout.
        return ContractDetailsTableAdapter(activity, ordersModel, this, OrderStatusAdapter(), R.layout.contract_details_4_order_row)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        val parentFragment = requireParentFragment()
        // The view model is scoped to the parent fragment, so the header and this section share
        // one instance of counts, title mode and the selected row.
        m_headerViewModel = ViewModelProvider(parentFragment).get(BottomSheetToHeaderViewModel::class.java)
        return v
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Creates the subscription at creation time, so it already exists when the view and resume
        // code read it.
        getOrCreateSubscription()
    }

    override fun onAttach(context: Context) {
        // The logic and m_record are set before super.onAttach, so anything that base-class attach
        // code triggers can already reach them.
        val logic = ContractDetails4SectionFragLogic(requireArguments(), this)
        m_record = logic.contractDetailsData.record
        fragLogic = logic
        super.onAttach(context)
    }

    override fun removeDivider(): Boolean = false

    override fun onDestroyViewGuarded() {
        m_sectionTitle = null
        m_sectionDivider = null
        m_listContainer = null
        super.onDestroyViewGuarded()
    }

    override fun onViewCreatedGuarded(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        m_sectionTitle = view.findViewById(R.id.section_title)
        m_sectionDivider = view.findViewById(R.id.section_divider)
        m_listContainer = view.findViewById(R.id.list_container)

        // Tied to the view lifecycle, so title mode changes recompute visibility only while a view
        // exists.
        m_headerViewModel.titleMode.observe(viewLifecycleOwner) {
            handleVisibility()
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun handleVisibility() {
        if (m_headerViewModel.isOrdersMode()) {
            BaseUIUtil.setVisible(m_sectionTitle, false)
            // In orders mode, the list and divider are hidden only when exactly one order is open
            // and allocation data is enabled. For example, an open count of 1 hides them and posts
            // the first row to the header; an open count of 2 keeps them shown. The open count
            // includes investments.
            val shouldHideList = m_headerViewModel.orderCounts.value?.openCount == 1 && Control.getInstance().allocationDataHolder.isEnabled()
            BaseUIUtil.setVisible(m_listContainer, !shouldHideList)
            BaseUIUtil.setVisible(m_sectionDivider, !shouldHideList)
            if (shouldHideList && !getOrCreateSubscription().ordersSubscription.rows.isEmpty()) {
                // The header receives the first subscription row, cast to BaseOrderRow.
                m_headerViewModel.orderRow.value = getOrCreateSubscription().ordersSubscription.rows[0] as BaseOrderRow
            }
        } else {
            BaseUIUtil.setVisible(m_sectionTitle, true)
            BaseUIUtil.setVisible(m_listContainer, true)
            BaseUIUtil.setVisible(m_sectionDivider, true)
        }
    }

    override fun onResumeGuarded() {
        // The listener is added here and removed in onPauseGuarded, so counts and the sheet update
        // only while the fragment is resumed. A sheet that was restored by the child fragment
        // manager is re-initialized with the row stored on the subscription.
        getOrCreateSubscription().ordersSubscription.addListener(m_extraListener)
            val fragment = childFragmentManager.findFragmentByTag("ORDER_SHEET")
            val rowInSubscription = (subscription as ContractDetails4OrderSubscription?)?.row
            if (fragment != null && rowInSubscription != null) {
                initSheetFromOrder(rowInSubscription, fragment as ContractDetailsOrderBottomSheet)
            }
        super.onResumeGuarded()
    }

    override fun onPauseGuarded() {
        getOrCreateSubscription().ordersSubscription.removeListener(m_extraListener)
        super.onPauseGuarded()
    }

    override fun onLiveOrderClick(row: LiveOrderRow) {
        val baseActivity = getActivityIfSafe() ?: run {
            logger().err("onLiveOrderClick Error occurred. Activity is null")
            return
        }
        // Investment rows send an investment request and skip all order handling below.
        when (row) {
            is TorviTecRow -> {
                TorviTecManager.sendInvestmentIdRequest(
                    baseActivity,
                    row.investment.investmentId,
                    row.investment.accountId
                )
                return
            }
        }

        val record = row.orderRecord
        if (record != null) {
            // An order without conidex cannot be displayed, so the user gets a short toast
            // instead.
            if (CommonUtils2.isEmpty(record.conidex)) {
                logger().err(".onLiveOrderClick Click on order without conidExch: $record")
                Toast.makeText(
                    baseActivity,
                    AndroidResources.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // The order is opened only when it is active. Mutual fund buy legs go to the edit
            // screen; every other order opens the bottom sheet.
            if (OrderStatusChecker.isActive(record.orderStatusSymbol)) {
                if (record.isMfundBuyLeg) {
                    openOrderEditActivity(record, null)
                } else {
                    // Showing a dialog fragment after state is saved makes the fragment commit
                    // throw, so the click is only logged. The row is stored on the subscription
                    // after showing, so resume and model updates can find the sheet's order.
                    if (!childFragmentManager.isStateSaved) {
                        val bottomSheet = ContractDetailsOrderBottomSheet()
                        initSheetFromOrder(row, bottomSheet)
                        bottomSheet.show(childFragmentManager, "ORDER_SHEET")
                        (subscription as ContractDetails4OrderSubscription?)?.row = row
                    } else {
                        logger().err(".onLiveOrderClick bottom sheet dialog was not shown due childFragmentManager has been saved")
                    }
                }
            }
        } else {
            logger().err(".onLiveOrderClick can't open order. Record is null")
        }
    }

    override fun onCreateDialog(id: Int, args: Bundle?, activity: Activity): Dialog? {
        // 12 is the dialog confirming the cancel of the order shown in the bottom sheet
        if (id == 12) {
            // Without an open sheet there is nothing to cancel, so the request falls through to
            // the base class.
            val sheet = childFragmentManager.findFragmentByTag("ORDER_SHEET") as ContractDetailsOrderBottomSheet?
            if (sheet != null) {
                // The sheet is marked as having an active confirmation until the user answers. Yes
                // removes the dialog and cancels the order; No removes it and clears the mark.
                sheet.confirmCancelOrderDialogActive(true)
                return BaseUIUtil.create2ButtonDialog(
                    activity,
                    AndroidResources.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER),
                    R.string.YES,
                    R.string.NO,
                    Runnable {
                        activity.removeDialog(12)
                        sheet.cancelOrder()
                    },
                    Runnable {
                        activity.removeDialog(12)
                        sheet.confirmCancelOrderDialogActive(false)
                    }
                )
            }
        }
        return super.onCreateDialog(id, args, activity)
    }

}
