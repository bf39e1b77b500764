/*
 * Shows a static list of order-status definitions in a RecyclerView, with a custom divider between
 * rows. The fragment returns the null subscription, so it takes no live data, and the adapter
 * supplies the rows itself. All setup happens in onViewCreatedGuarded, after the layout holding
 * the RecyclerView has been inflated.
 */
package atws.impact.orders.orderstatus

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.orderstatus.OrderStatusAdapter
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription

class ImpactOrderStatusDescriptionFragment : BaseFragment<BaseSubscription<*>>() {

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        //no-op
    }

    override fun createSubscription(subscriptionKey: BaseSubscription.SubscriptionKey, vararg arguments: Any?): BaseSubscription<Activity> {
        // No data feed is needed, so the shared null subscription is returned and not a new one.
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_order_status_description_fragment, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        val orderStatusRecyclerView = view.findViewById<RecyclerView>(R.id.order_status_definitions)
        // The adapter is built with no arguments, so it supplies its own rows.
        val adapter = OrderStatusAdapter()
        orderStatusRecyclerView.adapter = adapter

        /**
         * Impact: Add Divider ItemDecoration for RecyclerView
         */
        val dividerItemDecoration = DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL)
        // This drawable replaces the decoration's default divider.
        val drawable = AppCompatResources.getDrawable(view.context, R.drawable.impact_preference_list_divider)
        // The !! throws a NullPointerException if the divider drawable cannot be resolved.
        dividerItemDecoration.setDrawable(drawable!!)
        orderStatusRecyclerView.addItemDecoration(dividerItemDecoration)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
