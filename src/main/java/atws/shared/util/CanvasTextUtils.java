package atws.shared.util;

import android.graphics.Canvas;
import android.graphics.Paint;

public class CanvasTextUtils {

    // Draws text onto a canvas, aligned by the horizontal (low 3 bits) and vertical (bits 3-5) parts of gravity.
    public static void drawAlignedText(Canvas canvas, Paint paint, String text, int gravity, float x, float y, int width) {
        // Horizontal gravity is handled for values 5 and 6; anything else keeps x.
        int halign = gravity & 7;
        int valign = gravity & 0x38;

        if (halign == 5) {
            x += width - paint.measureText(text);
        } else if (halign == 6) {
            x += (width - paint.measureText(text)) / 2f;
        }

        // The vertical shift uses the text height.
        if (valign == 40) {
            y -= paint.getTextSize();
        } else if (valign == 32) {
            y -= paint.getTextSize() / 2f;
        }

        paint.setAntiAlias(true);
        canvas.drawText(text, x, y, paint);
        // Anti-aliasing stays switched on for the paint after the call.
        paint.setAntiAlias(true);
    }
}
