/*
 * Shows account metric titles with their descriptions in a RecyclerView. The list of string
 * resource pairs is fixed once at construction, based on the HSBC global trader only flag. Each
 * row binds one pair's title and description.
 */
package app.impact2

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import control.AllowedFeatures
import utils.inflate2

class ImpactMetricsAdapter: RecyclerView.Adapter<ImpactMetricsAdapter.MetricsViewHolder>() {

    /**
     * Each pair holds a title resource id and a description resource id, kept in display order.
     */
    val metrics = ArrayList<Pair<Int, Int>>()

    /**
     * The flag is read only here, so a later change does not alter an adapter that already exists.
     * With the flag set there are three rows: total value, the HSBC invested title and buying
     * power with the HSBC description. Without it there are four rows, adding cash after invested.
     */
    init {
        val hsbcGlobalAccount = AllowedFeatures.isHsbcGlobalTraderOnly()
        metrics.add(Pair(R.string.PIECHART_TOTAL_VALUE, R.string.IMPACT_ACCOUNT_METRICS_TOTAL_VALUE_DESC))
        if (hsbcGlobalAccount) {
            metrics.add(Pair(R.string.IMPACT_NAVMENU_ACCOUNT_INVESTED_HSBC, R.string.IMPACT_ACCOUNT_METRICS_INVESTED_DESC))
        } else {
            metrics.add(Pair(R.string.IMPACT_NAVMENU_ACCOUNT_INVESTED, R.string.IMPACT_ACCOUNT_METRICS_INVESTED_DESC))
            metrics.add(Pair(R.string.PORTFOLIO_CASH_ROW_CASH, R.string.IMPACT_ACCOUNT_METRICS_CASH_DESC))
        }
        if (hsbcGlobalAccount) {
            metrics.add(Pair(R.string.BUYING_POWER, R.string.IMPACT_ACCOUNT_METRICS_BUYING_POWER_DESC_HSBC))
        } else {
            metrics.add(Pair(R.string.BUYING_POWER, R.string.IMPACT_ACCOUNT_METRICS_BUYING_POWER_DESC))
        }
    }

    override fun onBindViewHolder(holder: MetricsViewHolder, position: Int) {
        holder.bindMetrics(metrics[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MetricsViewHolder = MetricsViewHolder(parent)

    override fun getItemCount(): Int = metrics.size

    class MetricsViewHolder(parentView: ViewGroup) : RecyclerView.ViewHolder(parentView.inflate2(R.layout.impact_account_metrics_item)) {

        val titleView : TextView = itemView.findViewById(R.id.title)
        val descriptionView : TextView = itemView.findViewById(R.id.description)

        /**
         * Both ints are passed to setText as string resource ids, not as text.
         */
        fun bindMetrics(metrics: Pair<Int, Int>) {
            titleView.setText(metrics.first)
            descriptionView.setText(metrics.second)
        }

    }

}
