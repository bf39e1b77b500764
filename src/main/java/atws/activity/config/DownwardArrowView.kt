/*
 * Draws a downward arrow: a stroked stick from the top centre to near the bottom, two stroked head
 * lines rising from there to the sides, and a small filled diamond at the tip. Attributes set the
 * colour, stroke width and head angle. onSizeChanged turns these and the view size into point
 * fields, and onDraw replays those points with the shared paint and path, so onSizeChanged must
 * run before the first draw.
 */
package atws.activity.config

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.ids.StyleableIds
import atws.app.R
import atws.shared.util.BaseUIUtil
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tan
import kotlin.properties.Delegates

class DownwardArrowView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Degrees. It is read only in onSizeChanged, so a later change shows only after the next
     * resize.
     */
    var arrowAngle: Double = 15.0

    val paint = Paint()
    val path = Path()

    init {
        applyAttributes(context, attrs)
    }

    fun applyAttributes(context: Context, attrs: AttributeSet?) {
        // Indexes 0, 1 and 2 are colour, stroke width and angle. They default to the tertiary
        // theme colour, 1dp and 15 degrees.
        val typedArray = context.obtainStyledAttributes(attrs, StyleableIds.DownwardArrowView)
        try {
            val color =
                typedArray.getColor(0, BaseUIUtil.getThemeColor(context, R.attr.fg_tertiary))
            val strokeWidth =
                typedArray.getDimension(1, BaseUIUtil.dpToPx(1).toFloat())
            val angle =
                typedArray.getFloat(2, 15f).toDouble()

            arrowAngle = angle
            paint.color = color
            paint.strokeWidth = strokeWidth
        } finally {
            typedArray.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        paint.apply {
            style = Paint.Style.STROKE
        }

        path.apply {
            // stick
            moveTo(m_point1X, m_point1Y)
            lineTo(m_point2X, m_point2Y)
            // tip
            moveTo(m_point2X, m_point2Y)
            lineTo(m_point3X, m_point3Y)
            moveTo(m_point2X, m_point2Y)
            lineTo(m_point4X, m_point4Y)
        }

        canvas.drawPath(path, paint)

        // The path is reused for both shapes, so it is cleared after each drawPath; otherwise old
        // segments would be drawn again.
        path.reset()

        paint.apply {
            style = Paint.Style.FILL
        }

        path.apply {
            // diamond
            moveTo(m_diamondPoint1X, m_diamondPoint1Y)
            lineTo(m_diamondPoint2X, m_diamondPoint2Y)
            lineTo(m_diamondPoint3X, m_diamondPoint3Y)
            lineTo(m_diamondPoint4X, m_diamondPoint4Y)
            close()
        }

        canvas.drawPath(path, paint)

        path.reset()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for at least 24dp each way, and resolveSize still obeys EXACTLY and AT_MOST specs.
        val minimalWidth = Math.max(BaseUIUtil.dpToPx(24), suggestedMinimumWidth)
        val minimalHeight = Math.max(BaseUIUtil.dpToPx(24), suggestedMinimumHeight)

        setMeasuredDimension(
            resolveSize(minimalWidth, widthMeasureSpec),
            resolveSize(minimalHeight, heightMeasureSpec),
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val halfStroke = paint.strokeWidth / 2
        val angle = (arrowAngle * Math.PI) / 180
        // Rounded down to an even number so the centre falls on a whole pixel: width 25 gives 24
        // and cornerX 12.
        val adjustedWidth =
            if (width % 2 == 1) {
                width - 1
            } else {
                width
            }.toFloat()

        val cornerX = adjustedWidth / 2
        val cornerY = height.toFloat()
        // Height where the head lines end: a 24x24 view at 15 degrees gives 24 - 24 * 0.268, about
        // 17.6.
        val shiftY = (height - adjustedWidth * tan(angle)).toFloat()

        val z = halfStroke / sqrt(2f)
        // halfStroke squared minus z squared equals z squared, so tipOffset is 2z. A 2px stroke
        // gives z 0.71 and tipOffset 1.41, which is the height of the diamond's top corner where
        // the stick and head lines meet.
        val tipOffset = 2 * sqrt(halfStroke.pow(2) - z.pow(2))

        m_point1X = cornerX
        m_point1Y = 0f
        m_point2X = cornerX
        m_point2Y = cornerY - tipOffset
        // Head ends sit z in from the right and left edges and z above shiftY.
        m_point3X = adjustedWidth - z
        m_point3Y = shiftY - z
        m_point4X = 0f + z
        m_point4Y = shiftY - z

        // Diamond corners are the bottom centre, z to each side, and 2z up, so each side is
        // halfStroke long.
        m_diamondPoint1X = cornerX
        m_diamondPoint1Y = cornerY
        m_diamondPoint2X = cornerX + z
        m_diamondPoint2Y = cornerY - z
        m_diamondPoint3X = cornerX
        m_diamondPoint3Y = cornerY - tipOffset
        m_diamondPoint4X = cornerX - z
        m_diamondPoint4Y = cornerY - z
    }

    /**
     * Delegates.notNull throws IllegalStateException if read before onSizeChanged sets it.
     */
    private var m_point1X by Delegates.notNull<Float>()
    private var m_point1Y by Delegates.notNull<Float>()
    private var m_point2X by Delegates.notNull<Float>()
    private var m_point2Y by Delegates.notNull<Float>()
    private var m_point3X by Delegates.notNull<Float>()
    private var m_point3Y by Delegates.notNull<Float>()
    private var m_point4X by Delegates.notNull<Float>()
    private var m_point4Y by Delegates.notNull<Float>()
    private var m_diamondPoint1X by Delegates.notNull<Float>()
    private var m_diamondPoint1Y by Delegates.notNull<Float>()
    private var m_diamondPoint2X by Delegates.notNull<Float>()
    private var m_diamondPoint2Y by Delegates.notNull<Float>()
    private var m_diamondPoint3X by Delegates.notNull<Float>()
    private var m_diamondPoint3Y by Delegates.notNull<Float>()
    private var m_diamondPoint4X by Delegates.notNull<Float>()
    private var m_diamondPoint4Y by Delegates.notNull<Float>()
}
