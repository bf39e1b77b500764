/*
 * Draws a count or text badge on a Canvas with a shared bold anti-aliased Paint. The badge height
 * is measured once in the constructor from a digit string at the fixed text size, and both
 * measureBadge and drawBadge derive width from the text width plus half that height, clamped to at
 * least 1.4 times the height. drawBadge draws a filled circle for text shorter than three
 * characters and a rounded rectangle otherwise, with white text on top.
 */
package atws.shared.fyi;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.resources.AndroidResources;
import app.ids.ResourceIds;
import utils.CommonUtils2;

public class TextBadge {
    public final float textSize;
    public String text;
    public Paint paint;
    /**
     * Scratch rectangle reused by every measurement, so its contents are only valid right after a
     * getTextBounds call.
     */
    public Rect textBounds = new Rect();
    /**
     * Height of the digit string "1234567890" at textSize; all badge widths and minimum sizes
     * scale from it.
     */
    public final float badgeHeight;
    public boolean enabled;

    public TextBadge(float textSize) {
        this.textSize = textSize;
        paint = new Paint();
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setAntiAlias(true);
        // Runs after the paint is configured, since the measurement depends on its typeface and
        // text size.
        badgeHeight = measureTextHeight();
    }

    public void setText(String string) {
        text = string;
    }

    public void setEnabled(boolean isOn) {
        enabled = isOn;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Measure text height.
     */
    public final float measureTextHeight() {
        String measureText = "1234567890";
        paint.setTextSize(textSize);
        paint.getTextBounds(measureText, 0, measureText.length(), textBounds);
        return textBounds.height();
    }

    /**
     * Measure bounds of given text.
     */
    public void measureBadge(Rect bounds, String text) {
        paint.setTextSize(textSize);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float width = textBounds.width();

        // Example with badgeHeight 10: text 20 wide gives 25, above the minimum 14, so bounds
        // become 0,0,28,14; text 5 wide gives 10, raised to 14, so bounds become 0,0,17,14.
        float textWidth = width + badgeHeight * 0.5f;
        float minWidth = badgeHeight * 1.4f;
        if (textWidth < minWidth) {
            textWidth = minWidth;
        }

        // left, top, right, bottom
        bounds.set(0, 0, (int) Math.ceil(textWidth) + 3, (int) Math.ceil(minWidth));
    }

    /**
     * Draw badge with current text
     */
    public void drawBadge(Canvas canvas, int height, float x, float y, int color) {
        String text = this.text;
        // Null or empty text draws nothing.
        if (!CommonUtils2.isNotEmpty(text)) {
            text = null;
        }
        if(!CommonUtils2.isNotEmpty(text)) {
            return;
        }
        paint.setTextSize(textSize);
        float borderHeight = height;
        float textHeight = paint.descent() - paint.ascent();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float width = textBounds.width();

        // Baseline that centres the text vertically within the passed height; only the rectangle
        // branch uses it.
        float yCentered = (borderHeight - textHeight) / 2f - paint.ascent();

        float textWidth = width + badgeHeight * 0.5f;
        float minWidth = badgeHeight * 1.4f;
        if (textWidth < minWidth) {
            textWidth = minWidth;
        } else {
            paint.setTextSize(textSize);
        }
        // Horizontal start that centres the text inside textWidth, shifted left by a fraction of
        // the text height, and slightly more for disabled text starting with "1".
        float xCentered = (textWidth - width) / 2f - textHeight * 0.044f;
        if (text.startsWith("1") && !isEnabled()) {
            xCentered -= textHeight * 0.037;
        }

        float borderRadius = AndroidResources.getDimensionPixels(ResourceIds.badge_corner_radius);

        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // Short text gets a circle: after clamping textWidth is at least minWidth, so diameter is
        // minWidth and radius works out to textWidth / 2; with textWidth 14 the circle has radius
        // 7 and centre x + 7, y + 7.
        if (text.length() < 3) {
            float diameter = Math.min(textWidth, minWidth);
            float xoffset = (textWidth - minWidth) / 2;
            float radius = diameter / 2 + xoffset;
            float centerX = x + radius;
            float centerY = y + radius;
            canvas.drawCircle(centerX, centerY, radius, paint);

            // Centres the text on the circle's centre by offsetting the baseline by half of ascent
            // plus descent.
            float textY = centerY - (paint.ascent() + paint.descent()) / 2;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.WHITE);
            canvas.drawText(text, centerX, textY, paint);
        } else {
            // Longer text gets a rounded rectangle textWidth wide and minWidth high, with the text
            // left-aligned at the centred offsets.
            canvas.drawRoundRect(new RectF(x, y, x + textWidth, y + minWidth), borderRadius, borderRadius, paint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(text, x + xCentered, y + yCentered, paint);
        }
    }

}
