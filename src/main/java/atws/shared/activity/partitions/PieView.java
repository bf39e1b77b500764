/*
 * Draws a ring-shaped pie chart from the supplied PieData. Each row becomes a colored ring
 * segment, and the chart's center value and a label sit inside the hole. onMeasure fixes the outer
 * and inner ring bounds and the ring width from the smaller measured side. onDraw then paints the
 * slices and the center text, reusing one Paint, one Path and one text-bounds Rect on every call.
 * setChartData must be called before the first draw, since drawing reads chartData directly.
 */
package atws.shared.activity.partitions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.chart.ChartTheme;

import app.portfolio.rows.PieData;
import app.portfolio.rows.RowModel;

import app.resources.AndroidResources;

import app.ids.StringIds;

import java.util.ArrayList;
import java.util.List;

public class PieView extends View {

    public PieData chartData;
    public Paint paint;
    public RectF outerBounds, innerBounds;
    public Rect textBounds;
    public float ringWidth; // Ring thickness in pixels
    public String centerText;
    public int viewWidth, viewHeight;
    public Path slicePath;

    /**
     * In edit mode, as in layout previews, this builds three sample rows and a center value so the
     * view has something to render; initView runs in both cases.
     */
    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        outerBounds = new RectF();
        innerBounds = new RectF();
        textBounds = new Rect();
        slicePath = new Path();
        if (isInEditMode()) {
            List<RowModel> data = new ArrayList<>();
            RowModel row = new RowModel();
            row.setValue("My Investments");
            row.setSubtitle("33%");
            // The row type field carries the slice's ARGB color, which drawSlices reads as the
            // fill.
            row.setRowType(Color.BLUE);
            data.add(row);
            row = new RowModel();
            row.setValue("The Motley Fool");
            row.setSubtitle("33%");
            row.setRowType(Color.MAGENTA);
            data.add(row);
            row = new RowModel();
            row.setValue("Greenwich Capital");
            row.setSubtitle("34%");
            row.setRowType(Color.YELLOW);
            data.add(row);
            PieData chartData = new PieData("1", null);
            chartData.setRows(data);
            chartData.setCenterValue("$896K");
            chartData.setTheme(ChartTheme.darkTheme);
            setChartData(chartData);
        }
        initView();
    }

    /**
     * Each row's min and max widths are read as the start and end angles in degrees. The path
     * traces the outer arc forward and the inner arc backward, then closes, which gives a ring
     * segment. For example, min 0 and max 120 give an outer arc from 0° to 120° and an inner arc
     * from 120° back to 0°.
     */
    public void drawSlices(Canvas canvas){
        for (RowModel row : chartData.getRows()) {
            paint.setColor(row.getRowType());
            float startAngle = row.getMinWidth();
            float sweepAngle = row.getMaxWidth() - startAngle;
            // The shared path is reset for each row so that segments don't accumulate.
            slicePath.reset();
            slicePath.arcTo (outerBounds, startAngle, sweepAngle, false);
            slicePath.arcTo (innerBounds, startAngle + sweepAngle, -sweepAngle, false);
            slicePath.close();
            canvas.drawPath(slicePath, paint);
        }
    }

    /**
     * The expression 0.5 × outer width − ringWidth is the inner radius; the center value may span
     * 1.4 radii and the label 1.2. For an outer width of 300, ringWidth is 49.8 and the radius is
     * 100.2, so the width limits are 140.28 and 120.24.
     */
    public void drawCenterText(Canvas canvas) {
        // First, draw the center value
        paint.setColor(chartData.getTheme().getPrimaryTextColor());
        fitTextSize(1.4f * (0.5f * outerBounds.width() - ringWidth), chartData.getCenterValue());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(chartData.getCenterValue(), outerBounds.centerX(), outerBounds.centerY(), paint);
        // Then draw text expl for center value
        float maxTextWidth = 1.2f * (0.5f * outerBounds.width() - ringWidth);
        String label = centerText;
        fitTextSize(maxTextWidth, label);
        // fitTextSize ends at 7.9 when even size 8 overflows, so this catches labels too wide at
        // the minimum size. The second half of the label is then replaced with an ellipsis, so
        // "ABCDEF" becomes "ABC...".
        if (paint.getTextSize() < 8f) {
            // If too small, shorten the text
            label = label.replace(label.substring(label.length() / 2), "...");
            fitTextSize(maxTextWidth, label);
        }
        // The center value's height is measured at the label's current text size, and the label
        // baseline is placed 1.4 times that height below the center.
        int height = measureTextHeight(chartData.getCenterValue());
        paint.setColor(chartData.getTheme().getSecondaryTextColor());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, outerBounds.centerX(), outerBounds.centerY() + 1.4f * height , paint);
    }

    /**
     * Reuses the shared textBounds, so the result depends on the paint's current text size.
     */
    public final int measureTextHeight(String text) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        return textBounds.height();
    }

    /**
     * Clears the will-not-draw flag so the framework calls onDraw, and loads the center label text
     * from resources.
     */
    public final void initView() {
        setWillNotDraw(false);
        centerText = AndroidResources.getString(StringIds.pie_center_label);
    }

    public void setChartData(PieData chartData) {
        this.chartData = chartData;
    }

    /**
     * Grows the size from 8 in steps of 0.1 until the measured text width exceeds maxWidth, then
     * backs off one step to the last size that fit. For example, text that overflows first at
     * about 12.1 ends at about 12.0. If size 8 already overflows, the result is 7.9. For empty
     * text the loop makes one pass and leaves 8.
     */
    public final void fitTextSize(float maxWidth, final String text) {
        float size=8f;// min text size
        paint.setTextSize(size);
        do {
            paint.getTextBounds(text, 0, text.length(), textBounds);
            if (textBounds.width() > maxWidth) break;
            size+=0.1f;
            paint.setTextSize(size);
        } while (!text.isEmpty());
        paint.setTextSize(size-0.1f);
    }

    public void setViewWidth(int width) {
        this.viewWidth = width;
    }

    public void setViewHeight(int height) {
        this.viewHeight = height;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fill style and antialiasing are set on the shared paint before the slices and then the
        // center text are drawn.
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        drawSlices(canvas);
        drawCenterText(canvas);
    }

    /**
     * Uses the smaller measured side, and the ring's box runs from 10 to 0.9 of that side. For
     * sides of 400×500 the box spans 10..360, its width is 350 and ringWidth is about 58.1. The
     * spec sizes are then accepted via super.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setViewHeight(desiredWidth);
        setViewWidth(desiredHeight);
        if (viewWidth < viewHeight) {
            outerBounds.set(10, 10, (float)viewWidth * 0.9f, (float)viewWidth * 0.9f);
        } else {
            outerBounds.set(10, 10, (float)viewHeight * 0.9f, (float)viewHeight * 0.9f);
        }
        // The ring is about a sixth of the outer diameter thick
        ringWidth = 0.166f * outerBounds.width();
        // The inner box is the outer box shrunk by ringWidth on every side, so the hole's radius
        // is the outer radius minus ringWidth.
        innerBounds.set(outerBounds);
        innerBounds.inset(ringWidth, ringWidth);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
