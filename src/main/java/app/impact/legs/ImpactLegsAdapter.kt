/*
 * Lists order legs in a RecyclerView, one row per Leg, and reports each user edit back through two
 * callbacks. Each row's delete, plus and minus buttons look up their current adapter position and
 * call removeLeg, incrementLegSize or decrementLegSize. Those methods change the adapter's own leg
 * list, fire the matching callback and then notify RecyclerView. setLegs replaces the whole list,
 * and refreshLegFor redraws one row when its Record's market data changes. In read-only mode the
 * buttons are hidden and no click handlers are attached.
 */
package app.impact.legs

import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import app.contract3.ComboContract
import app.resources.AndroidResources
import atws.app.R
import atws.impact.options.ImpactOptionChainSubscription
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil
import control.OrderSide
import control.Record
import utils.inflate2

/**
 * readOnly is fixed for the adapter's life and is read by every LegViewHolder when it is created.
 * The delete callback receives the removed leg record's conidEx, and the size callback receives
 * the leg's contract and its new size.
 */
class ImpactLegsAdapter(private val readOnly: Boolean,
                        private val m_onDeleteLegClickedListener: (String) -> Unit,
                        private val m_onLegSizeChangeListener: (ComboContract, Int) -> Unit) :
        RecyclerView.Adapter<ImpactLegsAdapter.LegViewHolder>() {

    /**
     * setLegs copies the caller's entries into this list, but the Leg objects themselves are
     * shared, so size changes made here are visible through the caller's Leg references.
     */
    private val legs: MutableList<Leg> = mutableListOf()

    override fun onBindViewHolder(holder: LegViewHolder, position: Int) = holder.bind(legs[position])
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LegViewHolder = LegViewHolder(this, parent)

    fun removeLeg(position: Int) {
        // The leg is removed before the callback runs, so the callback sees the list already
        // shortened; the notify uses the old position, where the removed row was.
        m_onDeleteLegClickedListener(legs.removeAt(position).record.conidEx)
        notifyItemRemoved(position)
    }

    fun decrementLegSize(position: Int) {
        val leg = legs[position]
        // Size never drops below 1. At size 1 the minus button does nothing: no callback fires and
        // the row is not redrawn. For example, 2 becomes 1, and then 1 stays 1.
        if (leg.size > 1) {
            leg.size -= 1
            m_onLegSizeChangeListener(leg.record.contract, leg.size)
            notifyItemChanged(position)
        }
    }

    fun incrementLegSize(position: Int) {
        val leg = legs[position]
        // No upper limit is applied; each click adds one and reports the new total.
        leg.size += 1
        m_onLegSizeChangeListener(leg.record.contract, leg.size)
        notifyItemChanged(position)
    }

    /**
     * Every row is rebound, because the old and new lists are not compared.
     */
    fun setLegs(legs: List<Leg>) {
        this.legs.clear()
        this.legs.addAll(legs)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = legs.size

    /**
     * Matches by Record equality and redraws only the first matching row; if the record belongs to
     * no leg, nothing happens.
     */
    fun refreshLegFor(record: Record) {
        legs.size.let {
            for (i in 0 until it) {
                if (legs[i].record == record) {
                    notifyItemChanged(i)
                    break
                }
            }
        }
    }

    /**
     * Views are looked up once per holder. Click listeners read bindingAdapterPosition at click
     * time instead of a stored position, so they stay correct after removals shift the rows.
     */
    class LegViewHolder(adapter: ImpactLegsAdapter, parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate2(R.layout.impact_option_details_bottom_sheet_leg_row)) {
        private val deleteButton: ImageView
        private val descriptionView: TextView
        private val priceView: TextView
        private val plusMinusGroup: View
        private val plusButton: View
        private val minusButton: View

        init {
            descriptionView = itemView.findViewById(R.id.leg_description)
            priceView = itemView.findViewById(R.id.leg_price)
            deleteButton = itemView.findViewById(R.id.delete_leg)
            plusMinusGroup = itemView.findViewById(R.id.impact_plus_minus_container)
            plusButton = plusMinusGroup.findViewById(R.id.size_plus)
            minusButton = plusMinusGroup.findViewById(R.id.size_minus)

            // With the delete button and stepper gone, the description gets a start margin of
            // impact_m instead.
            if (adapter.readOnly) {
                deleteButton.visibility = View.GONE
                plusMinusGroup.visibility = View.GONE
                val lp = descriptionView.layoutParams as ViewGroup.MarginLayoutParams
                lp.marginStart = AndroidResources.getDimensionPixels(R.dimen.impact_m)
                descriptionView.layoutParams = lp
            } else {
                // NO_POSITION is skipped, so a click on a row that is being removed or laid out
                // does nothing instead of indexing out of range.
                deleteButton.setOnClickListener {
                    bindingAdapterPosition
                            .takeIf { it != RecyclerView.NO_POSITION }
                            ?.let { adapter.removeLeg(it) }
                }
                plusButton.setOnClickListener {
                    bindingAdapterPosition
                            .takeIf { it != RecyclerView.NO_POSITION }
                            ?.let { adapter.incrementLegSize(it) }
                }
                minusButton.setOnClickListener {
                    bindingAdapterPosition
                            .takeIf { it != RecyclerView.NO_POSITION }
                            ?.let { adapter.decrementLegSize(it) }
                }
            }
        }

        /**
         * Builds the text from side, size and contract description, for example the side name
         * followed by "2 " and the description, with only the side name coloured. The price bubble
         * shows the ask or the bid in the same side colour.
         */
        fun bind(leg: Leg) {
            val sideText: String
            @ColorInt
            val sideColor: Int
            var priceText: String?
            val priceBgRes: Int
            // Any mode other than BUY takes the sell branch and shows the bid.
            if (leg.mode == ImpactOptionChainSubscription.Mode.BUY) {
                // Buy => Ask
                sideText = OrderSide.BUY_SIDE.name
                sideColor = BaseUIUtil.getThemeColorForView(descriptionView, R.attr.impact_blue)
                priceText = leg.record.ask
                priceBgRes = R.drawable.impact_bubble_ask
            } else {
                // Sell => Red => Bid
                sideText = OrderSide.SELL_SIDE.name
                sideColor = BaseUIUtil.getThemeColorForView(descriptionView, R.attr.impact_red)
                priceText = leg.record.bid
                priceBgRes = R.drawable.impact_bubble_bid
            }
            val coloredSide = SpannableString(sideText).apply {
                // just color, no size and style
                setSpan(ForegroundColorSpan(sideColor), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // A null contract description leaves the size followed by a trailing space.
            val size = "${leg.size} ${leg.record.contractDescription ?: ""}"
            val formattedText = TextUtils.concat(coloredSide, " ", size)
            descriptionView.text = formattedText
            val price: CharSequence = QuoteFormatUtil.formatQuotePrice(priceText, leg.record.currency)
            priceView.text = price
            // The bubble is hidden whenever the formatted price is empty, so no empty coloured
            // background is shown.
            priceView.visibility = if (price.isEmpty()) View.GONE else View.VISIBLE
            priceView.setBackgroundResource(priceBgRes)
            priceView.setTextColor(sideColor)
        }
    }

    /**
     * size is changed in place by the adapter; record is what refreshLegFor matches on and what
     * removal reports.
     */
    class Leg(val record: Record, val mode: ImpactOptionChainSubscription.Mode, var size: Int)
}
