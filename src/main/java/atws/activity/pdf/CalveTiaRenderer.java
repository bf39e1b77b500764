/*
 * Draws a chart made of PdfSeries onto a Canvas, using one shared Paint. Each drawContents pass
 * first shrinks the canvas rectangle by the margins the axes need and stores it in bounds. It then
 * calls the background and overlay hooks, draws the series items clipped to bounds, draws axis
 * labels in the margins, and finally outlines bounds. Axes shared between series are measured and
 * labelled once per pass, tracked in a set.
 */
package atws.activity.pdf;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import atws.activity.pdf.PdfSeriesChart.PdfAxis;
import atws.activity.pdf.PdfSeriesChart.PdfSeries;
import atws.app.R;

import app.resources.AndroidResources;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CalveTiaRenderer {
    public final Paint paint = new Paint();
    public Rect bounds;
    public final List<PdfSeries<?>> series = new ArrayList<PdfSeries<?>>();
    public int backgroundColor;

    public CalveTiaRenderer(boolean small, Resources resources) {
        initFromResources(small, resources);
        paint.setAntiAlias(true);
    }

    /**
     * With null Resources, the lookup goes through AndroidResources instead.
     */
    public static int resolveColor(Resources resources, int colorId) {
        return resources == null ?
                AndroidResources.getColor(colorId) :
                resources.getColor(colorId);
    }

    public static int resolveDimension(Resources resources, int dimId) {
        return resources == null ?
                AndroidResources.getDimensionPixels(dimId) :
                resources.getDimensionPixelSize(dimId);
    }

    public void addSeries(PdfSeries<?>... s) {
        for (PdfSeries<?> ss : s) {
            series.add(ss);
        }
    }

    /**
     * Compute bounding rect for chart within given width and height.
     */
    public Rect computeBounds(int width, int height) {
        // Right and bottom are width-1 and height-1, so the rectangle ends on the last pixel
        // column and row. Each series then cuts margins off it for axes not yet in axisList.
        // PdfAxis keeps Object equality, so one axis instance reserves space only once.
        final Rect bounds = new Rect(0,0,width-1,height-1);
        final Set<PdfAxis<?>> axisList = new HashSet<PdfAxis<?>>();
        for (PdfSeries<?> s : series) {
            s.applyMargins(bounds,axisList,paint);
        }
        return bounds;
    }

    /**
     * The method does low-level drawing.
     *
     * @param width            canvas width
     * @param height           canvas height
     */
    public final void draw2(Canvas canvas, int width, int height) {
        drawContents(canvas,width,height);
    }

    /**
     * Draw contents of the chart, the method can be overridden
     */
    public void drawContents(Canvas canvas, int width, int height) {

        // compute bounds
        bounds = computeBounds(width, height);

        // draw background
        drawBackground(canvas, width, height);

        // draw overlay
        drawOverlay(canvas);

        // draw series
        paint.setColor(backgroundColor);
        // Clipping is saved and restored so that items cannot paint into the axis margins, while
        // the labels drawn afterwards still can.
        canvas.save();
        canvas.clipRect(bounds);
        for (PdfSeries<?> s : series) {
            s.drawItems(canvas, paint, bounds, width, height);
        }
        canvas.restore();

        // draw marks and labels on series
        paint.setStyle(Paint.Style.FILL);
        // A fresh set is made on each pass, so each axis instance is labelled once per draw even
        // when several series share it.
        Set<PdfAxis<?>> axisList = new HashSet<PdfAxis<?>>();
        for (PdfSeries<?> s : series) {
            drawSeriesAxes(canvas, s, axisList, width, height);
        }

        // draw border of the chart
        drawBorder(canvas);
    }

    /**
     * Read attributes for background color
     *
     * @param small   boolean
     * @param resources Resources
     */
    public void initFromResources(boolean small, Resources resources) {
        backgroundColor = resolveColor(resources, R.color.WHITE);
    }

    /**
     * Outlines the bounds set by the latest computeBounds, so it needs drawContents to have run
     * first; the border uses backgroundColor.
     */
    public final void drawBorder(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(backgroundColor);
        canvas.drawRect(bounds, paint);
    }


    public void drawBackground(Canvas canvas, int width, int height) {
    }

    public void drawOverlay(Canvas canvas) {
    }

    public void drawSeriesAxes(Canvas canvas, PdfSeries<?> series, Set<PdfAxis<?>> axisList, int width, int height) {
        PdfAxis<?> axis = series.getFirstAxis();
        if (!axisList.contains(axis)) {
            series.drawFirstAxisLabels(canvas, paint, bounds, width);
            axisList.add(axis);
        }
        axis = series.getSecondAxis();
        if (!axisList.contains(axis)) {
            series.drawSecondAxisLabels(canvas, paint, bounds);
            axisList.add(axis);
        }
    }
}
