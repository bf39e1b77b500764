/*
 * Progress bar that paints one line of text over its bar, centered by default or starting at a
 * dimension-resource offset from the left, and vertically centered on the measured glyph box.
 * setText turns empty input into an empty string and requests a redraw; it and onDraw both
 * synchronize on the instance.
 */
package atws.shared.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import app.ids.ResourceIds;
import app.resources.AndroidResources;
import app.text.CommonUtils2;
import app.colors.ArgbColor;

public class TextProgressBar extends ProgressBar {
    public String text = "";
    public float textSize = AndroidResources.getDimensionPixels(ResourceIds.textSize);
    public int textStyle = Typeface.NORMAL;
    public final Paint textPaint = new Paint();
    public final Rect textBounds = new Rect();
    public int textColor = ArgbColor.WHITE;
    public boolean centeredText = true;

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setProgress(50);
        text = "Please m_wait while connecting";
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        Typeface textTypeface = Typeface.create((String) null, textStyle);
        textPaint.setTypeface(textTypeface);

        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        int paddingFromScreenRight = AndroidResources.getDimensionPixels(ResourceIds.textOffset);

        // Set text offset from the left border.
        int startDrawingPoint = paddingFromScreenRight;

        if (centeredText) {
            // Example: width 400 and text bounds centerX 60 give a start of 140.
            startDrawingPoint = getWidth() / 2 - textBounds.centerX();
        }

        // Set text offset from the top.
        int topPadding = getHeight() / 2 - textBounds.centerY();

        // Bounds are measured from the baseline, so centerY is usually negative; height 40 with
        // bounds top -20 and bottom 4 gives centerY -8 and a baseline at 28.
        canvas.drawText(text, startDrawingPoint, topPadding, textPaint);
    }

    public synchronized void setText(String s) {
        if (CommonUtils2.isEmptyText(s)) {
            s = "";
        }
        text = s;
        // postInvalidate may be called from a thread other than the UI thread.
        postInvalidate();
    }
}
