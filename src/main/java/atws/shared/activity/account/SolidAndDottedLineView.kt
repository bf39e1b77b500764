package atws.shared.activity.account

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.ids.AttrIds
import app.ids.StyleableIds
import atws.shared.util.BaseUIUtil

/**
 * Is used to draw a solid vertical line followed by dotted bullet points
 * Styled attributes:
 * solid color         -Used as color for stroke paint
 * dotted color        -Used as color for bullet point circle paint
 * solid width         -Used as stroke width for stroke paint
 * dotted diameter     -Used to draw bullet point circles
 * ratio               -Share of the height covered by the solid line
 */
class SolidAndDottedLineView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var m_dottedDiameter = -1f //contains diameter of bullet points circles.
    var m_solidWidth     = -1f //contains width of solid line.
    var m_solidColor      = Color.GREEN
    var m_dottedColor     = Color.GREEN
    /**
     * Without attributes these -1 values stay, giving a negative line end and no bullets.
     */
    var m_ratio          = -1.0

    val m_paint = Paint()
    val m_path  = Path()

    init {
        applyAttributes(context, attrs)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val typedArray =
                context.obtainStyledAttributes(attrs, StyleableIds.SolidAndDottedLineView)
            m_dottedColor = typedArray.getColor(
                StyleableIds.SolidAndDottedLineView_dottedColor,
                BaseUIUtil.getThemeColor(
                context, AttrIds.dottedDefaultColor))
            m_solidColor = typedArray.getColor(
                StyleableIds.SolidAndDottedLineView_solidColor,
                BaseUIUtil.getThemeColor(
                context, android.R.attr.textColorPrimary)
            )
            m_solidWidth = typedArray.getDimension(StyleableIds.SolidAndDottedLineView_solidWidth, BaseUIUtil.dpToPx(1).toFloat())
            m_dottedDiameter = typedArray.getDimension(StyleableIds.SolidAndDottedLineView_dottedDiameter, BaseUIUtil.dpToPx(3).toFloat())
            // Defaults: 1 dp stroke, 3 dp dots, ratio 0.4.
            m_ratio = typedArray.getFloat(StyleableIds.SolidAndDottedLineView_ratio, 0.4f).toDouble()
            typedArray.recycle()
        }
        // Round caps apply even when no attributes are given.
        m_paint.strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Rounds an odd width down to even so the centre (centerX / 2) is a whole pixel, e.g.
        // width 7 gives 6 and x = 3.
        val centerX = if (width % 2 == 1) width - 1 else width
        // The solid line covers this share of the height, e.g. 100 px at ratio 0.4 ends at 40.
        val linePoint = (height * m_ratio).toFloat()

        //draw solid vertical line
        m_paint.style = Paint.Style.STROKE
        m_paint.strokeWidth = m_solidWidth
        m_paint.color = m_solidColor
        m_path.moveTo(centerX / 2f, 0f)
        m_path.lineTo(centerX / 2f, linePoint)
        canvas.drawPath(m_path, m_paint)
        // Reset so the next draw does not append to the old path.
        m_path.reset()

        //draw bullet points
        val bulletPtStart = linePoint + (m_dottedDiameter / 2)
        // Each bullet takes twice its diameter; e.g. height 100, line end 40, diameter 3 gives
        // (100 - 41.5) / 6 = 9 bullets after truncation.
        val bulletPtsCount = ((height - (linePoint + (m_dottedDiameter / 2))) / (m_dottedDiameter * 2)).toInt()
        m_paint.style = Paint.Style.FILL
        m_paint.color = m_dottedColor

        var nextCircleStart = bulletPtStart
        for (i in 1..bulletPtsCount) {
            // Circle centre is one diameter below the slot start, leaving a one-diameter gap per
            // slot.
            canvas.drawCircle(
                centerX / 2f, nextCircleStart + m_dottedDiameter,
                m_dottedDiameter / 2, m_paint
            )
            nextCircleStart += m_dottedDiameter * 2
        }
    }
}
