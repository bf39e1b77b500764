/*
 * Draws a transparent overlay above a CalveTiaView with two callouts for the chart's tooltip. One
 * sits above the chart and points down at the tooltip's horizontal centre; the other sits left of
 * the chart and points at the tooltip's top. refreshBackground renders the picture once into a
 * bitmap and installs it as the view's background, so the overlay changes only when that method
 * runs again. Chart coordinates are converted with both views' window locations, and the top
 * callout is outlined in highlight colour when it overlaps the optional anchor view horizontally.
 */
package app.calvetia;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import atws.activity.pdf.CalveTiaView;
import atws.app.R;

public class CalveTiaOverlayView extends View {
    /**
     * The fill is shared by both callouts. Outlines use STROKE_COLOR, or HIGHLIGHT_COLOR for a top
     * callout over the anchor.
     */
    public static final int FILL_COLOR = CalveTiaView.rgb(166, 0, 0);
    public static final int STROKE_COLOR = CalveTiaView.rgb(238, 0, 0);
    public static final int HIGHLIGHT_COLOR = CalveTiaView.rgb(255, 242, 0);

    /**
     * One Paint serves the background, the callout fills, the outlines and the text, so each step
     * sets colour and style before it draws.
     */
    public final Paint paint = new Paint();

    public CalveTiaView chartView;
    public Bitmap backgroundBitmap;
    public View anchorView;
    public int backgroundColor;
    /**
     * These are defaults only; initPaint overwrites arrowSize and padding during construction.
     */
    public float arrowSize = 8;
    public float padding = 7;
    public int[] chartLocation = new int[2];
    public int[] overlayLocation = new int[2];
    public int[] anchorLocation = new int[2];

    public CalveTiaOverlayView(Context context) {
        super(context);
        initPaint();
    }

