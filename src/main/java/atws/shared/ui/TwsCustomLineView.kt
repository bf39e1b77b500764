/*
 * Draws one straight stroked line between two points given as percentages of the view's width and
 * height, read from XML attributes. loadAttributes sets up the paint and the four percentages;
 * onSizeChanged turns them into pixels, mirroring x in RTL layouts when asked, and stores the
 * segment in a Path that onDraw strokes. onMeasure asks for at least 24dp in each dimension.
 */
package atws.shared.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import atws.shared.util.BaseUIUtil
import app.ids.AttrIds
import app.ids.StyleableIds
import kotlin.math.max
import kotlin.properties.Delegates

/**
 * This class contains custom linear is drawn from (point1WidthPercent, point1HeightPercent) to
 * (point2WidthPercent, point2HeightPercent)
 */
class TwsCustomLineView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    //width of start point as percentage of this View width
    private var m_point1WidthPercent by Delegates.notNull<Float>()

    //height of start point as percentage of this View height
    private var m_point1HeightPercent by Delegates.notNull<Float>()

    //width of end point as percentage of this View width
    private var m_point2WidthPercent by Delegates.notNull<Float>()

    //height of end point as percentage of this View height
    private var m_point2HeightPercent by Delegates.notNull<Float>()

    //set x-axis to be mirrored if RTL
    private var m_isAutoMirrored by Delegates.notNull<Boolean>()

    private val paint = Paint()
    /**
     * Rebuilt only in onSizeChanged, so a later loadAttributes call updates the paint but keeps
     * the old end points until the size changes.
     */
    private val path = Path()

    init {
        // Must run first: the notNull delegates throw if read before being set.
        loadAttributes(context, attrs)
    }

    /**
     * Defaults draw a 1dp line in the theme's defaultLineColor from bottom-left (0,100) to
     * top-right (100,0); the percentages are not range-checked here.
     */
    internal fun loadAttributes(context: Context, attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, StyleableIds.TwsCustomLineView).apply {
            try {
                val strokeColor =
                    getColor(
                        StyleableIds.TwsCustomLineView_lineColor,
                        BaseUIUtil.getThemeColor(context, AttrIds.defaultLineColor)
                    )
                val strokeWidth =
                    getDimension(StyleableIds.TwsCustomLineView_lineWidth, BaseUIUtil.dpToPx(1).toFloat())

                m_point1WidthPercent = getFloat(StyleableIds.TwsCustomLineView_point1WidthPercent, 0f)

                m_point1HeightPercent = getFloat(StyleableIds.TwsCustomLineView_point1HeightPercent, 100f)

                m_point2WidthPercent = getFloat(StyleableIds.TwsCustomLineView_point2WidthPercent, 100f)

                m_point2HeightPercent = getFloat(StyleableIds.TwsCustomLineView_point2HeightPercent, 0f)

                m_isAutoMirrored = getBoolean(StyleableIds.TwsCustomLineView_isAutoMirrored, false)

                paint.apply {
                    color = strokeColor
                    this.strokeWidth = strokeWidth
                    style = Paint.Style.STROKE
                }
            } finally {
                // In finally so the TypedArray is released even if reading an attribute throws.
                recycle()
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val minSize = BaseUIUtil.dpToPx(24)
        val minWidth = max(minSize, suggestedMinimumWidth)
        val minHeight = max(minSize, suggestedMinimumHeight)
        // resolveSize uses the spec's size when EXACTLY, the smaller of the 24dp minimum and the
        // limit when AT_MOST, and the minimum when UNSPECIFIED.
        val measuredWidth = resolveSize(minWidth, widthMeasureSpec)
        val measuredHeight = resolveSize(minHeight, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Percentages are clamped to 0..100 first; with w = 200, 150 becomes 100 and gives x =
        // 200, while 25 gives x = 50.
        var point1X = w.toFloat() * m_point1WidthPercent.coerceIn(0f, 100f) / 100
        val point1Y = h.toFloat() * m_point1HeightPercent.coerceIn(0f, 100f) / 100
        var point2X = w.toFloat() * m_point2WidthPercent.coerceIn(0f, 100f) / 100
        val point2Y = h.toFloat() * m_point2HeightPercent.coerceIn(0f, 100f) / 100
        // Mirroring happens only in RTL with isAutoMirrored set; x = 50 on w = 200 becomes 150,
        // and y is unchanged.
        if (BaseUIUtil.isRtl() && m_isAutoMirrored) {
            point1X = w - point1X
            point2X = w - point2X
        }
        path.reset()
        path.moveTo(point1X, point1Y)
        path.lineTo(point2X, point2Y)
    }
}
