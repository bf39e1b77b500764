/*
 * Draws a speech-bubble label above the selected thumb of a RangeSeekBar. setSeekBarAndText stores
 * the bar and text and invalidates the view. It fades the view in when text goes from null to
 * non-null and fades it out when text becomes null. onDraw converts the bar's window position into
 * this view's coordinates and caches the last valid text and thumb offset, reusing them while the
 * fade runs so the bubble stays visible as it disappears. The bubble is one path, filled and then
 * stroked, with the text centered inside.
 */
package atws.shared.fyi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import atws.shared.ui.component.RangeSeekBar;

import app.ids.ColorIds;
import app.ids.ResourceIds;

/**
 * Shows a text bubble above the selected thumb of a RangeSeekBar.
 */
public class FyiSettingsOverlay extends View {

    public RangeSeekBar<Float> seekBar;
    /**
     * Animation duration in milliseconds, as Animation.setDuration expects.
     */
    public final int animationDuration = 500;

    // Colors for stroke, fill, and text
    public final int strokeColor;
    public final int fillColor;
    public final int textColor;
    public final float textSize;

    public final Paint paint;
    public String text;
    /**
     * Cache written by onDraw whenever both the text and the thumb offset are valid, and read only
     * while an animation is running.
     */
    public String lastText;
    public float lastOffset;

    public FyiSettingsOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeColor = getResources().getColor(ColorIds.overlayStrokeColor);
        fillColor = getResources().getColor(ColorIds.overlayFillColor);
        textColor = getResources().getColor(ColorIds.overlayTextColor);
        textSize = getResources().getDimensionPixelSize(ResourceIds.overlayTextSize);
        paint = new Paint();
        initPaint();
    }

    /**
     * Only anti-aliasing and text size are fixed here; onDraw sets style and color before each
     * draw.
     */
    public final void initPaint() {
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
    }

    public void setSeekBarAndText(RangeSeekBar<Float> seekBar, String text) {
        this.seekBar = seekBar;
        // Both flags are computed before this.text is overwritten, because they compare the old
        // text with the new one.
        final boolean animateIn = (this.text == null && text != null);
        final boolean animateOut = (this.text != null && text == null);

        this.text = text;
        invalidate();

        // Animate if appropriate
        Animation animation = null;
        if (animateIn) {
            animation = new AlphaAnimation(0.0f, 1.0f); // Fade in
        } else if (animateOut) {
            animation = new AlphaAnimation(1.0f, 0.0f); // Fade out
            // Fill-after keeps the view at zero alpha once the fade-out ends; the fade-in ends
            // opaque anyway.
            animation.setFillAfter(true);
        }

        if (animation != null) {
            animation.setDuration(animationDuration);
            animation.setInterpolator(new LinearInterpolator());
            startAnimation(animation);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (seekBar != null) {
            seekBar.getLocationInWindow(overlayLocation);
            getLocationInWindow(thumbLocation);

            // Index 0 of getLocationInWindow is horizontal and index 1 vertical. So y holds the
            // bar's horizontal offset from this view and x its vertical offset, and every position
            // below adds them.
            int y = overlayLocation[0] - thumbLocation[0];
            final int x = overlayLocation[1] - thumbLocation[1];
            final int width = seekBar.getWidth();
            float thumbPos = seekBar.getSelectedThumbOffset();
            String text = this.text;

            // Update lastText and lastOffset if seekBar.getSelectedThumbOffset() is valid
            if ((thumbPos >= 0) && (text != null)) {
                lastText = text;
                lastOffset = thumbPos;
            } else {
                // Check whether we are in the middle of an animation
                final Animation animation = getAnimation();
                // During a fade-out the text is already null, so the cached values keep the bubble
                // drawn. Outside an animation nothing is drawn.
                if (animation != null && animation.hasStarted() && !animation.hasEnded()) {
                    // Use last text and last offset during animation
                    text = lastText;
                    thumbPos = lastOffset;
                }
            }

            // Proceed with drawing only if there is a valid thumb position and text to display
            if (thumbPos >= 0 && text != null) {

                final float textWidth = paint.measureText(text);

                // Calculate dimensions and positions for the text bubble
                final float contentMargin = 0.5f * textSize;
                final float contentWidth = 2 * (1.2f * textSize) + textWidth;
                final float contentHeight = 2 * contentMargin + textSize;
                final float pointerWidth = 2 * (38.0f * textSize) / 56;

                final float pointerPos = thumbPos + y;
                float contentStartPos = pointerPos - contentWidth / 2;
                float contentEndPos = pointerPos + contentWidth / 2;
                float pointerStartPos = pointerPos - pointerWidth / 2;
                float pointerEndPos = pointerPos + pointerWidth / 2;

                // Adjust text bubble position if it exceeds borders
                final float rightBound = y + width;
                float adjustment = 0;
                if (contentEndPos > rightBound) {
                    adjustment = contentEndPos - rightBound;
                } else if (contentStartPos < y) {
                    adjustment = contentStartPos - y;
                }
                contentStartPos -= adjustment;
                contentEndPos -= adjustment;

                // Adjust pointer position if it exceeds borders
                adjustment = 0;
                if (pointerEndPos > rightBound) {
                    adjustment = pointerEndPos - rightBound;
                } else if (pointerStartPos < y) {
                    adjustment = pointerStartPos - y;
                }
                final float pointerPos2 = pointerPos - adjustment;
                pointerStartPos -= adjustment;
                pointerEndPos -= adjustment;

                // Calculate y-coordinates for the text bubble and pointer
                final float pointerTopY = 0.0f - 0.4f * textSize + x;
                final float contentBottomY = pointerTopY - pointerWidth / 2;
                final float contentTopY = contentBottomY - contentHeight;

                // Draw the text-bubble
                Path path = new Path();
                path.moveTo(pointerPos2, pointerTopY);
                path.lineTo(pointerEndPos, contentBottomY);
                path.lineTo(contentEndPos, contentBottomY);
                path.lineTo(contentEndPos, contentTopY);
                path.lineTo(contentStartPos, contentTopY);
                path.lineTo(contentStartPos, contentBottomY);
                path.lineTo(pointerStartPos, contentBottomY);
                path.close();

                // Set fill color
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                canvas.drawPath(path, paint);

                // Set stroke color
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(strokeColor);
                canvas.drawPath(path, paint);

                // Calculate the x and y-coordinates to center the text within the bubble
                final float textX = (contentEndPos + contentStartPos - textWidth) / 2;
                // The baseline is found by subtracting ascent, which is negative, from the top of
                // the text area, so the glyphs fill the band between the margins.
                final float textY = contentBottomY - contentMargin - textSize - paint.ascent();

                // Set the text color and draw the text on the canvas
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(textColor);
                canvas.drawText(text, textX, textY, paint);
            }
        }
    }

    /**
     * Reused buffers for getLocationInWindow: thumbLocation receives this view's position and
     * overlayLocation the seek bar's.
     */
    public int[] thumbLocation = new int[2];
    public int[] overlayLocation = new int[2];
}
