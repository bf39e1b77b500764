/*
 * Draws one chevron stroke, two joined line segments, as a drawable that points left, right, up or
 * down. The constructors take the direction, colour and stroke width from resources. The setters
 * and inflate update the public fields, and draw reads those fields on every call to build the
 * path inside the current bounds. START and END are never stored, because resolveDirection turns
 * them into LEFT or RIGHT when they are assigned, so draw only has to handle the four screen
 * directions.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import atws.shared.ui.BaseDrawable;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;
import app.ids.ColorIds;
import app.ids.ResourceIds;
import utils.CommonUtils2;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Chevron extends BaseDrawable {

    /**
     * Scratch objects are reused by every draw call, so nothing is allocated per frame. bounds is
     * overwritten from getBounds and path is reset each time.
     */
    public final Rect bounds = new Rect();
    public final Path path = new Path();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Direction direction;
    public int color;
    public int strokeWidth;
    public boolean padded;

    public Chevron() {
        this(atws.shared.ui.component.Chevron.Direction.RIGHT);
    }

    public Chevron(Context context) {
        this(atws.shared.ui.component.Chevron.Direction.RIGHT, context);
    }

    public Chevron(Direction direction) {
        this(direction, null);
    }

    public Chevron(Direction direction, Context context) {
        this.direction = resolveDirection(direction);
        // Colour and stroke width come from AndroidResources when it is initialized; the given
        // context's Resources are read only when it is not.
        this.color = AndroidResources.isInitialized() ? AndroidResources.getColor(ColorIds.chevron) : context.getResources().getColor(ColorIds.chevron);
        this.strokeWidth = AndroidResources.isInitialized() ? AndroidResources.getDimensionPixels(ResourceIds.chevron_stroke_width) : context.getResources().getDimensionPixelSize(ResourceIds.chevron_stroke_width);
        this.padded = true;
    }

    public void setColor(int i) {
        color = i;
    }

    public void setDirection(Direction direction) {
        this.direction = resolveDirection(direction);
    }

    public void setPadded(boolean padded) {
        this.padded = padded;
    }

    // START and END are mapped to LEFT/RIGHT according to the layout direction
    public final Direction resolveDirection(Direction direction) {
        // The layout direction is read when the direction is assigned, so a stored value keeps the
        // mapping made at that moment. A later change of layout direction needs another
        // setDirection call.
        boolean isRtl = BaseUIUtil.isRtl();
        if (direction == Direction.START) {
            return isRtl ? Direction.RIGHT : Direction.LEFT;
        } else if (direction == Direction.END) {
            return isRtl ? Direction.LEFT : Direction.RIGHT;
        } else {
            return direction;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        bounds.set(getBounds());
        // Padding insets the pointing axis by a quarter of the size, using integer division before
        // the float conversion. Bounds of 40x40 give dx = dy = 10, and a width of 10 gives dx = 2.
        // Without padding the chevron spans the full bounds.
        float dx = padded ? (bounds.right - bounds.left) / 4 : 0;
        float dy = padded ? (bounds.bottom - bounds.top) / 4 : 0;
        float startX, startY;
        float midX = (bounds.left + bounds.right) / 2;
        float midY = (bounds.top + bounds.bottom) / 2;
        float endX, endY;
        // Padded 0,0,40,40 bounds give these paths. RIGHT runs (10,0) to (30,20) to (10,40). LEFT
        // runs (30,0) to (10,20) to (30,40). UP runs (0,30) to (20,10) to (40,30). DOWN runs
        // (0,10) to (20,30) to (40,10). The open side spans the whole cross axis.
        switch (direction) {
            case LEFT:
                startX = bounds.right - dx;
                midX = bounds.left + dx;
                startY = bounds.top;
                endY = bounds.bottom;
                endX = startX;
                break;
            case UP:
                startX = bounds.left;
                startY = bounds.bottom - dy;
                midY = bounds.top + dy;
                endX = bounds.right;
                endY = bounds.bottom - dy;
                break;
            case DOWN:
                startX = bounds.left;
                startY = bounds.top + dy;
                midY = bounds.bottom - dy;
                endX = bounds.right;
                endY = bounds.top + dy;
                break;
            // RIGHT is drawn here, and so is any value not listed above, such as START or END
            // written straight into the public field.
            default:
                startX = bounds.left + dx;
                startY = bounds.top;
                midX = bounds.right - dx;
                endY = bounds.bottom;
                endX = startX;
                break;
        }

        // The path is rebuilt from scratch, and colour, style and width are reapplied on every
        // draw, so a setter change shows on the next draw without further bookkeeping.
        path.reset();
        path.moveTo(startX, startY);
        path.lineTo(midX, midY);
        path.lineTo(endX, endY);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawPath(path, paint);
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) throws IOException, XmlPullParserException {
        super.inflate(r, parser, attrs);
        // Only the attribute named direction, matched case-insensitively, is read. If it appears
        // more than once the last one wins, and an unrecognised value falls back to RIGHT.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("direction".equalsIgnoreCase(attrs.getAttributeName(i))) {
                // The value is uppercased with a fixed locale so that case-insensitive matching
                // does not depend on the device language. Direction is passed through
                // resolveDirection, so START and END from XML are mapped here.
                direction = resolveDirection(Direction.getByCodeName(attrs.getAttributeValue(i).toUpperCase(Locale.ENGLISH)));
            }
        }
    }

    /**
     * Each code name mirrors its constant name and is what XML direction values are matched
     * against.
     */
    public enum Direction {
        LEFT("LEFT"),
        RIGHT("RIGHT"),
        UP("UP"),
        DOWN("DOWN"),
        START("START"),
        END("END");

        private final String m_codeName;

        Direction(String codeName) {
            this.m_codeName = codeName;
        }

        /**
         * Returns the first constant whose code name equals the text according to
         * CommonUtils2.equalStrings. When none matches, RIGHT is returned instead of null.
         */
        public static Direction getByCodeName(String codeName) {
            return Arrays.stream(Direction.values())
                    .filter(d -> CommonUtils2.equalStrings(codeName, d.m_codeName))
                    .findFirst()
                    .orElse(RIGHT);
        }
    }
}
