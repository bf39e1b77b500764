/*
 * A bottom sheet that shows one order row and offers modify, cancel and exit-strategy actions for
 * it. The row arrives through initOrder or updateOrder, either before or after the view exists, so
 * both those methods and onCreateViewGuarded bind whichever half is present. Cancelling is split
 * between a dialog with id 12 that the cancel button shows on the activity and cancelOrder, which
 * hands this sheet to an OrderCancelHelper as its CancelOrderListener. cancelStarted shows a
 * progress dialog, and the listener from cancelOrderProcessor closes it, shows any error and
 * dismisses the sheet. orderId, cancelIsAllowed and cancelOrder read m_orderRow with !!, so a row
 * must be set first.
 */
package atws.activity.contractdetails

import account.AllocationDataHolder
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.resources.AndroidResources
import atws.activity.base.BaseActivity
import atws.activity.contractdetails2.ContractDetailsActivity2
import atws.activity.futuredelivery.DeliveryIntentActivity
import atws.activity.orders.LorreVikActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.orders.BaseOrderEditFragment
import atws.shared.activity.orders.OrderCancelHelper
import atws.shared.activity.orders.ManualCancelTimeDialog
import atws.shared.ui.AlertDialogFragment
import atws.shared.ui.ProgressDialogFragment
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import atws.shared.util.RequestCodes
import app.snapshot.OrderStatusViewHolder
import logic.BaseOrderRow
import orders.OrderErrorResponse
import orders.OrderStatusChecker
import orders.OrderStatusListener
import app.text.CommonUtils2
import utils.Defaults

class ContractDetailsOrderBottomSheet : TwsBottomSheetDialogFragment(), OrderCancelHelper.CancelOrderListener {

    private var m_orderRow: BaseOrderRow? = null
    private var m_contractOrderViewHolder: OrderStatusViewHolder? = null
    /**
     * Kept so the cancel listener can close it; onAttach recovers it by PROGRESS_TAG after the
     * fragment is recreated.
     */
    private var m_progressDialog: ProgressDialogFragment? = null
    private var m_cdData: ContractDetailsModel? = null
    private var m_lorreVik: LinearLayout? = null
    /**
     * Null until initOrder runs; onCreateViewGuarded applies it only when set, and initOrder
     * applies it at once when the view already exists.
     */
    private var m_showExitTool: Boolean? = null
    /**
     * Set from outside through confirmCancelOrderDialogActive; when updateOrder closes the sheet,
     * it uses this flag to decide whether dialog 12 must be removed too.
     */
    private var m_confirmCancelOrderDialogActive: Boolean = false
    private val PROGRESS_TAG = "PROGRESS"
    private val ALERT_TAG = "ALERT"

    override fun onAttach(context: Context) {
        super.onAttach(context)
        m_progressDialog = childFragmentManager.findFragmentByTag(PROGRESS_TAG) as ProgressDialogFragment?
        val manualCancelTimeDialog = activity()?.supportFragmentManager?.findFragmentByTag("manualCancelTimeTag") as ManualCancelTimeDialog?
        manualCancelTimeDialog?.let {
            // A manual cancel time dialog found in the activity's fragment manager under
            // "manualCancelTimeTag" is passed to restoreDialogListener on a helper built for this
            // sheet instance.
            OrderCancelHelper(this).restoreDialogListener(it)
        }
    }

    /**
     * Before the view exists, the view holder and m_lorreVik are null and the ?. calls skip,
     * leaving the stored values for onCreateViewGuarded to apply.
     */
    fun initOrder(orderRow: BaseOrderRow, cdData: ContractDetailsModel, showExitTool: Boolean) {
        this.m_orderRow = orderRow
        m_contractOrderViewHolder?.bindRow(orderRow)
        this.m_cdData = cdData
        m_showExitTool = showExitTool
        m_lorreVik?.let { lorreVik ->
            BaseUIUtil.setVisible(lorreVik, showExitTool)
        }
    }

    fun updateOrder(row: BaseOrderRow) {
        // Close this sheet once the order has been cancelled or filled.
        val customer = Defaults.defaultState
        // Closing also needs the default state to be not ready or not active; in every other case
        // the new row is stored and rebound.
        if ((!customer.isReady() || !customer.isActive()) && (row.currency == "Cancelled" || row.currency == "Filled")) {
            // Calling dismiss after the state is saved would throw, so in that case the update is
            // dropped and the row is not rebound either.
            if (!isStateSaved) {
                dismiss()
                if (m_confirmCancelOrderDialogActive) {
                    // 12 is the id of the cancel confirmation dialog shown by the cancel button
                    activity?.removeDialog(12)
                    confirmCancelOrderDialogActive(false)
                }
            }

        } else {
            m_orderRow = row
            m_contractOrderViewHolder?.bindRow(row)
        }
    }

