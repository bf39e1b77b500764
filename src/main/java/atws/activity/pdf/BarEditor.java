package atws.activity.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * Stand-in: the chart's bar editor is not rebuilt. CalveTiaView toggles it with D-pad down and,
 * while it is open, draws it over the bars and hands it every touch, but nothing in the code
 * describes what it draws or how its gestures change the bars. This one draws nothing, changes no
 * bar and lets the view's zoom stay as it is.
 */
public class BarEditor {

    public BarEditor(CalveTiaView view, float scale) {
    }

    /** The view's zoom was reset; the stand-in keeps no state of its own. */
    public void reset() {
    }

    /** Draws nothing over the chart. */
    public void draw(Canvas c, Paint dc, Rect chartRect) {
    }

    /** Handles no touch: the bars stay as they are. */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