    public void setChartView(CalveTiaView chartView) {
        this.chartView = chartView;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    /**
     * Traces a rounded box left of the tip (arrowX, arrowY), centred vertically on it, with its
     * right edge arrowSize left of the tip and a triangle joining the two. Example: tip (100, 50),
     * arrowSize 4, width 40 and height 20 give a box from x 56 to 96 and y 40 to 60.
     */
    public void drawLeftCallout(Canvas canvas, float arrowX, float arrowY, float arrowSize, float cornerRadius, float width, float height) {
        float rectangleRightX = arrowX - arrowSize;
        float rectangleLeftX = rectangleRightX - width;
        float rectangleTopY = arrowY - height / 2;
        float rectangleBottomY = arrowY + height / 2;

        float diameter = 2 * cornerRadius;
        final Path path = new Path();
        path.moveTo(arrowX, arrowY);
        path.lineTo(rectangleRightX, arrowY - arrowSize);
        path.lineTo(rectangleRightX, rectangleTopY + cornerRadius);
        path.arcTo(new RectF(rectangleRightX - diameter, rectangleTopY, rectangleRightX, rectangleTopY + diameter), 0, -90);
        path.lineTo(rectangleLeftX + cornerRadius, rectangleTopY);
        path.arcTo(new RectF(rectangleLeftX, rectangleTopY, rectangleLeftX + diameter, rectangleTopY + diameter), -90, -90);
        path.lineTo(rectangleLeftX, rectangleBottomY - cornerRadius);
        path.arcTo(new RectF(rectangleLeftX, rectangleBottomY - diameter, rectangleLeftX + diameter, rectangleBottomY), -180, -90);
        path.lineTo(rectangleRightX - cornerRadius, rectangleBottomY);
        path.arcTo(new RectF(rectangleRightX - diameter, rectangleBottomY - diameter, rectangleRightX, rectangleBottomY), -270, -90);
        path.lineTo(rectangleRightX, arrowY + arrowSize);
        path.lineTo(arrowX, arrowY);
        drawPathStyled(canvas, path, false);
    }

    /**
     * Clears to backgroundColor first, so when chartView is unset or hasChart is false only the
     * background remains.
     */
    public final void drawOverlay(Canvas canvas) {
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        CalveTiaView chart = chartView;
        if (chart == null || !chart.hasChart()) {
            return;
        }

        if (anchorView != null) {
            anchorView.getLocationInWindow(anchorLocation);
        }

        chart.getLocationInWindow(chartLocation);
        getLocationInWindow(overlayLocation);

        // This is the chart origin in overlay coordinates; the tooltip bounds are chart-relative
        // and get this offset added.
        int left = chartLocation[0] - overlayLocation[0];
        int top = chartLocation[1] - overlayLocation[1];

        ChartTooltip tooltipInfo = chart.getTooltipInfo();
        if (tooltipInfo != null) {
            Rect bounds = tooltipInfo.getBounds();
            int x = (bounds.right + bounds.left) / 2;
            int y = bounds.top;
            // A negative centre or top skips both callouts.
            if (x < 0 || y < 0) {
                return;
            }

            int chartLeft = left + chart.getChartLeft();
            int chartTop = top + chart.getChartTop();
            x += left;
            y += top;

            float strokeHeight = paint.getTextSize() + padding;

            String topText = tooltipInfo.getTopText();
            float topTextWidth = paint.measureText(topText);
            int topArrowY = chartTop - 1;
            // Adds 3 × padding to the text width; since the text is centred on x, this leaves 1.5
            // padding on each side.
            float topWidth = topTextWidth + 3 * padding;

            // The top callout is highlighted when it overlaps the anchor view horizontally
            boolean overlapsWithAnchor = false;
            if (anchorView != null) {
                int anchorLeft = anchorLocation[0] - overlayLocation[0];
                int anchorRight = anchorLeft + anchorView.getWidth();
                // Tests interval overlap. Example: x 200 and topWidth 60 give 170..230, which
                // overlaps an anchor spanning 220..300.
                overlapsWithAnchor = (int) (x + topWidth / 2) > anchorLeft && (int) (x - topWidth / 2) < anchorRight;
            }

            drawRightCallout(canvas, x, topArrowY, arrowSize, padding, topWidth, strokeHeight, overlapsWithAnchor);
            canvas.drawText(topText, x - topTextWidth / 2, topArrowY - arrowSize - padding, paint);

            String bottomText = tooltipInfo.getBottomText();
            float bottomTextWidth = paint.measureText(bottomText);
            float bottomWidth = bottomTextWidth + 3 * padding;

            // Keep the left callout inside the view
            float arrowX = chartLeft - 1;
            // If the box would reach left of x 1, the tip moves right so the box starts at x 2.
            // Example: bottomWidth 80, arrowSize 4 and chartLeft 50 give 49 − 4 − 80 = −35, so
            // arrowX becomes 86.
            if (arrowX - arrowSize - bottomWidth < 1) {
                arrowX = bottomWidth + 1 + arrowSize + 1;
            }

            drawLeftCallout(canvas, arrowX, y, arrowSize, padding, bottomWidth, strokeHeight);
            canvas.drawText(bottomText, arrowX - arrowSize - bottomTextWidth - 5, y + strokeHeight / 2 - padding, paint);
        }
    }

    public void drawPathStyled(Canvas canvas, Path path, boolean highlite) {
        paint.setColor(FILL_COLOR);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setColor(highlite ? HIGHLIGHT_COLOR : STROKE_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Traces a box above the tip, centred on it horizontally, with its bottom arrowSize above the
     * tip. Example: tip (200, 100), arrowSize 4, width 60 and height 20 give x 170 to 230 and y 76
     * to 96.
     */
    public void drawRightCallout(Canvas canvas, float arrowX, float arrowY, float arrowSize, float cornerRadius, float width, float height, boolean highlite) {
        float rectangleLeftX = arrowX - width / 2;
        float rectangleRightX = arrowX + width / 2;
        float rectangleBottomY = arrowY - arrowSize;
        float rectangleTopY = rectangleBottomY - height;
        float diameter = 2 * cornerRadius;
        final Path path = new Path();
        path.moveTo(arrowX, arrowY);
        path.lineTo(arrowX + arrowSize, rectangleBottomY);
        path.arcTo(new RectF(rectangleRightX - diameter, rectangleBottomY - diameter, rectangleRightX, rectangleBottomY), -270, -90);
        path.lineTo(rectangleRightX, rectangleTopY + cornerRadius);
        path.arcTo(new RectF(rectangleRightX - diameter, rectangleTopY, rectangleRightX, rectangleTopY + diameter), 0, -90);
        path.lineTo(rectangleLeftX + cornerRadius, rectangleTopY);
        path.arcTo(new RectF(rectangleLeftX, rectangleTopY, rectangleLeftX + diameter, rectangleTopY + diameter), -90, -90);
        path.lineTo(rectangleLeftX, rectangleBottomY - cornerRadius);
        path.arcTo(new RectF(rectangleLeftX, rectangleBottomY - diameter, rectangleLeftX + diameter, rectangleBottomY), -180, -90);
        path.lineTo(arrowX - arrowSize, rectangleBottomY);
        path.lineTo(arrowX, arrowY);
        drawPathStyled(canvas, path, highlite);
    }

    public final void initPaint() {
        Resources res = getResources();
        // Transparent, so only the callouts cover the chart.
        backgroundColor = getResources().getColor(android.R.color.transparent);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.5f);

        int pdfFontSize = res.getDimensionPixelSize(R.dimen.pdf_btn_font_reduced_size);
        paint.setTextSize(pdfFontSize);
        // Both sizes scale with the font; for example, a 24 px font gives arrowSize 8 and padding
        // 6.
        arrowSize = pdfFontSize / 3f;
        padding = pdfFontSize / 4f;

        setFocusable(false);
        setId(R.id.pdf_chart_overlay);
    }

    public void refreshBackground() {
        int width = getWidth();
        int height = getHeight();
        // Bitmap.createBitmap rejects a zero size, for example before layout, so in that case the
        // background is removed instead.
        if (width > 0 && height > 0) {
            backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(backgroundBitmap);
            drawOverlay(canvas);

            setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundBitmap));
        } else {
            setBackgroundDrawable(null);
        }
    }
}