    override fun activity(): BaseActivity<out BaseSubscription<*>>? = activity as? BaseActivity<out BaseSubscription<*>>

    override fun dialogDismissListener(): DialogInterface.OnDismissListener? {
        return null
    }

    override fun negativeCalBack(): Runnable? {
        return null
    }

    override fun loggerName(): String = "ContractDetailsOrderBottomSheet"

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.cd_order_bottom_sheet, null)
        val orderRow = view.findViewById<View>(R.id.order_row)
        m_contractOrderViewHolder = OrderStatusViewHolder(orderRow, false)
        val modifyOrder = view.findViewById<LinearLayout>(R.id.modify_order)
        val cancelOrder = view.findViewById<LinearLayout>(R.id.cancel_order)
        m_lorreVik = view.findViewById<LinearLayout>(R.id.exit_strategy)
        if (m_orderRow != null) {
            m_contractOrderViewHolder?.bindRow(m_orderRow!!)
            val orderRecord = m_orderRow!!.getOrderRecord()
            if (null != orderRecord && orderRecord.hasNoSide()) {
                modifyOrder.findViewById<TextView>(R.id.modify_text).setText(R.string.MODIFY_INTENT)
                cancelOrder.findViewById<TextView>(R.id.cancel_text).setText(R.string.CANCEL_INTENT)
            }
        }
        // Every path that gets past the record and activity checks ends in dismiss; the two early
        // returns for a null record or activity leave the sheet open.
        modifyOrder.setOnClickListener {
            if (m_orderRow != null) {
                val orderRecord = m_orderRow!!.getOrderRecord()
                if (null == orderRecord) {
                    logger().err("modifyOrder.setOnClickListener click listener: can't process event. Record is null")
                    return@setOnClickListener
                } else {
                    val activity = activity
                    if (null == activity) {
                        logger().err("modifyOrder.setOnClickListener click listener: can't process event. Activity is null")
                        return@setOnClickListener
                    } else {
                        // An order without conidex cannot be shown, so the user gets a toast and
                        // the sheet still closes.
                        if (CommonUtils2.isEmptyText(orderRecord.conidex)) {
                            logger().err("modifyOrder.setOnClickListener Click on order without conidExch: $orderRecord")
                            Toast.makeText(activity, R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER, Toast.LENGTH_SHORT).show()
                        } else {
                            // Side-less orders take the delivery path: ContractDetailsActivity2
                            // handles them itself, another DeliveryCapableActivity opens
                            // DeliveryIntentActivity with the stored contract data, and any other
                            // host does nothing.
                            if (orderRecord.hasNoSide()) {
                                if (activity is ContractDetailsActivity2) {
                                    activity.onDeliveryIntent()
                                } else if (activity is DeliveryCapableActivity) {
                                    ContractDetailsActUtils.startActivityForRecord(
                                        activity,
                                        m_cdData?.record,
                                        m_cdData?.dataSource,
                                        DeliveryIntentActivity::class.java,
                                        null)
                                }
                            } else {
                                // The edit screen opens only for an active order; otherwise the
                                // click just dismisses.
                                if (OrderStatusChecker.isActive(orderRecord.getOrderStatusSymbol())) {
                                    val intentOrderEditActivity = BaseOrderEditFragment.getStartIntent(activity, orderRecord, true, null)
                                    roRwSwitchLogic().startRoRwSwitch(intentOrderEditActivity)
                                }
                            }
                        }
                    }
                }
            }
            dismiss()
        }
        cancelOrder.setOnClickListener {
            val activity = activity
            if (activity != null && m_orderRow != null) {
                // Unlike modify, the sheet is not dismissed here; it stays open while dialog 12 is
                // up, and updateOrder can later remove that dialog.
                RoRwSwitchLogic.startIfConnected(activity, null) { context ->
                    (context as Activity).showDialog(12)
                }
            }
        }

        // m_lorreVik was assigned above, so the !! here cannot fail.
        m_showExitTool?.let { BaseUIUtil.setVisible(m_lorreVik!!, it) }
        m_lorreVik!!.let { strategy ->
            strategy.setOnClickListener {
                val activity = activity
                val orderRow = m_orderRow
                // Both are read once into locals, so the click is ignored if either is missing,
                // and the lambda keeps the row it saw at click time.
                if (activity != null && orderRow != null) {
                    RoRwSwitchLogic.startIfConnected(activity, null) { context ->
                        val side = orderRow.letter
                        val intent = LorreVikActivity.createIntent(context, side)
                        // orderId() reads m_orderRow again when the lambda runs, not the captured
                        // orderRow.
                        intent.putExtra("atws.act.order.orderId", orderId())
                        intent.putExtra("atws.contractdetails.data", m_cdData?.dataSource)
                        (context as Activity).startActivityForResult(intent, RequestCodes.EXIT_STRATEGY_REQUEST_CODE)
                    }
                    // The sheet closes right after handing the start to startIfConnected; the
                    // intent is built from the context that call passes in.
                    dismiss()
                }
            }
        }

        return view
    }

    override fun orderId(): Long {
        // Throws a NullPointerException if no row has been set yet.
        return m_orderRow!!.orderId()
    }

    override fun cancelIsAllowed() : Boolean {
        return OrderStatusChecker.isCancellable(m_orderRow!!.currency)
    }

    override fun cancelOrderProcessor() : OrderStatusListener {
         // Both callbacks take the same three steps: close the progress dialog, show a non-empty
         // message in an alert, and dismiss the sheet.
         return object : OrderStatusListener {
            override fun onOrder(result: OrderErrorResponse?) {
                if (null != m_progressDialog && m_progressDialog!!.isAdded) {
                    m_progressDialog!!.dismiss()
                }
                // The alert appears only when CommonUtils2.isNotEmpty accepts the message, which
                // is read through ?. from a possibly null result.
                if (activity != null && CommonUtils2.isNotEmpty(result?.errorMessage)) {
                    val fragment = AlertDialogFragment()
                    fragment.arguments = AlertDialogFragment.createFragmentBundle(0, null, result!!.errorMessage,
                        AndroidResources.getString(R.string.OK), null)
                    // The alert goes on the activity's fragment manager rather than
                    // childFragmentManager, so it stays up after dismiss closes this sheet; the
                    // cast requires an AppCompatActivity host.
                    fragment.show((activity as AppCompatActivity).supportFragmentManager,
                        ALERT_TAG)
                }
                dismiss()
            }

            override fun onError(errorMsg: String) {
                m_progressDialog?.dismiss()
                if (activity != null && CommonUtils2.isNotEmpty(errorMsg)) {
                    val fragment = AlertDialogFragment()
                    fragment.arguments = AlertDialogFragment.createFragmentBundle(0, null, errorMsg, AndroidResources.getString(R.string.OK), null)
                    fragment.show((activity as AppCompatActivity).supportFragmentManager,
                        ALERT_TAG)
                }
                dismiss()
            }
        }
    }

    fun cancelOrder() {
        val cancelOrderHelper = OrderCancelHelper(this)
        // The account is looked up by the row's account value, and the flag is cleared once the
        // request has been handed to the helper, so updateOrder will not try to remove dialog 12
        // afterwards.
        cancelOrderHelper.cancelOrder(AllocationDataHolder.findAccountByIdOrName(m_orderRow!!.account))
        confirmCancelOrderDialogActive(false)
    }

    override fun cancelStarted() {
        if (activity != null) {
            // Each cancel shows a new progress dialog under PROGRESS_TAG in childFragmentManager,
            // where onAttach looks for it.
            m_progressDialog = ProgressDialogFragment()
            m_progressDialog!!.init(false, null)
            m_progressDialog!!.show(childFragmentManager, PROGRESS_TAG)
        } else {
            // Without an activity no progress dialog appears, and m_progressDialog keeps whatever
            // it held before.
            logger().err(".cancelStarted can't show progress dialog due fragment is not attached")
        }
    }

    fun confirmCancelOrderDialogActive(m_confirmCancelOrderDialogActive: Boolean) {
        // The parameter shares the field's name, so this. is what selects the field.
        this.m_confirmCancelOrderDialogActive = m_confirmCancelOrderDialogActive
    }

    companion object {
        const val TAG = "ORDER_SHEET"

    }

}
