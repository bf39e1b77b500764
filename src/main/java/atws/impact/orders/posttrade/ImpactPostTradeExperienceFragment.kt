/*
 * Shows the outcome of a just-placed order: a status icon and text, the order description, size
 * and fills, and buttons to cancel, modify, view trades, open a recurring investment or dismiss.
 * The host activity is reached through m_provider, which must be set before activity() or the
 * button handlers run. onViewCreatedGuarded creates the subscription from the fragment arguments,
 * then binds the views. updateOrderData then reads the subscription's order data and moves
 * m_subscribeState, which the base class shares, between SUBSCRIBED, SUCCEEDED and FAILED. A
 * failure reported through orderRequestFailed hides the order-specific rows and shows a submit
 * error, and onResumeGuarded applies it again.
 */
package atws.impact.orders.posttrade

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.impact.posttrade.ActivityHost
import app.impact.posttrade.ImpactPostTradeExperienceSubscription
import app.resources.AndroidResources
import utils.CommonUtils2
import utils.StringUtils

import atws.activity.base.BaseActivity
import atws.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet
import atws.activity.orders.BasePostTradeExperienceFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.orders.OrderCancelHelper
import atws.shared.torvitec.TorviTecManager

import account.AllocationAccount

import control.Record

import orders.OrderStatusChecker
import orders.editor.ConfirmDialog

class ImpactPostTradeExperienceFragment : BasePostTradeExperienceFragment<ImpactPostTradeExperienceSubscription>() {

    // region Init

    var m_provider : ActivityHost? = null
    /**
     * Read from the arguments in onViewCreatedGuarded. When true, the modify button stays hidden,
     * both at setup and on every updateOrderData.
     */
    private var m_openedFromSwap = false

    // endregion

    // region Views

    private lateinit var m_sizeAndFills : TextView
    private lateinit var m_orderStatusDescription : TextView
    private lateinit var m_orderDescription : TextView
    private lateinit var m_done : View
    private lateinit var m_torviTec : View
    private lateinit var m_torviTecText : TextView
    private lateinit var m_torviTecNextOccurrence : TextView
    private lateinit var m_modifyOrder : View
    private lateinit var m_cancelOrder : View
    private lateinit var m_transactionHistory : View

    // endregion

    // region Abstract methods implementation

    override fun loggerName() = "ImpactPostTradeExperienceFragment"

    /**
     * If m_provider is null, the safe call yields null, and casting that to the non-null
     * BaseActivity type throws.
     */
    override fun activity(): BaseActivity<*> = m_provider?.activity() as BaseActivity<*>

    /**
     * With no subscription the elvis falls back to false, so cancelling is refused.
     */
    override fun cancelIsAllowed() = getSubscription()?.canPreviewOrder() ?: false

    override fun cancelOrderProcessor() = getSubscription()

    override fun cancelStarted() {
        getSubscription()?.onCancelStarted()
    }

    /**
     * The first extra value, when present, is cast to the subscription's Bundle. No extras give a
     * new empty Bundle.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    override fun createSubscription(key : BaseSubscription.SubscriptionKey, vararg extraData : Any?) =
            ImpactPostTradeExperienceSubscription(createSubscriptionKey(), if (extraData.isNotEmpty()) extraData[0] as Bundle else Bundle())

    /**
     * The bottom sheet goes into the child fragment manager and appears only when the given
     * trigger matches.
     */
    override fun displayCESIfNeeded() { BaseCustomerEffortScoreBottomSheet.showIfTriggerMatches("367669969", childFragmentManager) }

    // endregion

    // region Dialogs

    override fun onCreateDialog(dialogId: Int, bundle: Bundle?, activity: Activity): Dialog? {
        // The positive action runs cancelOrder. The negative action removes the dialog, so the
        // next showDialog builds a new one. Other ids go to the base class.
        return if (dialogId == D_CONFIRM_CANCEL_) {
            ConfirmDialog(activity, { cancelOrder() }, { activity.removeDialog(D_CONFIRM_CANCEL_) })
        } else {
            super.onCreateDialog(dialogId, bundle, activity)
        }
    }

    // endregion

