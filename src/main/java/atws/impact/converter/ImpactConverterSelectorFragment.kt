/*
 * Base for the currency picker screens. Subclasses supply the adapter, layout manager, refresh
 * logic and selection handling, and this class inflates the shared recycler layout and wires them
 * to the subscription of the host ImpactCurrencyConverterActivity. The toolbar's expanded state is
 * saved to the instance bundle and restored from it. refreshData posts adapter refreshes to the UI
 * thread, and the fragment creates no subscription of its own.
 */
package atws.impact.converter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.currency.CashBalance
import atws.activity.base.BaseFragmentActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import control.Control
import subscription2.ImpactCurrencyConverterSubscription
import utils.CommonUtils2

/**
 * @see R.layout.impact_converter_to_from
 */
abstract class ImpactConverterSelectorFragment<T: RecyclerView.Adapter<*>> : ImpactConverterBaseFragment() {

    lateinit var m_recyclerView: RecyclerView

    /**
     * Defaults to expanded. It is overwritten from saved state in onCreateViewGuarded and reported
     * through toolbarExpanded.
     */
    var m_toolbarExpanded: Boolean = true

    abstract fun adapter(subscription: ImpactCurrencyConverterSubscription): T
    abstract fun layoutManager(): RecyclerView.LayoutManager

    abstract fun onCurrencySelected(item: CashBalance)
    abstract fun refreshAdapter(subscription: ImpactCurrencyConverterSubscription)

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.impact_converter_to_from, container, false)

        m_recyclerView = view.findViewById(R.id.recycler) as RecyclerView

        val activity = activity
        // The adapter and layout manager are attached only when the host is the converter
        // activity. Otherwise the recycler is left empty and an error is logged.
        if (activity is ImpactCurrencyConverterActivity) {
            m_recyclerView.adapter = adapter(activity.subscription)
            m_recyclerView.layoutManager = layoutManager()

            savedInstanceState?.let {
                m_toolbarExpanded = it.getBoolean(KEY_TOOLBAR_EXPANDED, true)
            }
        } else {
            CommonUtils2.logErrorMessage("ImpactConverterSelectorFragment onCreateViewGuarded() activity is not ImpactCurrencyConverterActivity")
        }

        return view
    }

    /**
     * Replaces the base implementation with a no-op.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // empty
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)

        // The state is stored only when the activity has a toolbar collapser. If the key is
        // missing, restoring falls back to expanded.
        baseActivity?.let {
            it.twsToolbarCollapser?.let {
                outState.putBoolean(KEY_TOOLBAR_EXPANDED, it.isExpanded)
            }

        }
    }

    /**
     * Single-account users get a shrinking toolbar, and everyone else gets no toolbar behavior.
     */
    override fun toolbarBehavior() =
        if (Control.getInstance().allocationDataHolder.isSingleAccount) {
            BaseFragmentActivity.ToolbarBehavior.SHRINK
        } else {
            BaseFragmentActivity.ToolbarBehavior.NONE
        }

    override fun toolbarExpanded() = m_toolbarExpanded

    /**
     * Data comes from the activity's converter subscription, so the base subscription is the null
     * one.
     */
    override fun createSubscription(subscriptionKey: BaseSubscription.SubscriptionKey, vararg params: Any?): BaseSubscription<*> =
        BaseSubscription.NULL_SUBSCRIPTION

    override fun refreshData(){
        activity?.let { activity ->
            if (activity is ImpactCurrencyConverterActivity) {
                // The isAdded check skips the refresh if the fragment was detached before the
                // posted runnable ran.
                activity.runOnUiThread {
                    if (isAdded){
                        refreshAdapter(activity.subscription)
                    }
                }
            }
        }
    }

    interface ClickListener {
        fun onCurrencyPicked(item: CashBalance?)
    }

    /**
     * Null picks are ignored. Non-null picks are forwarded to the subclass through
     * onCurrencySelected.
     */
    val m_clickListener = object : ClickListener {
        override fun onCurrencyPicked(item: CashBalance?) {
            item?.let {
                onCurrencySelected(it)
            }
        }
    }

    companion object {
        private const val KEY_TOOLBAR_EXPANDED = "toolbar_expanded"
    }
}
