/*
 * Builds one row per combo leg of an order record and draws a vertical connector behind the rows:
 * a dashed line from the first row to the last, and a ring beside each row. populateLegs fills the
 * rows and caches them under a key made of the order id and side. It rebuilds them until every leg
 * of the contract has a description, and only after that, when leg details are enabled, writes
 * quantity and status into each row. XML attributes choose whether the connector, colored side
 * labels and details appear, and which row layout is inflated. onDraw reads child positions after
 * layout, so any change to the rows invalidates drawing and the parent's measure cache.
 */
package atws.impact.orders

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import atws.shared.ui.component.MeasureCacheOwner
import atws.shared.util.BaseUIUtil
import app.contract3.ContractDescription2
import control.OrderSide
import control.Record
import app.navigation.AppPlatformHolder
import app.ids.AttrIds
import app.ids.DrawableIds
import app.ids.LayoutIds2
import app.ids.StyleableIds
import app.ids.ViewIds
import utils.inflate2
import java.util.ArrayList
import kotlin.math.abs

/**
 * A reusable widget that visually represents the combo legs of an order.
 *
 * This view draws leg rows joined by connectors (a dashed line and dots).
 * Each leg displays its side, ratio and contract description, and optionally
 * its quantity and status.
 */
class ImpactLegsView(context: Context?, attrs: AttributeSet?) :
    LinearLayout(context, attrs),
    MeasureCacheOwner {

    /**
     * Diameter of each connector ring in pixels; half of it is used to run the dashed line through
     * the ring centres.
     */
    private val dotSize = BaseUIUtil.dpToPx(8)
    private var lineColor = 0
    private var backgroundColor = 0
    /**
     * Gap between the view edge and the ring column: the left edge in LTR, the right edge in RTL.
     */
    private var legInset = 0f

    /**
     * Draws both the filled background disc and the outline of every ring; onDraw switches its
     * style and color for each pass.
     */
    val circlePaint = Paint()
    /**
     * Dashes are 1dp long with 2px gaps and a 1px phase.
     */
    val dashPaint = Paint()

    private var showConnectors = true
    private var showSideLabel = true
    private var showLegDetails = false
    /**
     * Order id and side of the last populated order, joined with an underscore.
     */
    private var parentKey: String? = null
    private var legLayoutRes = LayoutIds2.impactLegRow

    private val legRows = ArrayList<LegRow>()
    /**
     * Becomes true only after a build finds a description for every contract leg; while it is
     * false, every populateLegs call rebuilds the rows.
     */
    private var legsBuilt = false

    init {
        initView()
        readAttributes(attrs)
    }

    private fun initView() {
        // ViewGroups skip onDraw by default, and the connector is drawn there.
        setWillNotDraw(false)
        orientation = VERTICAL

        if (showConnectors) {
            legInset = BaseUIUtil.dpToPx(2).toFloat()
            lineColor = BaseUIUtil.getThemeColorForView(this, AttrIds.legsConnectorColor)
            backgroundColor = BaseUIUtil.getThemeColorForView(this, android.R.attr.windowBackground)

            circlePaint.apply {
                style = Paint.Style.STROKE
                color = lineColor
                isAntiAlias = true
                strokeWidth = BaseUIUtil.dpToPx(1).toFloat()
            }

            dashPaint.apply {
                color = lineColor
                isAntiAlias = true
                pathEffect = DashPathEffect(floatArrayOf(BaseUIUtil.dpToPx(1).toFloat(), 2F), 1F)
                strokeWidth = BaseUIUtil.dpToPx(1).toFloat()
            }
        }
    }

    private fun readAttributes(attrs: AttributeSet?) {
        // The typed array is recycled in finally, so it is released even if reading an attribute
        // throws.
        context.obtainStyledAttributes(attrs, StyleableIds.ImpactLegsView).apply {
            try {
                showConnectors = getBoolean(StyleableIds.ImpactLegsView_showConnectors, true)
                showSideLabel = getBoolean(StyleableIds.ImpactLegsView_showSideLabel, true)
                showLegDetails = getBoolean(StyleableIds.ImpactLegsView_showLegDetails, false)
                legLayoutRes = getResourceId(
                    StyleableIds.ImpactLegsView_legLayout,
                    LayoutIds2.impactLegRow
                )
            } finally {
                recycle()
            }
        }
    }

    /**
     * Populates this view with leg information from an order.
     *
     * @param parentRecord the parent order record containing leg information
     * @param side the side of the parent order
     */
    fun populateLegs(parentRecord: Record, side: OrderSide) {
        val key = "${parentRecord.orderId()}_${side.name}"
        // A different order id or side drops the cached rows, so the next block rebuilds them for
        // the new order.
        if (key != parentKey) {
            legsBuilt = false
            parentKey = key
        }

        val legRecords = parentRecord.relatedRecords

        if (!legsBuilt) {
            val newLegRows = ArrayList<LegRow>()
            var legsWithDescription = 0

            for (comboLeg in legRecords) {
                // The signed ratio comes from the parent contract's matching leg; its sign chooses
                // the side label and its absolute value is shown.
                val legCombo = parentRecord.contract.findLeg(comboLeg.contract)
                val legQty = legCombo.ratio

                // Create side text with optional color coding
                val modeSpannable = if (showSideLabel) {
                    val sideTextValue: String
                    val sideColor: Int
                    // A BUY parent with ratio -2 or a SELL parent with ratio 3 gets the SELL
                    // label; every other combination gets BUY.
                    if (isSideMatching(side, legQty)) {
                        sideTextValue = OrderSide.SELL_SIDE.name
                        sideColor = BaseUIUtil.getThemeColorForView(this, AttrIds.sellSideColor)
                    } else {
                        sideTextValue = OrderSide.BUY_SIDE.name
                        sideColor = BaseUIUtil.getThemeColorForView(this, AttrIds.buySideColor)
                    }
                    SpannableString(sideTextValue).apply {
                        setSpan(ForegroundColorSpan(sideColor), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                } else {
                    // With side labels disabled the same side name is still written, only without
                    // a color span.
                    val sideText = if (isSideMatching(side, legQty)) {
                        OrderSide.SELL_SIDE.name
                    } else {
                        OrderSide.BUY_SIDE.name
                    }
                    SpannableString(sideText)
                }

                // A leg with a null or empty description still gets a row; it only keeps legsBuilt
                // false, so the next call builds again.
                val contractDescription = ContractDescription2.descriptionFromRecord(comboLeg)
                if (!contractDescription.isNullOrEmpty()) {
                    legsWithDescription++
                }

                // Row text is side, absolute ratio and description separated by spaces, so ratio
                // -2 shows as the side name followed by 2 and the description.
                val legRow = LegRow(
                    m_layout = inflate2(legLayoutRes),
                    name = TextUtils.concat(modeSpannable, " ", "${abs(legQty)}", " ", contractDescription),
                    m_record = comboLeg,
                )
                newLegRows.add(legRow)
            }

            // if we have description for every contract
            if (legsWithDescription == parentRecord.contract.legs.size) {
                legsBuilt = true
            }

            // Old rows and child views are replaced together, so legRows and the children stay in
            // the same order.
            removeAllViews()
            legRows.clear()
            newLegRows.forEach { legRow ->
                legRows.add(legRow)
                addView(legRow.m_layout)
            }
            invalidate()
            // New rows can change the height, so a parent that caches measurements must measure
            // again.
            invalidateMeasureCache()
        }

        // Details are written on every call, even when rows are reused, so quantity and status
        // refresh without a rebuild.
        if (showLegDetails && legsBuilt) {
            for (legRow in legRows) {
                legRow.qtyView?.text = legRow.m_record.quantity()

                val status = legRow.m_record.status
                legRow.statusView?.text = status
                val statusBgResourceId = statusBackgroundRes(status)
                // Zero means the status is null or non-numeric; the old background is then cleared
                // so a reused row does not keep it.
                if (statusBgResourceId != 0) {
                    legRow.statusView?.setBackgroundResource(statusBgResourceId)
                } else {
                    legRow.statusView?.setBackgroundDrawable(null)
                }
                legRow.statusView?.setTextColor(
                    AppPlatformHolder.getSettingsProvider().getValueColor(status, context)
                )
            }
        }
    }

    private fun isSideMatching(
        parentSide: OrderSide,
        legQty: Int
    ): Boolean {
        // True for a BUY parent with a negative ratio, or a SELL parent with a zero or positive
        // ratio.
        return parentSide == OrderSide.BUY_SIDE && legQty < 0 || parentSide == OrderSide.SELL_SIDE && legQty >= 0
    }

    /**
     * Holds no cache of its own; it only forwards to a parent that owns one.
     */
    override fun invalidateMeasureCache() {
        val parentContainer = parent
        if (parentContainer is MeasureCacheOwner) {
            (parentContainer as MeasureCacheOwner).invalidateMeasureCache()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!showConnectors) return

        val coordLines: MutableList<FloatArray> = ArrayList()
        val startLine = FloatArray(2)
        val endLine = FloatArray(2)
        // In RTL, a width of 300, inset 6 and dotSize 24 put the ring's left edge at 270, leaving
        // 6px to the right edge.
        val columnX = if (BaseUIUtil.isRtl()) width - legInset - dotSize else legInset
        for (i in 0 until childCount) {
            val child = getChildAt(i)

            val topLine = columnX
            // Top of the ring, placed so its centre meets the row's vertical centre: row y 100,
            // height 40 and dotSize 24 give 100 + 20 - 12 = 108, with the centre at 120. The
            // halves use integer division, so odd sizes round down.
            val centerTopLine = child.height / 2 - dotSize / 2 + child.y
            coordLines.add(floatArrayOf(topLine, centerTopLine))

            // The line runs between dot centres of the first and last rows; with one row both
            // ends are the same dot centre.
            if (i == 0) {
                startLine[0] = columnX + dotSize / 2
                startLine[1] = centerTopLine + dotSize / 2
            }
            if (i == childCount - 1) {
                endLine[0] = columnX + dotSize / 2
                endLine[1] = centerTopLine + dotSize / 2
            }
        }

        // draw connecting dashed line
        canvas.drawLine(startLine[0], startLine[1], endLine[0], endLine[1], dashPaint)
        // draw connector circles
        for (coord in coordLines) {
            // we make it seem as it is a transparent circle
            circlePaint.style = Paint.Style.FILL
            circlePaint.color = backgroundColor
            canvas.drawOval(coord[0], coord[1], coord[0] + dotSize, coord[1] + dotSize, circlePaint)
            circlePaint.style = Paint.Style.STROKE
            circlePaint.color = lineColor
            canvas.drawOval(coord[0], coord[1], coord[0] + dotSize, coord[1] + dotSize, circlePaint)
        }
    }

    /**
     * Passes BUY_SIDE as the parent side, so side labels follow the BUY rules of isSideMatching.
     */
    fun setLegs(parentRecord: Record) = populateLegs(parentRecord, OrderSide.BUY_SIDE)

    /**
     * A single leg row with its views and underlying record.
     */
    class LegRow(
        val m_layout: View,
        name: CharSequence,
        val m_record: Record,
    ) {
        // The row layout must contain this text view; the quantity and status views are optional
        // and are skipped when absent.
        private val nameView: TextView = m_layout.findViewById(ViewIds.text)
        val qtyView: TextView? = m_layout.findViewById(ViewIds.quantity)
        val statusView: TextView? = m_layout.findViewById(ViewIds.status)

        init {
            nameView.text = name
        }
    }

    /**
     * Maps a status to a drawable id, where 0 means no background; negative numeric text gets the
     * negative drawable and any other numeric text the positive one.
     */
    fun statusBackgroundRes(status: String?): Int = when {
        status == null || BaseUIUtil.isNonNumeric(status) -> 0
        BaseUIUtil.isNegative(status) -> DrawableIds.negativeStatusBackground
        else -> DrawableIds.positiveStatusBackground
    }

}