    // region Fragment callbacks

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = R.layout.impact_post_trade_experience_fragment
        val result = inflater.inflate(layoutId, container, false)
        return result
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // The subscription is created before the views are bound. The fragment arguments pass
        // through as extra data, which is where createSubscription takes its Bundle.
        getOrCreateSubscription(arguments)

        m_cancelOrder = view.findViewById(R.id.cancel_order)
        // A click only opens the confirmation dialog. The actual cancel happens in cancelOrder
        // from that dialog.
        m_cancelOrder.setOnClickListener { showDialog(D_CONFIRM_CANCEL_) }

        // Missing arguments or a missing key both give false.
        m_openedFromSwap = arguments?.getBoolean("atws.activity.impact.preview.opened_from_swap_order") ?: false

        m_modifyOrder = view.findViewById(R.id.modify_order)
        if (m_openedFromSwap) {
            m_modifyOrder.visibility = View.GONE
        } else {
            m_modifyOrder.apply {
                setOnClickListener {
                    // Without a provider the click does nothing. Otherwise the host is dismissed
                    // first, and the edit screen is then started with its status mode extra set to
                    // false.
                    m_provider?.let { provider ->
                        provider.onDismiss()
                        provider.activity().startActivity(createModifyOrderIntent().putExtra("impact.orderedit.orderstatus_mode", false))
                    }
                }
            }
        }

        m_transactionHistory = view.findViewById(R.id.transaction_history)
        m_transactionHistory.setOnClickListener { m_provider?.activity()?.startActivity(createViewTradesIntent()) }

        m_torviTec = view.findViewById(R.id.recurring_investment)
        m_torviTecText = view.findViewById(R.id.recurring_investment_text)
        m_torviTecNextOccurrence = view.findViewById(R.id.recurring_investment_next_occurrence)
        m_done = view.findViewById(R.id.done)
        // Done only asks the provider to dismiss. A null provider makes it a no-op.
        m_done.setOnClickListener { m_provider?.onDismiss() }
        m_orderStatusDescription = view.findViewById(R.id.order_status_description)
        m_orderDescription = view.findViewById(R.id.order_description)
        m_sizeAndFills = view.findViewById(R.id.order_fill_quantity)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Calls orderRequestFailed made earlier take effect again when the fragment resumes.
        applyFailStateIfNeeded()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // endregion

    fun orderRequestFailed() {
        // The views are lateinit, so calling this before onViewCreatedGuarded binds them throws
        // UninitializedPropertyAccessException.
        m_subscribeState = OrderStatusRequest.FAILED
        applyFailStateIfNeeded()
    }

    private fun applyFailStateIfNeeded() {
        // Does nothing unless the state is FAILED. Every order-specific row and action is hidden,
        // leaving the error text and the Done button.
        if (m_subscribeState == OrderStatusRequest.FAILED) {
            updateOrderStatusIcon(OrderIconStatus.FAILED)
            m_orderStatusDescription.setText(R.string.ERR_ORDER_SUBMIT)
            m_orderDescription.visibility = View.GONE
            m_sizeAndFills.visibility = View.GONE
            m_cancelOrder.visibility = View.GONE
            m_modifyOrder.visibility = View.GONE
            m_transactionHistory.visibility = View.GONE
        }
    }

    /**
     * The cancel is sent only when a subscription exists and its order data is valid. Otherwise an
     * error is logged and nothing is sent. The order's account is cast to AllocationAccount.
     */
    private fun cancelOrder() {
        val orderCancelHelper = OrderCancelHelper(this)
        getSubscription()?.let { subscription ->
            subscription.orderEntryData?.takeIf { it.isValid() }?.let { order ->
                orderCancelHelper.cancelOrder(order.account as AllocationAccount)
            } ?: utils.CommonUtils2.logErrorMessage("PostTradeExperienceFragment.cancelOrder failed: no activity or order data is missing")
        } ?: utils.CommonUtils2.logErrorMessage("PostTradeExperienceFragment.cancelOrder failed: no activity or order data is missing")
    }

    override fun updateFromRecord(record: Record) {
        super.updateFromRecord(record)
        // Runs after the base update so the recurring-investment row reflects the same record.
        updateTorviTec(record)
    }

