/*
 * Renders the ribbon's element list in a RecyclerView and has a separate cell layout for each
 * element type. getItemViewType gives each element's type id, and onCreateViewHolder maps that id
 * to a holder class. onBindViewHolder then casts the element according to the holder it receives,
 * so these two mappings must stay in step. Taps on regular cells go to RibbonListener, which
 * PortfolioRibbonPresenter implements. Blank values are shown as a dash.
 */
package atws.activity.account

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.util.BaseUIUtil
import utils.LinkUtils

class RibbonAdapter(
    context: Context,
    private val listener: RibbonListener
) : ListAdapter<IRibbonElement, RibbonAdapter.RibbonViewHolder>(RibbonElementDiffCallback) {

    private val inflater = LayoutInflater.from(context)

    /**
     * Example: "  " becomes "-", while "0" is kept as it is.
     */
    private fun replaceBlankWithDash(value: String) = if (value.trim().isEmpty()) "-" else value

    override fun onBindViewHolder(holder: RibbonViewHolder, position: Int) {
        val element = getItem(position)
        // The casts depend on getItemViewType and onCreateViewHolder having paired this holder
        // with the matching element type.
        when (holder) {
            is RibbonCellViewHolder -> holder.bind(element as RegularRibbonElement)
            is FundsOnHoldViewHolder -> holder.bind(element as FundsOnHoldRibbonElement)
            is NlvAndPnlViewHolder -> holder.bind(element as NlvAndPnlMetricsRibbonElement)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RibbonViewHolder {
        return when (viewType) {
            IRibbonElement.RibbonElementType.REGULAR.id -> RibbonCellViewHolder(parent)
            IRibbonElement.RibbonElementType.FUNDS_ON_HOLD.id -> FundsOnHoldViewHolder(parent)
            IRibbonElement.RibbonElementType.NLV_AND_PNL_METRICS.id -> NlvAndPnlViewHolder(parent)
            else -> RibbonCellViewHolder(parent)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return currentList[position].elementType.id
    }

    inner class NlvAndPnlViewHolder(parent: ViewGroup) : RibbonViewHolder(parent, R.layout.portfolio_ribbon_nlv_and_pnl_list_element) {

        private val nlvContainer = itemView.findViewById<ViewGroup>(R.id.nlvContainer)

        private val nlvText: TextView = itemView.findViewById(R.id.tvNLV)

        private val nlvDetailsIcon: ImageView = itemView.findViewById(R.id.ivNLVDetails)

        private val pnlText: TextView = itemView.findViewById(R.id.tvDailyPnlAndPerc)

        private val unrealizedText: TextView = itemView.findViewById(R.id.tvUnrealizedValue)

        private val realizedText: TextView = itemView.findViewById(R.id.tvRealizedValue)

        fun bind(ribbonElement: NlvAndPnlMetricsRibbonElement) {
            nlvText.text = ribbonElement.nlvValue
            // Posts a layout request that runs after the current pass, once the new text is in
            // place.
            nlvText.post { nlvText.requestLayout() }

            LinkUtils.bindAccountAnnotate(
                nlvDetailsIcon,
                nlvContainer,
                ribbonElement.nlvAccountAnnotateData
            )

            pnlText.text =
                LinkUtils.buildColoredPair(itemView.context, ribbonElement.dailyPnlValue, ribbonElement.dailyPnlPercValue)

            // The text may show a dash, but the sign color is always computed from the raw value.
            realizedText.text = replaceBlankWithDash(ribbonElement.realizedPnlPercValue)
            realizedText.setTextColor(BaseUIUtil.getSignColor(ribbonElement.realizedPnlPercValue, itemView.context))

            unrealizedText.text = replaceBlankWithDash(ribbonElement.unrealizedPnlPercValue)
            unrealizedText.setTextColor(BaseUIUtil.getSignColor(ribbonElement.unrealizedPnlPercValue, itemView.context))
        }
    }

    inner class FundsOnHoldViewHolder(parent: ViewGroup) :
        RibbonViewHolder(parent, R.layout.portfolio_ribbon_funds_on_hold_cell) {

        private val complianceIcon: ImageView = itemView.findViewById(R.id.ivComplianceAnnotation)

        private val value: TextView = itemView.findViewById(R.id.tvValue)

        fun bind(ribbonElement: FundsOnHoldRibbonElement) {
            value.text = replaceBlankWithDash(ribbonElement.value)
            LinkUtils.bindAccountAnnotate(complianceIcon, itemView, ribbonElement.accountAnnotateData)
        }
    }

    abstract inner class RibbonViewHolder(parent: ViewGroup, layoutId: Int) :
        RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false))

    inner class RibbonCellViewHolder(parent: ViewGroup) : RibbonViewHolder(parent, R.layout.portfolio_ribbon_cell) {

        private val label: TextView = itemView.findViewById(R.id.tvLabel)

        private val value: TextView = itemView.findViewById(R.id.tvValue)

        private val complianceIcon: ImageView = itemView.findViewById(R.id.ivComplianceAnnotation)

        private fun onItemClick(view: View) {
            listener.onToggleRequested()
        }

        fun bind(ribbonElement: RegularRibbonElement) {

            // A placeholder keeps its space in the grid but is drawn fully transparent.
            itemView.alpha = if (ribbonElement.isPlaceHolder) 0f else 1f

            label.text = ribbonElement.portfolioRibbonData.longLabel

            value.text = replaceBlankWithDash(ribbonElement.value)

            LinkUtils.bindAccountAnnotate(complianceIcon, itemView, ribbonElement.accountAnnotateData)

            // Read again after the listener is set, so the background reflects the click state
            // this bind leaves.
            fun isContainerClickable(): Boolean = itemView.isClickable && !ribbonElement.isPlaceHolder

            // Setting the listener marks the view clickable, so the ripple background below is
            // applied on the first bind too. Placeholder cells take no clicks.
            if (ribbonElement.isPlaceHolder) {
                itemView.setOnClickListener(null)
                itemView.isClickable = false
            } else if (!isContainerClickable()) {
                itemView.isClickable = true
                itemView.setOnClickListener { view -> onItemClick(view) }
            }

            itemView.background = when {
                isContainerClickable() -> AppCompatResources.getDrawable(
                    itemView.context,
                    BaseUIUtil.resolveAttrResourceId(itemView.context, R.attr.selectableItemBackground)
                )
                else -> null
            }
        }
    }

    /**
     * Implemented by PortfolioRibbonPresenter, which toggles the dropdown only in the metrics
     * layout.
     */
    interface RibbonListener {

        fun onToggleRequested()
    }
}
