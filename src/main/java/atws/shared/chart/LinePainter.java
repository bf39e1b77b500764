package atws.shared.chart;

import android.graphics.Paint;
import android.graphics.Path;

import app.chart.model.ChartDataSource;
import app.chart.model.ChartPlotArea;

import chart.ChartPaintSettings;
import chart.ChartPainter;

/**
 * Paints the series as one line through its points instead of bars: the points of a clip are
 * collected into a path, which is drawn when the clip ends.
 */
public class LinePainter extends BarGraphPainter {
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path linePath = new Path();
    // true until the first point of the clip opens the path
    public boolean firstPoint = true;
    public float lastX;
    public float lastY;
    // the colour of the line; null for the trend colour of the look and feel
    public Integer color;

    public LinePainter(ChartDataSource dataSource, boolean addDefaultSerie, ChartPainter parent) {
        super(dataSource, addDefaultSerie, parent);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setLineWidth(int width) {
        linePaint.setStrokeWidth(width);
    }

    @Override
    public void beginClip(int leftX, int rightX, int topY, int bottomY, float density) {
        super.beginClip(leftX, rightX, topY, bottomY, density);
        linePath.reset();
        firstPoint = true;
    }

    @Override
    public void drawPoint(float x, int bottom, int y) {
        if (firstPoint) {
            linePath.moveTo(x, y);
            firstPoint = false;
        } else {
            linePath.lineTo(x, y);
        }
        lastX = x;
        lastY = y;
    }

    @Override
    public void endClip(ChartPaintSettings settings, ChartPlotArea area, boolean isLast) {
        drawPaths(settings, area, isLast);
        super.endClip(settings, area, isLast);
    }

    /**
     * Draws the collected line; drawPoint tells that the line reaches the last bar.
     */
    public void drawPaths(ChartPaintSettings settings, ChartPlotArea area, boolean drawPoint) {
        if (!linePath.isEmpty()) {
            linePaint.setColor(color != null ? color : getColors().getTrendColor());
            getCanvas().drawPath(linePath, linePaint);
        }
    }
}
