/*
 * Renders a header row and then one row per related leg record of a combo, showing side and
 * description, quantity, volume, open interest, last price and change percent. bindLegs is called
 * on every update. It rebuilds all rows when the parent conidEx changes, and keeps rebuilding
 * until a build finds a description for every combo leg. Market values are written only after such
 * a complete build. The header and row layouts can be overridden through styled attributes read in
 * the constructor. Clicks on a row go through LegRowHolder to the listener passed in at build
 * time.
 */
package atws.activity.contractdetails4.section

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import atws.app.R
import atws.shared.util.BaseUIUtil
import app.contract3.ContractDescription2
import control.OrderSide
import control.Record
import app.ids.StyleableIds
import app.resources.AndroidResources
import utils.inflate2
import kotlin.math.abs

/**
 * Structured view showing the legs of a combo record below a header row:
 * side and description, quantity, volume, open interest, last price and change percent.
 */
class ContractDetails4LegsView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * conidEx of the last bound parent; a different parent resets legsBuilt and forces a rebuild.
     */
    private var parentConid: String? = null

    /**
     * True only after a build in which every combo leg had a non-empty description; while false,
     * each bindLegs call rebuilds the rows.
     */
    private var legsBuilt: Boolean = false

    private var headerLayoutRes = R.layout.contract_details_4_leg_view_header

    private var rowLayoutRes = R.layout.contract_details_4_leg_view_row

    /**
     * Holders in the same order as the child views that follow the header.
     */
    private val legRows = ArrayList<LegRowHolder>()

    init {
        setupView()
        readAttributes(attrs)
    }

    private fun setupView() {
        // LinearLayout skips onDraw by default; this enables drawing for the view.
        setWillNotDraw(false)
        orientation = VERTICAL
    }

    private fun readAttributes(attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, StyleableIds.ContractDetails4LegsView)
        try {
            // Indexes 0 and 1 must match the attribute order in
            // StyleableIds.ContractDetails4LegsView. When an attribute is absent, the default
            // layouts are used.
            headerLayoutRes = a.getResourceId(0, R.layout.contract_details_4_leg_view_header)
            rowLayoutRes = a.getResourceId(1, R.layout.contract_details_4_leg_view_row)
        } finally {
            a.recycle()
        }
    }

    fun bindLegs(parentRecord: Record, legClickListener: LegClickListener) {
        if (parentRecord.conidEx != this.parentConid) {
            this.legsBuilt = false
            this.parentConid = parentRecord.conidEx
        }
        val relatedRecords = parentRecord.relatedRecords
        if (!legsBuilt) {
            var numDescs = 0
            val legHolders = ArrayList<LegRowHolder>()
            for (comboLeg in relatedRecords) {
                // The ratio comes from the parent combo's leg that matches this record's contract.
                // For example, ratio -2 gives the label "SELL <description>" and quantity 2, while
                // ratio 3 gives BUY and 3.
                val ratio = parentRecord.comboContract.findLeg(comboLeg.comboContract).ratio
                val contractDescription = ContractDescription2.descriptionFromRecord(comboLeg)
                if (!contractDescription.isNullOrEmpty()) {
                    numDescs++
                }
                val rowView = inflate2(this.rowLayoutRes)
                val label = TextUtils.concat((if (ratio < 0) OrderSide.SELL else OrderSide.BUY).label, " ", contractDescription)
                val quantity = abs(ratio)
                legHolders.add(LegRowHolder(rowView, label, quantity, comboLeg, legClickListener))
            }
            // Compares against the parent combo's leg count, not the related-record count. For
            // example, with 2 legs and one description still empty, legsBuilt stays false and the
            // next call rebuilds with fresh descriptions.
            if (numDescs == parentRecord.comboContract.legs.size) {
                legsBuilt = true
            }
            // Children and legRows are cleared together and refilled with the header first, so
            // legRows stays aligned with the rows after the header.
            removeAllViews()
            legRows.clear()
            addView(inflate2(this.headerLayoutRes))
            for (pair in legHolders) {
                legRows.add(pair)
                addView(pair.m_layout)
            }
            invalidate()
        }

        // Runs in the same call that completes a build, so the first complete build already shows
        // values; incomplete builds show only description and quantity.
        if (legsBuilt) {
            for (legRow in legRows) {
                val rec = legRow.m_record
                with(legRow.volumeView) { this?.text = rec.volume }
                with(legRow.lastView) {
                    val lv = this
                    if (lv != null) {
                        lv.text = rec.lastPrice
                        // The record's status color drives both the background (a debit color
                        // derived from it against transparent black) and the text (a price color
                        // against the theme's primary text color).
                        val rawColor = BaseUIUtil.getStatusColor(rec, rec.status, false)
                        val blackTransColor = AndroidResources.getColor(R.color.transparent_black)
                        val debitColor = BaseUIUtil.getDebitColor(rawColor, blackTransColor, false, lv.context)
                        lv.setBackgroundColor(debitColor)
                        val priceColor = BaseUIUtil.getPriceColor(rawColor, BaseUIUtil.getThemeColor(lv.context, R.attr.primary_text), false, lv.context)
                        lv.setTextColor(priceColor)
                    }
                }
                with(legRow.openInterestView) {
                    this?.text = rec.openInterest
                }
                with(legRow.changePercentView) {
                    val lv = this
                    if (lv != null) {
                        val changePercent = rec.changePercent
                        lv.text = changePercent
                        // Text color is picked from the sign of the change-percent text.
                        val signColor = BaseUIUtil.getSignColor(changePercent, lv.context)
                        lv.setTextColor(signColor)
                    }
                }
            }
        }
    }

    /**
     * desc and quantity are non-null properties, so a row layout without those ids fails when the
     * holder is built; the four market views are nullable and are skipped when the layout lacks
     * them.
     */
    class LegRowHolder(val m_layout: View, desc: CharSequence, quantity: Int, val m_record: Record, private val m_legClickListener: LegClickListener) {

        private val descView: TextView = m_layout.findViewById(R.id.desc)

        private val quantityView: TextView = m_layout.findViewById(R.id.quantity)

        val volumeView: TextView? = m_layout.findViewById(R.id.volume)

        val openInterestView: TextView? = m_layout.findViewById(R.id.open_interest)

        val lastView: TextView? = m_layout.findViewById(R.id.last)

        val changePercentView: TextView? = m_layout.findViewById(R.id.change_percent)

        init {
            this.descView.text = desc
            this.quantityView.text = quantity.toString()
            // Each row reports its own leg record to the listener captured when the rows were
            // built.
            m_layout.setOnClickListener { v: View -> this.m_legClickListener.onLegClick(this.m_record) }
        }
    }

    fun interface LegClickListener {
        fun onLegClick(legRecord: Record)
    }
}
