package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;

import app.chart.model.SeriesSpec;
import app.ids.ResourceIds;
import app.resources.AndroidResources;

/**
 * The tooltip of a highlighted chart: the name of its price series, drawn in a balloon at the
 * top-left corner of the plot. A touch inside the balloon gets the series name as its info.
 */
public class Tooltip {

    private final SeriesSpec m_priceInfo;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF m_bounds = new RectF();

    public Tooltip(SeriesSpec priceInfo) {
        m_priceInfo = priceInfo;
        BarGraphPainter.applyTextStyle(m_paint, AndroidResources.getDimensionPixels(ResourceIds.chart_font_size));
    }

    /** The series name; null when the chart has no named price series. */
    public String getText() {
        return m_priceInfo != null ? m_priceInfo.getName() : null;
    }

    /** The series name when the touch falls inside the balloon drawn last, else null. */
    public String getText(MotionEvent ev, PointF mp) {
        if (mp == null || m_bounds.isEmpty() || !m_bounds.contains(mp.x, mp.y)) {
            return null;
        }
        return getText();
    }

    /**
     * Draws the balloon with its top-left corner at the plot's corner (left, top); the isLast flag
     * of the border pass does not change it.
     */
    public void draw(Canvas canvas, ChartLookAndFeel colors, int left, int top, boolean isLast) {
        String text = getText();
        if (canvas == null || colors == null || TextUtils.isEmpty(text)) {
            m_bounds.setEmpty();
            return;
        }
        float pad = BarGraphPainter.padding;
        Paint.FontMetrics metrics = m_paint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        m_bounds.set(left, top, left + m_paint.measureText(text) + 2 * pad, top + textHeight + 2 * pad);

        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(colors.getBalloonBackgroundColor());
        canvas.drawRect(m_bounds, m_paint);
        m_paint.setColor(colors.getTextColor());
        canvas.drawText(text, left + pad, top + pad - metrics.ascent, m_paint);
    }
}
