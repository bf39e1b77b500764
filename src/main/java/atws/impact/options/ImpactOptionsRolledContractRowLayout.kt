/*
 * Draws a highlight around an option-chain row. While an order is active, it paints a colored
 * border, diagonal hatching and an order label. Otherwise, while a position is shown, it paints a
 * plain border and a position label. The two labels are inflated on demand, and ensuring one
 * removes the other, so only one is attached at a time. In onDraw the active order state wins over
 * showPosition, and both setters call invalidate so the next draw uses the new state.
 */
package atws.impact.options

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import app.resources.AndroidResources
import utils.CommonUtils2
import atws.app.R
import atws.shared.util.BaseUIUtil
import utils.inflate2

/**
 * Row layout for a rolled contract: draws a hatched, bordered rectangle while an order is active,
 * or a plain border while a position is shown
 */
class ImpactOptionsRolledContractRowLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private lateinit var m_diagonalLinePaint: Paint
    private lateinit var m_borderPaint: Paint
    private lateinit var m_positionBorderPaint: Paint
    /**
     * Set by setOrderMode; when true, onDraw draws the order border and hatching regardless of
     * showPosition.
     */
    private var active = false
    private var orderLabel: TextView? = null
    private var positionLabel: TextView? = null
    private var showPosition = false

    init {
        initPaints()
    }

    fun setPosition(active: Boolean, position: String?) {
        showPosition = active
        if (showPosition) {
            // The position label is inflated only for a non-blank position. An existing label is
            // still reused and its text updated when the position is blank.
            if (ensurePositionLabel(CommonUtils2.isNotBlank(position))) {
                positionLabel!!.text = AndroidResources.getFormattedString(R.string.IMPACT_OPTIONS_POSITION, BaseUIUtil.applyBidi(position))
            }
        }
        // When showPosition is false, the label is hidden rather than removed, so it can be shown
        // again without inflating it anew.
        positionLabel?.visibility = if (showPosition) View.VISIBLE else View.GONE
        invalidate()
    }

    fun setOrderMode(active: Boolean, optionsMode: ImpactOptionChainSubscription.Mode) {
        this.active = active
        if (this.active) {
            ensureActionLabel()

            val baseColor: Int
            // In BUY mode the row is drawn in the negative color with the short sell label; every
            // other mode uses the accent color with the short buy label.
            if (optionsMode == ImpactOptionChainSubscription.Mode.BUY) {
                baseColor = BaseUIUtil.getThemeColorForView(this, R.attr.impact_negative)
                // The hatching uses the lighter _20 color resource, while the border and the label
                // tint use the full theme color.
                m_diagonalLinePaint.color = AppCompatResources.getColorStateList(context, R.color.impact_negative_20).defaultColor
                orderLabel!!.text = AndroidResources.getString(R.string.SELL_ORDER_SHORT)
            } else {
                baseColor = BaseUIUtil.getThemeColorForView(this, R.attr.impact_accent)
                m_diagonalLinePaint.color = AppCompatResources.getColorStateList(context, R.color.impact_accent_20).defaultColor
                orderLabel!!.text = AndroidResources.getString(R.string.BUY_ORDER_SHORT)
            }
            m_borderPaint.color = baseColor
            DrawableCompat.setTint(orderLabel!!.background, baseColor)
        } else {
            // Only the order label is hidden; the position label and showPosition are left as they
            // are.
            hideActionLabel()
        }
        invalidate()
    }

    fun hideActionLabel() {
        orderLabel?.visibility = View.GONE
    }

    fun initPaints() {
        // required to allow onDraw() to be called
        setWillNotDraw(false)

        val positionColor: Int = BaseUIUtil.getThemeColorForView(this, R.attr.impact_fg_strong)
        // The border is 4dp and the hatching lines are 1dp, converted to pixels once when the view
        // is constructed.
        val borderWidth: Float = BaseUIUtil.dpToPx(4).toFloat()
        val diagonalLineWidth: Float = BaseUIUtil.dpToPx(1).toFloat()

        m_borderPaint = Paint().apply {
            strokeWidth = borderWidth
            isAntiAlias = true
            style = Paint.Style.STROKE
        }

        m_diagonalLinePaint = Paint().apply {
            strokeWidth = (diagonalLineWidth)
            isAntiAlias = true
        }

        m_positionBorderPaint = Paint().apply {
            strokeWidth = (borderWidth)
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = positionColor
        }
    }

    fun ensureActionLabel() {
        // Removing the position label here keeps only one of the two labels attached at a time.
        if (positionLabel != null) {
            removeView(positionLabel)
            positionLabel = null
        }
        if (orderLabel == null) {
            orderLabel = this.inflate2(R.layout.impact_rolled_contract_action_label, true)
                    .findViewById<TextView>(R.id.original_contract_action_label)
        }
    }

    fun ensurePositionLabel(newChain: Boolean): Boolean {
        if (orderLabel != null) {
            removeView(orderLabel)
            orderLabel = null
        }
        if (newChain && positionLabel == null) {
            positionLabel = this.inflate2(R.layout.impact_option_position_label, true)
                    .findViewById<TextView>(R.id.contract_position)
        }
        // Returns true whenever a position label exists after the call, including one created
        // earlier.
        return positionLabel != null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (active) {
            // draws a border around the entire rolled row
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), m_borderPaint)

            // Line starts are spaced at one sixtieth of the width, and the count adds 60 so the
            // slanted lines still cover the whole width. For example, width 600 and height 100
            // give a spacing of 10 and 70 lines, starting at x 10 through 700 along the top, each
            // ending 100 pixels to the left at the bottom.
            val diagonalLineSpacing: Float = width / 60f
            val lineCount: Int = (height / diagonalLineSpacing).toInt() + 60
            for (i in 0 until lineCount) {
                // In RTL the start is shifted left by the height and the line slants to the right,
                // mirroring the LTR direction.
                val position: Float = (i * diagonalLineSpacing) + diagonalLineSpacing - (if (BaseUIUtil.isRtl()) height else 0)
                val x: Float = if (BaseUIUtil.isRtl()) position + height else position - height

                canvas.drawLine(position, 0f, x, height.toFloat(), m_diagonalLinePaint)
            }
        } else if (showPosition) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), m_positionBorderPaint)
        }
    }
}
