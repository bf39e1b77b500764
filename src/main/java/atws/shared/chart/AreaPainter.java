/*
 * Draws a line series and fills the area between it and the bottom of the clip. beginClip records
 * the bottom edge, resets the path and sets the stroke. Each drawPoint extends both the line and
 * the area path. endClip closes the path along the bottom, fills it when needed, then lets the
 * line painter finish.
 */
package atws.shared.chart;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import app.chart.model.ChartDataSource;
import app.chart.model.ChartPlotArea;
import app.ids.ResourceIds;
import app.resources.AndroidResources;

import chart.ChartPaintSettings;
import chart.ChartPainter;

public class AreaPainter extends LinePainter {
    public static float defaultStrokeWidth = AndroidResources.getDimension2(ResourceIds.area_default_stroke_width);
    public static float minStrokeWidth = AndroidResources.getDimension2(ResourceIds.area_min_stroke_width);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bottom edge of the fill, set to the clip height in beginClip before any point is drawn.
     */
    public int bottomY;
    public Path areaPath = new Path();
    /**
     * X of the clip's first point; the closing bottom edge of the fill returns there.
     */
    public float startX;
    public boolean keepDensity;

    public AreaPainter(ChartDataSource dataSource, boolean addDefaultSerie) {
        this(dataSource, addDefaultSerie, false);
    }

    public AreaPainter(ChartDataSource dataSource, boolean addDefaultSerie, boolean keepDensity) {
        super(dataSource, addDefaultSerie, null);
        this.keepDensity = keepDensity;
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Finishes through the line painter only, so no area is closed or filled.
     */
    public void drawDefault() {
        super.endClip(null, null, false);
    }

    @Override
    public void endClip(ChartPaintSettings settings, ChartPlotArea area, boolean allFrames) {

        if (!areaPath.isEmpty()) {
            areaPath.lineTo(lastX, bottomY); // bottom right corner
            areaPath.lineTo(startX, bottomY); // bottom left

            boolean gradientArea = settings.getFillType() == ChartPaintSettings.GradientFillType.CHART_AREA;
            if (gradientArea) {
                LinearGradient gradient = ChartPainter.createGradient(settings, area, Shader.TileMode.REPEAT);
                fillPaint.setShader(gradient);
            }
            //draw area path in crosshair mode or with gradient fill
            if (settings.isCrosshair() || gradientArea) {
                // Without crosshair mode or a gradient fill, the path is built but never painted,
                // so only the line shows.
                getCanvas().drawPath(areaPath, fillPaint);
            }

            if (gradientArea) {
                // Clears the shader so a later non-gradient fill does not reuse this gradient.
                fillPaint.setShader(null);
            }
        }
        super.endClip(settings, area, allFrames);
    }

    //always apply default line width unless keepDensity is set
    @Override
    public float getDensity() {
        // The other branch also sets the line width as an int, so a default of 2.5 becomes 2
        // there.
        if (keepDensity) {
            return super.getDensity();
        }
        setLineWidth((int) (defaultStrokeWidth));
        return defaultStrokeWidth;
    }

    @Override
    public void beginClip(int startX, int y, int w, int h, float density) {
        bottomY = h;
        super.beginClip(startX, y, w, h, density);
        float currentStrokeWidth = getDensity();
        // A width of 3 with density 4 keeps 3; with density 2 it falls back to minStrokeWidth.
        currentStrokeWidth = density > currentStrokeWidth ? currentStrokeWidth : minStrokeWidth;
        linePaint.setStrokeWidth(currentStrokeWidth);
        areaPath.reset();
    }

    @Override
    public void drawPoint(float canvasX, int boundary, int canvasY) {
        //start the area at the bottom under the first point
        if(firstPoint) {
            // The path opens at the bottom under the first point, which gives the fill a vertical
            // left edge.
            startX = canvasX;
            areaPath.moveTo(startX, bottomY);
        }
        super.drawPoint(canvasX, boundary, canvasY);
        areaPath.lineTo(canvasX, canvasY);
    }
}
