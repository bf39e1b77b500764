/*
 * Drives order preview and entry outside a regular screen, acting both as the subscription logic
 * and as its own order status listener. The init block builds an OrderRequestBuilder with
 * callbacks from createOrderCallbacks, then a BaseOrderSubscriptionLogic on that builder, which
 * serves rule requests, preview data and the current record. Requests are built from orderData and
 * the conid fields through OrderRequests. Preview data and order completion reach the screen only
 * through getFragment, and only when it is an OrderPreviewBottomSheetDialogFragment.
 */
package orders2

import android.app.Activity
import android.view.View

import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.orders.BaseOrderSubscriptionLogic
import atws.shared.activity.orders.OrderActivityListener
import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.activity.orders.OrderRequestBuilder
import atws.shared.activity.orders.OrderStatusListener
import atws.shared.activity.orders.OrderSubscriptionLogic
import atws.shared.orders.preview.OrderPreviewBottomSheetDialogFragment

import account.AllocationAccount
import control.Control
import control.Record
import orders.parcel.OrderInstrument
import feedback.state.OrderPreview.OrderPreviewResponse
import orders.OrderRequest2
import orders.OrderRulesResponse
import orders.OrderSubmitMessage
import utils.CommonUtils2

import java.util.concurrent.atomic.AtomicBoolean

class OrderEntryActivity(key: BaseSubscription.SubscriptionKey?, record: Record, shortcut: Char) : OrderSubscriptionLogic<Activity>(key), OrderStatusListener {
    var conidExchange: String? = null
    var price: String? = null
    var side: Char? = null
    var targetConidEx: String? = null

    var isSubmitting = false

    var rules: OrderRulesResponse? = null
    var orderData: OrderDataParcelable? = null
    var previewData: OrderPreviewResponse? = null
    private var pendingOrderId: Long? = null
    var memo: String? = null
    var preset: OrderInstrument? = null

    /**
     * Cleared in onOrderSubmitted2.
     */
    val submitFlag = AtomicBoolean(false)
    private var orderController: OrderRequestBuilder<Activity>
    private val previewController: BaseOrderSubscriptionLogic

    /**
     * Null when there is no current record or it has no contract details.
     */
    val previewStatus: Boolean?
        get() = currentRecord()?.contractDetails?.isLiquid

    companion object {}

    override fun clearFailedOrderState() {

    }

    /**
     * Returns the listener the OrderRequestBuilder reports to; most of its callbacks do nothing,
     * and findViewById always returns null.
     */
    fun createOrderCallbacks(): OrderActivityListener {
        return object : OrderActivityListener {
            override fun getActivity(): Activity {
                return activity()
            }

            override fun <T : View?> findViewById(id: Int): T? {
                return null
            }

            /**
             * Ignores the isSubmitting argument; the request uses this object's isSubmitting
             * field.
             */
            override fun createOrderRequest(isSubmitting: Boolean): OrderRequest2 {
                return buildOrderRequest()
            }

            override fun onOrderSubmitted(orderId: Long?) {}
            override fun orderRequestFailed(status: String?) {}

            override fun processOrderRules(rulesResponse: OrderRulesResponse?, autoFill: Char) {}
            override fun updateMainOrderFromOrderData() {}

            override fun onOrderPreviewData(previewData: OrderPreviewResponse?) {
                // The preview is stored before the fragment is told, so the fragment can read
                // previewData when onOrderPreview runs.
                this@OrderEntryActivity.previewData = previewData

                getFragment()?.onOrderPreview()
            }
        }
    }

    /**
     * orderData must be set before this is called, or the non-null assertion throws; a non-empty
     * targetConidEx selects a swap request, otherwise a regular one.
     */
    fun buildOrderRequest(): OrderRequest2 {
        val request = if (hasTargetConidEx()) {
            OrderRequests.createSwapOrderRequest(
                orderData!!, conidExchange, targetConidEx)
        } else {
            // The builder's shortcut, set in init, is passed as the order side, so it must be
            // non-null here.
            OrderRequests.createOrderRequest(
                orderData!!, conidExchange, orderController.getShortcut()!!, isSubmitting
            )
        }
        // The memo is applied to swap and regular requests alike.
        request.memo = memo
        return request
    }

    /**
     * A null orderId is stored and passed on as -1.
     */
    override fun onWarningsPassed(orderId: Long?, transmitId: Long?) {
        pendingOrderId = orderId ?: -1L
        val activityState: ActivityState = object : ActivityState() {
            override fun runOnActivity(activity: Activity) {
                // The fragment is looked up inside runOnActivity, when the action runs;
                // conidExchange and side must be set by then if a preview fragment is showing.
                val fragment: OrderPreviewBottomSheetDialogFragment? = getFragment()
                if (fragment != null) {
                    fragment.onOrderDone(conidExchange!!, orderId ?: -1L, side!!)
                }
            }
        }
        activityState.startAction()
    }

    override fun getFragment(): OrderPreviewBottomSheetDialogFragment? {
        val fragment = super.getFragment()
        // Any other fragment type yields null, so callers can ignore screens that are not order
        // previews.
        return if (fragment is OrderPreviewBottomSheetDialogFragment) fragment else null
    }

    fun hasTargetConidEx(): Boolean {
        return CommonUtils2.isNotEmpty(targetConidEx)
    }

    fun requestInitialRules() {
        previewController.requestInitialRules()
    }

    /**
     * Marks the logic subscribed before asking for rules.
     */
    fun initSubscription() {
        setSubscribed(true)
        previewController.requestInitialRules()
    }

    fun supportsPreview(): Boolean {
        return true
    }

    fun selectedAccount(): AllocationAccount? {
        return Control.getInstance().account
    }

    fun currentRecord(): Record? {
        return previewController.record
    }

    override fun onWarningsReceived(orderId: Long?, transmitId: Long?, isCancellation: Boolean) {}
    fun refreshInitialRules() {
        previewController.refreshInitialRules()
    }

    override fun refreshState() {}

    override fun onOrderSubmitted2() {
        submitFlag.set(false)
    }

    override fun onRulesLoaded(entries: Map<String, OrderSubmitMessage.OrderWarning>?, proceedOrderId: Long?, confirmOrderId: Long?, msg: String?) {
        // Received rules and warnings are passed to showWarnings unchanged.
        showWarnings(entries, proceedOrderId, confirmOrderId, msg)
    }

    override fun onClearMessage() {
        // Clearing a message asks for the initial rules again.
        previewController.requestInitialRules()
    }

    /**
     * Kotlin runs this block after all the property initializers above. The builder must be
     * created before previewController, which wraps it, and callbacks that read previewController
     * must not run before it is assigned.
     */
    init {
        orderController = OrderRequestBuilder(this, this, createOrderCallbacks())
        orderController.setRecord(record)
        orderController.setShortcut(shortcut)
        previewController = object : BaseOrderSubscriptionLogic(orderController) {
            override fun handlePreviewData(previewData: OrderPreviewResponse?) {
                // Preview data goes to the base logic's viewActivity listener, which through
                // createOrderCallbacks stores it and notifies the preview fragment.
                viewActivity.onOrderPreviewData(previewData)
            }
        }
    }
}
