package atws.shared.chart.profit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import math.curve.CurveSplitter;

/**
 * Draws a profit/loss performance curve: segments above zero in green, below zero in red, with the
 * zero line. While there is no data a label (loading, no data, error) is shown instead.
 */
public class PerformanceChartView extends View {
    private static final int DEFAULT_HEIGHT_DP = 200;

    private final Paint m_linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String m_label;
    private List<List<PointF>> m_segments;

    public PerformanceChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        m_linePaint.setStyle(Paint.Style.STROKE);
        m_linePaint.setStrokeWidth(2 * density);
        m_axisPaint.setColor(Color.GRAY);
        m_axisPaint.setStrokeWidth(density);
        m_textPaint.setColor(Color.GRAY);
        m_textPaint.setTextAlign(Paint.Align.CENTER);
        m_textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setLabel(String label) {
        m_label = label;
        m_segments = null;
        invalidate();
    }

    public void setChartData(CurveSplitter curveSplitter) {
        curveSplitter.splitAtZeroCrossings();
        m_segments = curveSplitter.getSegments();
        m_label = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (DEFAULT_HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (m_segments == null || m_segments.isEmpty()) {
            if (m_label != null) {
                canvas.drawText(m_label, getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, m_textPaint);
            }
            return;
        }
        // the zero line is always visible
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = 0f, maxY = 0f;
        for (List<PointF> segment : m_segments) {
            for (PointF p : segment) {
                minX = Math.min(minX, p.x);
                maxX = Math.max(maxX, p.x);
                minY = Math.min(minY, p.y);
                maxY = Math.max(maxY, p.y);
            }
        }
        float scaleX = maxX > minX ? width / (maxX - minX) : 0f;
        float scaleY = maxY > minY ? height / (maxY - minY) : 0f;
        float zeroY = getPaddingTop() + maxY * scaleY;
        canvas.drawLine(getPaddingLeft(), zeroY, getPaddingLeft() + width, zeroY, m_axisPaint);
        for (List<PointF> segment : m_segments) {
            // after splitAtZeroCrossings each piece between two points stays on one side of zero
            for (int i = 1; i < segment.size(); i++) {
                PointF from = segment.get(i - 1);
                PointF to = segment.get(i);
                m_linePaint.setColor(from.y + to.y >= 0 ? Color.rgb(0x2E, 0x9E, 0x4F) : Color.rgb(0xD9, 0x3A, 0x3A));
                Path path = new Path();
                path.moveTo(getPaddingLeft() + (from.x - minX) * scaleX, getPaddingTop() + (maxY - from.y) * scaleY);
                path.lineTo(getPaddingLeft() + (to.x - minX) * scaleX, getPaddingTop() + (maxY - to.y) * scaleY);
                canvas.drawPath(path, m_linePaint);
            }
        }
    }
}
