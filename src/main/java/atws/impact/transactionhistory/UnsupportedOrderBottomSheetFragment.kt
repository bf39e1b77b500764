/*
 * Bottom sheet for an order or trade this app cannot handle: it shows the record's description,
 * time and a status-dependent message, and offers to open the full mobile app or, for an active
 * order, to cancel it. newInstance packs an OrderRecord into a parcelable ImpactTradeRecord in the
 * arguments, and onViewCreated reads it back into an ImpactSubscription. The cancel callbacks read
 * from that subscription when it exists and fall back to the arguments otherwise. The subscription
 * is built lazily under a key that combines this sheet's tag with the host activity's key.
 * attachAsDelegateToParent either reuses a matching delegate of the parent subscription or
 * registers this one.
 */
package atws.impact.transactionhistory

import account.AllocationDataHolder
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import atws.activity.base.AsyncActivityHost
import atws.activity.base.BaseActivity
import atws.activity.base.BaseActivityDelegate
import atws.activity.base.FragmentLogic
import atws.app.R
import atws.impact.app.unsupported.ImpactBaseUnsupportedBottomSheetDialog
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.orders.OrderCancelHelper
import atws.shared.ui.AlertDialogFragment
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import app.resources.AndroidResources
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.impact.ImpactTradeRecord
import app.impact.ImpactSubscription
import app.contract3.ComboContract
import app.contract3.ContractDescription2
import utils.CommonUtils2
import orders.OrderErrorResponse
import orders.OrderRecord
import orders.OrderStatusChecker
import orders.OrderStatusListener
import app.bottomsheet.OrderRowHolder

class UnsupportedOrderBottomSheetFragment : TwsBottomSheetDialogFragment(), BaseActivityDelegate<FragmentActivity>, OrderCancelHelper.CancelOrderListener {
    
    /**
     * Each lifecycle override below forwards to this helper after calling super.
     */
    private val m_logic = FragmentLogic(this)
    /**
     * Built once by subscriptionKey() and then cached until onDestroy clears it.
     */
    private var m_subscriptionKey: BaseSubscription.SubscriptionKey? = null
    /**
     * Set either by getSubscription or by adopting a matching parent delegate; while non-null it
     * is the preferred source for allocationId, cancelIsAllowed and orderId.
     */
    private var m_subscription: ImpactSubscription? = null
    private lateinit var m_content: View

