package atws.activity.pdf;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import atws.app.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Set;

/**
 * Chart renderer that sets its text size on the shared paint before each draw, so axis measuring
 * and labels use it.
 */
public class PdfSeriesChart extends CalveTiaRenderer {
    public float textSize;

    public PdfSeriesChart(boolean small, Resources resources, PdfSeries<?>... series) {
        super(small, resources);
        addSeries(series);
    }

    @Override
    public void drawContents(Canvas canvas, int width, int height) {
        paint.setTextSize(textSize);

        super.drawContents(canvas, width, height);
    }

    @Override
    public void initFromResources(boolean small, Resources resources) {
        super.initFromResources(small, resources);
        // Small charts use a fixed 20 px; others take the size from the resource given by
        // getFontSizeResId.
        textSize = small ? 20.0f : resolveDimension(resources, getFontSizeResId());
    }

    public int getFontSizeResId() {
        return R.dimen.pdf_font_size;
    }

    /**
     * Base type of axis, subclasses need to override all methods which start with measure and draw
     *
     * @param <DP> datapoint
     */
    public static class PdfAxis<DP> {
        public final double min;
        public final double max;
        public double padding;
        public DecimalFormat formatter;
        public DecimalFormat roundedFormatter;

        public PdfAxis(double min, double max, double padding, String formatPattern) {
            this.min = min;
            this.max = max;
            this.padding = padding;
            setPattern(formatPattern);
        }

        /**
         * Measure margin taken by the axis when it is the first axis of a series
         *
         * @param bounds bounds for chart
         * @param paint paint objects to compute text width
         * @return margin in pixels
         */
        public int measureStart(Rect bounds, Paint paint) {
            return 0;
        }
        /**
         * Measure margin taken by the axis when it is the second axis of a series
         *
         * @param bounds bounds for chart
         * @return margin in pixels
         */
        public int measureEnd(Rect bounds, Paint paint, DP[] data) {
            return 0;
        }
        /**
         * Draw labels of the axis when it is the first axis of a series
         *
         * @param paint
         * @param canvas  canvas
         * @param data    data points
         * @param bounds  chart bounds
         * @param width  canvas width
         */
        public void drawStart(Paint paint, Canvas canvas, DP[] data, Rect bounds, int width) {
        }
        /**
         * Draw labels of the axis when it is the second axis of a series
         *
         * @param paint
         * @param canvas  canvas
         * @param data    data points
         * @param bounds  chart bounds
         */
        public void drawEnd(Paint paint, Canvas canvas, DP[] data, Rect bounds) {
        }

        /**
         * is axis located at start part of the chart
         */
        public boolean isStartSide() {
            return true;
        }

        public String format(double value) {
            return formatter.format(value);
        }

        public String formatRounded(double value) {
            return roundedFormatter.format(value);
        }

        public void setPattern(String pattern) {
            // Locale.US symbols keep the decimal point a dot whatever the device locale.
            formatter = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US));
            roundedFormatter = (DecimalFormat) formatter.clone();
            // The rounded form allows one more fraction digit than the pattern's minimum: pattern
            // "0.00" gives up to 3 digits.
            roundedFormatter.setMaximumFractionDigits( roundedFormatter.getMinimumFractionDigits() + 1);
        }

        public int scaleToPixels(Double value, int size) {
            // A null value maps to min cast to int, which is a pixel only when min is 0.
            if (value == null) {
                return (int) min;
            } else {
                // Linear map: with min 0, max 50, size 200, the value 25 gives 100 px; int cast
                // truncates toward zero.
                return (int) (size / (max - min) * (value - min));
            }
        }

        public double pixelToValue(int offset, int size) {
            // Inverse of scaleToPixels: offset 100 of size 200 on [0, 50] gives 25.
            return min + (((double)offset) / size) * (max-min);
        }
    }

    public static class PdfSeries<DP> {
        public PdfAxis<DP> firstAxis;
        public PdfAxis<DP> secondAxis;
        public DP[] data;

        public PdfSeries(PdfAxis<DP> firstAxis, PdfAxis<DP> secondAxis, DP[] data) {
            this.firstAxis = firstAxis;
            this.secondAxis = secondAxis;
            this.data = data;
        }

        /**
         * Apply margins of the axis
         */
        public void applyMargins(Rect bounds, Set<PdfAxis<?>> axisList, Paint paint) {
            PdfAxis<DP> axis = firstAxis;
            if (!axisList.contains(axis)) {
                int m = axis.measureStart(bounds, paint);
                if( axis.isStartSide() ) {
                    bounds.bottom -= m;
                } else {
                    bounds.top += m;
                }
                axisList.add(axis);
            }
            axis = secondAxis;
            if (!axisList.contains(axis)) {
                int m = axis.measureEnd(bounds, paint, data);
                if( axis.isStartSide() ) {
                    bounds.left += m;
                } else {
                    bounds.right -= m;
                }
                axisList.add(axis);
            }
        }

        public DP[] getData() {
            return data;
        }

        /**
         * Draw all data points
         */
        public void drawItems(Canvas canvas, Paint paint, Rect bounds, int width, int height) {
            Rect rect = new Rect();
            // Index and point are passed together so subclasses can position by index.
            for (int i = 0, s = data.length; i < s; i++) {
                drawItem(canvas, paint, i, data[i], rect, bounds);
            }
        }

        /**
         * Draw next element
         */
        public void drawItem(Canvas canvas, Paint paint, int index, DP dataPoint, Rect rect, Rect bounds) {
        }


        /**
         * Draw first axis labels
         */
        public void drawFirstAxisLabels(Canvas canvas, Paint paint, Rect bounds, int width) {
            firstAxis.drawStart(paint, canvas, data, bounds, width);
        }

        public void drawSecondAxisLabels(Canvas canvas, Paint paint, Rect bounds) {
            secondAxis.drawEnd(paint, canvas, data, bounds);
        }

        public PdfAxis<DP> getFirstAxis() {
            return firstAxis;
        }

        public PdfAxis<DP> getSecondAxis() {
            return secondAxis;
        }

        public static void fillRect(Canvas canvas, Paint paint, int x1, int y1, int x2, int y2, int fillColor) {
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x1, y1, x2, y2, paint);
        }

        public static void drawHorizontalLine(Canvas canvas, Paint paint, int x1, int y, int x2, int width, int fillColor) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            // Draws a 3 px tall bar centred on y instead of a hairline, so it stays visible at any
            // stroke width.
            canvas.drawRect(x1, y - 1.5f, x2, y + 1.5f, paint);
        }
    }
}
