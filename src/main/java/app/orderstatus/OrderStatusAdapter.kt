/*
 * Shows the order status color key as a list: the adapter takes the fixed color-to-label pairs
 * from OrderStatusColors once, and each row tints its swatch with the pair's hex color and shows
 * the pair's string resource as its label.
 */
package app.orderstatus

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import utils.inflate2

class OrderStatusAdapter : RecyclerView.Adapter<OrderStatusAdapter.OrderStatusViewHolder>() {
    /**
     * Read once per adapter and kept in the map's insertion order, so row positions follow that
     * order.
     */
    private val statusItems: List<Pair<String, Int>> = OrderStatusColors.getStatusList()
    override fun onBindViewHolder(holder: OrderStatusViewHolder, position: Int) {
        holder.bindStatus(statusItems[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderStatusViewHolder {
        return OrderStatusViewHolder(parent)
    }

    override fun getItemCount(): Int {
        return statusItems.size
    }

    class OrderStatusViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate2(R.layout.impact_order_status_color_item)) {
        private val colorView: ImageView = itemView.findViewById(R.id.order_status_color)
        private val definitionView: TextView = itemView.findViewById(R.id.order_status_definition)
        fun bindStatus(orderStatusDescription: Pair<String, Int>) {
            // The pair's first value is a hex string such as "#3399CC", which parseColor turns
            // into a single-color tint.
            ImageViewCompat.setImageTintList(
                    colorView,
                    ColorStateList.valueOf(Color.parseColor(orderStatusDescription.first))
            )
            definitionView.setText(orderStatusDescription.second)
        }
    }



}
