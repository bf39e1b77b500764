/*
 * Shows an order-status bottom sheet that hosts a post-trade child fragment and owns the
 * ImpactPostTradeExperienceSubscription that child uses. The subscription is created lazily under
 * a key built from swapped contracts or a per-dialog id. It can also be taken over from a parent
 * subscription that already has a delegate with that key. Child fragments receive this dialog as
 * provider along with its arguments, and dialog-creation requests are forwarded to them. Dismissal
 * while the activity is still alive bumps the order-submit counter and, when the session is
 * offline, may show the complete-application sheet.
 */
package atws.impact.orders

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import atws.activity.base.BaseActivity
import atws.activity.base.BaseActivityDelegate
import atws.app.R
import atws.impact.dialogs.openaccount.ImpactCompleteApplicationBottomSheetDialog
import app.impact.posttrade.ActivityHost
import atws.impact.orders.posttrade.ImpactPostTradeExperienceFragment
import app.impact.posttrade.ImpactPostTradeExperienceSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.app.CounterMgr
import atws.shared.ui.TwsBottomSheetDialogFragment
import app.navigation.AppPlatformHolder
import java.util.UUID

class OrderStatusBottomSheetDialogFragment :
    TwsBottomSheetDialogFragment(),
    BaseActivityDelegate<FragmentActivity>,
    ActivityHost {

    /**
     * Null until getSubscription or attachAsDelegateToParent sets it; onDestroy clears it again.
     */
    private var m_subscription: ImpactPostTradeExperienceSubscription? = null

    /**
     * Cached by subscriptionKey, so the key is computed once per instance.
     */
    private var m_subscriptionKey: SubscriptionKey? = null
    private var m_openedFromSwapOrder = false

    private lateinit var m_content: View

    fun show(manager: FragmentManager) = super.show(manager, TAG)

    companion object {
        const val TAG = "OrderStatusBottomSheetDialogFragment"
        private const val INSTANCE_ID_ARG = "atws.impact.orders.order_status.instance_id"

        @JvmStatic
        fun newInstance(bundle: Bundle): OrderStatusBottomSheetDialogFragment {
            val dialogFragment = OrderStatusBottomSheetDialogFragment()
            dialogFragment.arguments = bundle
            return dialogFragment
        }
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        // The child gets the same arguments bundle, so it sees the order data and the stored
        // instance id.
        if (childFragment is ImpactPostTradeExperienceFragment) {
            childFragment.m_provider = this
            childFragment.arguments = arguments
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creates the subscription here unless attachAsDelegateToParent has already taken one over
        // from the parent.
        m_subscription = getSubscription()
        arguments?.let {
            m_openedFromSwapOrder = it.getBoolean("atws.activity.impact.preview.opened_from_swap_order")
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        m_content = inflater.inflate(R.layout.impact_order_status_bottom_sheet_dialog, container, false)
        return m_content
    }

    /**
     * Dismissal requested through the host interface goes through the normal fragment dismiss
     * path.
     */
    override fun onDismiss() {
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        val activity = activity()
        // The counter and the follow-up sheet are skipped when the activity is already going away,
        // because the sheet needs its fragment manager.
        if (!activity.isDestroyed && !activity.isFinishing) {
            CounterMgr.increase(CounterMgr.CounterType.ORDER_SUBMIT)

            // Offline counts as false when the platform holder is not initialized or has no
            // session controller.
            val isOffline = if (AppPlatformHolder.isInitialized()) {
                AppPlatformHolder.getSessionController()?.isOffline() ?: false
            } else false

            if (isOffline) {
                ImpactCompleteApplicationBottomSheetDialog.showIfNeeded(
                    activity.supportFragmentManager,
                    R.string.IMPACT_COMPLETEAPP_HEADLINE_1
                )
            }
        }

        // Runs last and runs every time, whether or not the activity is alive.
        super.onDismiss(dialog)
    }

    override fun getSubscription(): ImpactPostTradeExperienceSubscription {
        // Needs arguments; requireArguments throws if the dialog was created without a bundle.
        return m_subscription ?: run {
            val subscriptionKey = subscriptionKey()
            val subscription = ImpactPostTradeExperienceSubscription(subscriptionKey, requireArguments())
            m_subscription = subscription
            subscription
        }
    }

    override fun locateSubscription(): BaseSubscription<*>? {
        return m_subscription
    }

    override fun onDestroy() {
        super.onDestroy()
        m_subscriptionKey = null
        m_subscription = null
        // The children's post-trade subscriptions are collapsed with true after this dialog drops
        // its own references.
        for (fragment in childFragmentManager.fragments) {
            (fragment as? ImpactPostTradeExperienceFragment)?.getSubscription()?.collapse(true)
        }
    }

    fun subscriptionKey(): SubscriptionKey {
        if (m_subscriptionKey == null) {
            val swappedContracts = requireArguments().getString("atws.activity.impact.swap.swapped_contracts")
            val swappedContractsAgain = requireArguments().getString("atws.activity.impact.swap.swapped_contracts")
            // Dialogs for the same swap share one subscription key; without swapped contracts the
            // key carries an id kept in this dialog's arguments, so each such dialog has its own key.
            val subscriptionKey = if (swappedContracts != null) {
                "${TAG}:${swappedContracts}:${swappedContractsAgain}"
            } else {
                "${TAG}:${instanceId()}"
            }
            m_subscriptionKey = SubscriptionKey(subscriptionKey)
        }
        return m_subscriptionKey!!
    }

    private fun instanceId(): String {
        val args = requireArguments()
        // The generated id is written back into the arguments, so later calls, and a recreated
        // dialog restored with the same arguments, get the same key.
        return args.getString(INSTANCE_ID_ARG)
            ?: UUID.randomUUID().toString().also { args.putString(INSTANCE_ID_ARG, it) }
    }

    override fun attachAsDelegateToParent(parentSubscription: BaseSubscription<Activity?>) {
        val key = subscriptionKey()
        var subscription: ImpactPostTradeExperienceSubscription? = null
        // If several delegates share the key, the last one found is used.
        for (s in parentSubscription.getDelegates()) if (s.getKey() == key) {
            subscription = s as ImpactPostTradeExperienceSubscription
        }
        if (subscription == null) {
            // With no matching delegate, this dialog's own subscription is created if needed and
            // registered with the parent.
            parentSubscription.addDelegate(getSubscription())
        } else {
            m_subscription = subscription
        }
    }

    override fun findViewById(id: Int): View? = m_content.findViewById(id)

    /**
     * Throws a cast exception when the fragment is detached or its activity is not a BaseActivity.
     */
    override fun activity(): BaseActivity<*> = activity as BaseActivity<*>

    override fun getFragment(): Fragment = this

    override fun onResultCancel() {
    }

    override fun onCreateDialog(dialogId: Int, args: Bundle?, activity: Activity): Dialog? {
        // Returns the first non-null dialog built by a child delegate, in fragment-manager order,
        // or null if none builds one.
        childFragmentManager.fragments.forEach { fragment ->
            if (fragment is BaseActivityDelegate<*>) {
                val dialog = fragment.onCreateDialog(dialogId, args, activity)
                if (dialog != null) {
                    return dialog
                }
            }
        }
        return null
    }

    override fun onPrepareDialog(dialogId: Int, dialog: Dialog?, args: Bundle?): Boolean {
        // This dialog never handles dialog preparation itself.
        return false
    }
}
