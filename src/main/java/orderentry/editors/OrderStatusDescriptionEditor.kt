/*
 * Shows an order status description row whose info icon opens the status description screen.
 * Outside restricted mode the icon is clickable. Its parent's touch area is also widened after
 * every layout so the small icon is easier to hit. In restricted mode the icon gets no listeners
 * at all.
 */
package orderentry.editors

import android.content.Intent
import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import atws.impact.orders.orderstatus.ImpactOrderStatusDescriptionActivity
import atws.shared.activity.orders.OrderFieldsBuilder
import atws.shared.activity.orders.OrderParamValueHolder
import atws.shared.activity.orders.oe2.Oe2EditorType
import control.AllowedFeatures

/**
 * Order status description.
 */
class OrderStatusDescriptionEditor(orderParamItem: AbstractOrderEditor<OrderParamValueHolder<Void?>>, params: OrderFieldsBuilder<OrderParamValueHolder<Void?>>) : ImpactQuantityRow<OrderParamValueHolder<Void?>>(Oe2EditorType.ORDER_STATUS_DETAILS, orderParamItem, params) {

    val descriptionView: TextView? = root.findViewById<TextView>(R.id.order_status_description)
    val infoIcon: ImageView? = root.findViewById<ImageView>(R.id.order_status_info_icon)

    init {
        if (!AllowedFeatures.isRestrictedMode()) {
            infoIcon?.setOnClickListener { openStatusDescription(it) }

            // The hit rect changes whenever the icon is laid out again, so the enlarged touch area
            // is recomputed on each layout change.
            infoIcon?.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
                view.let {
                    val rect = Rect()
                    it.getHitRect(rect)
                    (it.parent as View).touchDelegate = TouchDelegate(rect.apply {
                        // The dimension is negated so inset enlarges the rect. For example, a 6px
                        // extension grows each edge outward by 6px.
                        val extension = -it.resources.getDimensionPixelSize(R.dimen.impact_logo_touch_extension)
                        inset(extension, extension)
                    }, it)
                }
            }

        }
    }
}

/**
 * Starts the description activity from the icon's context with no extras.
 */
private fun openStatusDescription(view: View) {
    view.context.startActivity(Intent(view.context, ImpactOrderStatusDescriptionActivity::class.java))
}