    /**
     * With no valid order data, the loading icon shows. With valid data, the status string drives
     * the icon and buttons. For example, "Filled" gives the FILLED icon, shows trade history and
     * hides modify. "PendingCancel" gives the CANCELLED icon and hides both modify and trade
     * history.
     */
    fun updateOrderData() {
        val order = getSubscription()?.orderEntryData
        if (order == null || !order.isValid()) {
            // A recorded failure is kept rather than overwritten by SUBSCRIBED, so the failed icon
            // stays.
            if (m_subscribeState == OrderStatusRequest.FAILED) {
                updateOrderStatusIcon(OrderIconStatus.FAILED)
            } else {
                m_subscribeState = OrderStatusRequest.SUBSCRIBED
                updateOrderStatusIcon(OrderIconStatus.LOADING)
            }
        } else {
            m_subscribeState = OrderStatusRequest.SUCCEEDED

            // The status is converted to a string so it can be compared with the literal status
            // names below.
            val status = CommonUtils2.safeToString(order.getStatus())
            val isFilled = StringUtils.objectsEqual("Filled", status)
            val isCancelled = StringUtils.objectsEqual("Cancelled", status)
            val isCancelledOrPending = isCancelled || StringUtils.objectsEqual("PendingCancel", status)

            updateOrderStatusIcon(if (isFilled) OrderIconStatus.FILLED else if (isCancelledOrPending) OrderIconStatus.CANCELLED else OrderIconStatus.SUBMITTED)

            val reason = CommonUtils2.nullToEmpty(order.statusReason())
            // A status reason from the order takes precedence over the generic "order has status"
            // text.
            if (CommonUtils2.isNotEmpty(reason)) {
                m_orderStatusDescription.setText(reason)
            } else {
                m_orderStatusDescription.setText(String.format(AndroidResources.getString(R.string.ORDER_HAS_STATUS), status))
            }

            // Falls back to the plain description when the contract-qualified one is null or
            // empty.
            var description = CommonUtils2.nullToEmpty(order.orderDescriptionWithContract())
            if (CommonUtils2.isEmpty(description)) {
                description = CommonUtils2.nullToEmpty(order.description())
            }
            m_orderDescription.setText(description)
            m_sizeAndFills.setText(CommonUtils2.nullToEmpty(order.sizeAndFills()))
            // Cancel visibility depends only on OrderStatusChecker, not on the filled or cancelled
            // flags.
            m_cancelOrder.visibility = if (OrderStatusChecker.isCancellable(status)) View.VISIBLE else View.GONE
            m_transactionHistory.visibility = if (isFilled) View.VISIBLE else View.GONE
            m_modifyOrder.visibility = if (m_openedFromSwap || isCancelledOrPending || isFilled) View.GONE else View.VISIBLE
        }
    }

    override fun updateTorviTec(record: Record?) {
        // Visibility is always set. Labels and the click listener are set only when a record
        // exists and the manager has loaded data.
        val showTorviTec = showTorviTec(record)
        m_torviTec.visibility = if (showTorviTec) View.VISIBLE else View.GONE
        if (record != null && !TorviTecManager.getInstance().isEmptyOrLoading) {
            val conid = record.contract.conId
            // The earliest existing investment for the contract chooses the label: manage if one
            // exists, create if none. The next-occurrence line is shown only for an existing one.
            val torviTec = TorviTecManager.getInstance().getEarliestInvestment(conid)
            m_torviTecText.text = AndroidResources.getString(if (torviTec != null) R.string.RI_MANAGE else R.string.RI_CREATE_V2)
            m_torviTecNextOccurrence.visibility = if (torviTec != null) View.VISIBLE else View.GONE
            m_torviTecNextOccurrence.text = TorviTecManager.formatNextMaturityDate(torviTec)
            // The click listener is attached only on this loaded path, so before data arrives the
            // row does not respond to clicks.
            m_torviTec.setOnClickListener { createOrModifyTorviTec() }
        }
    }

    companion object {

        // Dialogs
        const val D_CONFIRM_CANCEL_ = 12

        /**
         * Returns a bare instance. The caller supplies the arguments and sets m_provider.
         */
        fun create() = ImpactPostTradeExperienceFragment()
    }

}
