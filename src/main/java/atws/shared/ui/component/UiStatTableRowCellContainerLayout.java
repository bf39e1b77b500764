/*
 * Times the drawing, invalidation, layout and measuring of a table row cell container with the
 * counters of a UiStatOverlay and draws the collected statistics over its children. When
 * UiStatOverlay.create returns null, each override just calls the superclass.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

public class UiStatTableRowCellContainerLayout extends TableRowCellContainerLayout {
    private final boolean hasTracker;
    private final UiStatOverlay tracker;

    public UiStatTableRowCellContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        tracker = UiStatOverlay.create(Color.RED);
        // Should invalidate run during the superclass constructor, hasTracker still holds its
        // default false, so tracker is not touched.
        hasTracker = tracker != null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlay is drawn after the children so it sits on top.
        super.dispatchDraw(canvas);
        if (hasTracker) {
            tracker.draw(canvas, this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (hasTracker) {
            tracker.drawCounter.start();
        }
        super.draw(canvas);
        if (hasTracker) {
            tracker.drawCounter.stop();
        }
    }

    @Override
    public void invalidate() {
        if (hasTracker) {
            tracker.invalidateCounter.start();
        }
        super.invalidate();
        if (hasTracker) {
            tracker.invalidateCounter.stop();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (hasTracker) {
            tracker.layoutCounter.start();
        }
        super.onLayout(changed, l, t, r, b);
        if (hasTracker) {
            tracker.layoutCounter.stop();
        }
    }

    @Override
    public void onMeasure(int i, int i2) {
        if (hasTracker) {
            tracker.measureCounter.start();
        }
        super.onMeasure(i, i2);
        if (hasTracker) {
            tracker.measureCounter.stop();
        }
    }
}