    private lateinit var m_title: TextView
    private lateinit var m_subtitle: TextView
    private lateinit var m_message: TextView
    private lateinit var m_openIBKRMobilePrimary: Button
    private lateinit var m_openIBKRMobileSecondary: Button
    private lateinit var m_cancelOrder: Button
    /**
     * Tag used for the error alerts shown by cancelOrderProcessor.
     */
    private val  ALERT_TAG = "ALERT"

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Creates the subscription, and with it the key, before the view exists, so the
        // subscription is ready when onViewCreated stores the record.
        getSubscription()
        val view  = inflater.inflate(R.layout.impact_unsupported_order_bottom_sheet, container, false)
        m_content = view
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        m_subscription = null
        m_subscriptionKey = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        m_logic.onFragmentDestroy()
    }

    override fun onPause() {
        super.onPause()
        m_logic.onFragmentPause()
    }

    override fun onResume() {
        super.onResume()
        m_logic.onFragmentResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onSaveState()
    }

    override fun onStop() {
        super.onStop()
        m_logic.onFragmentStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The argument is only put in place by newInstance; a sheet created any other way fails
        // here.
        val orderRecord = requireArguments().getParcelable<ImpactTradeRecord>(EXTERNAL_ORDER_DATA)!!
        // Stores the record in the subscription so the later cancel callbacks can read it from the
        // model.
        getSubscription().setImpactModel(orderRecord)
        
        m_title = m_content.findViewById(R.id.uo_title)
        m_subtitle = m_content.findViewById(R.id.uo_subtitle)
        m_message = m_content.findViewById(R.id.uo_message)
        m_openIBKRMobilePrimary = m_content.findViewById(R.id.uo_open_ibkr_primary)
        m_openIBKRMobileSecondary = m_content.findViewById(R.id.uo_open_ibkr_secondary)
        m_cancelOrder = m_content.findViewById(R.id.uo_cancel_order)
        
        m_title.text = orderRecord.impactPrimaryDescription
        m_subtitle.text = orderRecord.formatTradeDateTime()

        val isActiveOrder = OrderStatusChecker.isActive(orderRecord.status)

        // An active status gives the order text; otherwise the exact status "Filled" gives the
        // trade text, and every other status gets the finished-order text.
        val messageId = if (isActiveOrder) R.string.IMPACT_UNSUPPORTED_ORDER_MESSAGE
        else if (orderRecord.status == "Filled") R.string.IMPACT_UNSUPPORTED_TRADE_MESSAGE
        else R.string.IMPACT_UNSUPPORTED_FINISHED_ORDER_MESSAGE
        
        // This contract description becomes the format argument of the chosen message.
        val messageFormatted = ContractDescription2.buildDescriptionSimple(ComboContract(orderRecord.conidEx), orderRecord.secType, orderRecord.symbol, orderRecord.exchange, orderRecord.currency, orderRecord.orderType, orderRecord.isPending)
        
        m_message.text = AndroidResources.getFormattedString(messageId, messageFormatted)
        
        // Both buttons get the same text and action; only their visibility differs, as set at the
        // end of this method.
        m_openIBKRMobilePrimary.text=ImpactBaseUnsupportedBottomSheetDialog.openATWSText()
        m_openIBKRMobilePrimary.setOnClickListener {
            ImpactBaseUnsupportedBottomSheetDialog.openATWSorGooglePlay(activity)
            dismissAllowingStateLoss()
        }

        m_openIBKRMobileSecondary.text=ImpactBaseUnsupportedBottomSheetDialog.openATWSText()
        m_openIBKRMobileSecondary.setOnClickListener {
            ImpactBaseUnsupportedBottomSheetDialog.openATWSorGooglePlay(activity)
            dismissAllowingStateLoss()
        }
        
        m_cancelOrder.setOnClickListener {
            val activity = activity
            if (activity != null) {
                // The cancel runs only through startIfLoggedIn, whose callback receives the
                // activity as it.
                RoRwSwitchLogic.startIfLoggedIn(activity) {
                    // The account comes from allocationId, which reads the subscription model or
                    // else the arguments.
                    OrderCancelHelper(this).cancelOrder(AllocationDataHolder.findAccountByIdOrName(allocationId()))
                    if (!isAdded) {
                        // No longer attached: dismiss the sheet found by tag among the first fragment's children
                        if (it is FragmentActivity) {
                            // Only the first fragment of the activity's manager is searched; an
                            // empty list skips the dismissal.
                            val fragments = it.supportFragmentManager.getFragments()

                            if (fragments.size > 0) {
                                val childFragments = fragments.get(0).getChildFragmentManager()
                                val orderDetBottomFragment = childFragments.findFragmentByTag(TAG)
                                if (orderDetBottomFragment != null) {
                                    (orderDetBottomFragment as BottomSheetDialogFragment).dismissAllowingStateLoss()
                                }
                            }

                        }
                    } else {
                        dismissAllowingStateLoss()
                    }
                }
            } else {
                // A click with no host activity is only logged, and nothing is cancelled.
                logger().err(" m_cancelOrder.clickListener can't cancel order. Activity is null")
            }
            
        }

        // Finished orders and trades get the primary button, and active orders get the secondary
        // one, each only when the parent package is present. Cancel is shown for every active
        // order.
        BaseUIUtil.setVisible(m_openIBKRMobilePrimary, !isActiveOrder && ImpactBaseUnsupportedBottomSheetDialog.hasParentATWSPackage())
        BaseUIUtil.setVisible(m_openIBKRMobileSecondary, isActiveOrder && ImpactBaseUnsupportedBottomSheetDialog.hasParentATWSPackage())
        BaseUIUtil.setVisible(m_cancelOrder, isActiveOrder)
    }

    /**
     * Prefers the subscription's model; `!!` throws if the subscription exists without a model.
     * With no subscription it falls back to the arguments and may be null.
     */
    private fun allocationId() = if (m_subscription != null) { m_subscription?.getImpactModel()!!.orderAccount } else { arguments?.getParcelable<ImpactTradeRecord>(EXTERNAL_ORDER_DATA)?.orderAccount }
    
    override fun onAttach(context: Context) {
        super.onAttach(context)
        m_logic.attachToParentSubscription()
    }

    /**
     * Null until getSubscription runs or a parent delegate is adopted.
     */
    override fun locateSubscription(): BaseSubscription<out Activity>? = m_subscription

    /**
     * Every delegate is scanned and the last one with an equal key wins. Reusing it lets a
     * recreated sheet with the same key join the existing delegate instead of adding a second one.
     * A matching delegate that is not an ImpactSubscription throws a ClassCastException.
     */
    override fun attachAsDelegateToParent(parentSubscription: BaseSubscription<Activity>) {
        val key = subscriptionKey()
        var delegate: ImpactSubscription? = null
        for (sub in parentSubscription.delegates) {
            if (sub.key == key) {
                delegate = sub as ImpactSubscription
            }
        }

        if (delegate == null) {
            // getSubscription builds the subscription if needed, and it is registered with the
            // parent.
            parentSubscription.addDelegate(getSubscription())
        } else {
            m_subscription = delegate
        }
    }

    override fun cancelStarted() = Unit

    /**
     * Allowed only for an active status, read from the same source allocationId uses. It is false
     * when there is neither a subscription nor an argument record.
     */
    override fun cancelIsAllowed(): Boolean =
        if (m_subscription != null) {
            OrderStatusChecker.isActive(m_subscription?.getImpactModel()!!.status)
        } else {
            arguments?.getParcelable<ImpactTradeRecord>(EXTERNAL_ORDER_DATA)?.let { OrderStatusChecker.isActive(it.status) } ?: false
        }

    /**
     * Returns the record's conid, taken from the subscription model or from the arguments, and
     * null when neither holds a record.
     */
    override fun orderId(): Long? =
        if (m_subscription != null) {
            m_subscription?.getImpactModel()!!.conid
        } else {
            arguments?.getParcelable<ImpactTradeRecord>(EXTERNAL_ORDER_DATA)?.conid
        }

    /**
     * Both outcomes show an alert only while attached and only when the text is non-empty, and
     * then dismiss the sheet. The host is cast to AppCompatActivity for its fragment manager.
     */
    override fun cancelOrderProcessor(): OrderStatusListener =
        object : OrderStatusListener {
            override fun onOrder(r: OrderErrorResponse?) {
                if (activity != null) {
                    if (CommonUtils2.isNotEmpty(r?.message)) {
                        val alertDialogFragment = AlertDialogFragment()
                        alertDialogFragment.arguments = AlertDialogFragment.createFragmentBundle(
                            0, null, r!!.message, AndroidResources.getString(R.string.OK), null
                        )
                        alertDialogFragment.show((activity as AppCompatActivity).supportFragmentManager, ALERT_TAG)
                    }
                }
                // The dismissal runs even when no activity is attached.
                dismiss()
            }

            override fun onError(error: String?) {
                if (activity != null) {
                    if (CommonUtils2.isNotEmpty(error)) {
                        val alertDialogFragment = AlertDialogFragment()
                        alertDialogFragment.arguments = AlertDialogFragment.createFragmentBundle(
                            0, null, error, AndroidResources.getString(R.string.OK), null
                        )
                        alertDialogFragment.show((activity as AppCompatActivity).supportFragmentManager, ALERT_TAG)
                    }
                }
                dismiss()
            }
        }

    override fun findViewById(id: Int): View? = m_content.findViewById(id)

    fun show(manager: FragmentManager) {
        // Shown under TAG, the same tag the detached cancel path uses to find this sheet again.
        super.show(manager, TAG)
    }

    companion object {

        @JvmStatic
        fun newInstance(orderDataRecord: OrderRecord) :UnsupportedOrderBottomSheetFragment  {
            val fragment=UnsupportedOrderBottomSheetFragment()
            var args=Bundle()
            args.putParcelable(EXTERNAL_ORDER_DATA, ImpactTradeRecord.create(
                orderDataRecord.key.toLong(),orderDataRecord.conidex,orderDataRecord.securityType,orderDataRecord.symbol,orderDataRecord.listingExchange,orderDataRecord.currency(),
                orderDataRecord.orderType, orderDataRecord.account,orderDataRecord.impactPrimaryDescription(),
                OrderRowHolder.orderTimeFormat.parse(orderDataRecord.orderTime).time, orderDataRecord.status,orderDataRecord.isEventTrading))

            fragment.arguments = args
            return fragment
        }
        private const val EXTERNAL_ORDER_DATA = "impact.unsupported.order.data"
        private const val TAG = "ImpactSwapBottomSheetDialogFragment"
    }

    /**
     * The remaining delegate hooks are no-ops or return null/false.
     */
    override fun dialogDismissListener(): DialogInterface.OnDismissListener? = null

    override fun onResultCancel() = Unit

    override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?): Boolean = false

    override fun negativeCalBack(): Runnable?  = null
    override fun activity(): BaseActivity<out BaseSubscription<*>>? = activity as? BaseActivity<out BaseSubscription<*>>
    override fun getFragment(): Fragment = this
    /**
     * Lazily created; later calls return the same instance until onDestroy drops it.
     */
    override fun getSubscription(): ImpactSubscription { 
        if (m_subscription == null) {
            m_subscription = ImpactSubscription(subscriptionKey())
        }
        return m_subscription!!
    }
    
    /**
     * Once attached, the key combines TAG with the host's key. If it is first requested before
     * attach it holds only TAG, and being cached it stays that way. A host that is not an
     * AsyncActivityHost causes a ClassCastException.
     */
    fun subscriptionKey(): BaseSubscription.SubscriptionKey {
        if (m_subscriptionKey == null) {
            val activity = activity

            m_subscriptionKey = if (activity != null) {
                val activitySubscriptionKey = (activity as AsyncActivityHost).createSubscriptionKey()

                BaseSubscription.SubscriptionKey(TAG, activitySubscriptionKey)
            } else {
                BaseSubscription.SubscriptionKey(TAG)
            }
        }

        return m_subscriptionKey!!
    }
}
