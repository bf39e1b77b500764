/*
 * Tracks a pinch-zoom factor and focus point for a ScaleGestureDetector and gives subclasses
 * start, change and finish callbacks. onScaleBegin records only the focus. Each onScale multiplies
 * the stored scale by the detector's factor, clamps it to the bounds and then calls onScaled.
 * canScale gates all three detector callbacks.
 */
package atws.shared.ui;

import android.view.ScaleGestureDetector;

/**
 * Scale gesture listener that accumulates the scale factor of the {@link ScaleGestureDetector}
 * events and keeps the result within the given bounds.
 */
public abstract class BoundedScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

    public final float minScale;
    public final float maxScale;

    /**
     * Running product of the gesture factors. reset returns it to 1, and restoreState sets it
     * without clamping.
     */
    public float scale = 1.0f;
    /**
     * The focus coordinates stay -1 until a gesture event records the detector's focus, and reset
     * puts them back to -1.
     */
    public float focusX = -1f;
    public float focusY = -1f;

    public BoundedScaleListener( float minScale, float maxScale ) {
        this.minScale = minScale;
        this.maxScale = maxScale;
    }

    public final void updateScale( ScaleGestureDetector detector, boolean updateBounds ) {
        if( updateBounds ) {
            // Example with bounds 0.5 to 2: a scale of 1.5 times a factor of 1.6 gives 2.4, which
            // the next line clamps to 2.
            scale *= detector.getScaleFactor();
            scale = Math.max( minScale, Math.min( scale, maxScale ) );
        }
        focusX = detector.getFocusX();
        focusY = detector.getFocusY();
    }

    public void reset() {
        scale = 1.0f;
        focusX = -1f;
        focusY = -1f;
    }

    public float getScale() {
        return scale;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public void restoreState( float scale, float focusX, float focusY ) {
        this.scale = scale;
        this.focusX = focusX;
        this.focusY = focusY;
    }

    // Scale gesture event handlers.

    @Override
    public boolean onScale( ScaleGestureDetector detector ) {
        if( canScale() ) {
            updateScale( detector, true );
            onScaled();
        }
        // Returning true marks the event as handled, so the detector measures the next factor from
        // this event, which fits the multiplication in updateScale.
        return true;
    }

    @Override
    public boolean onScaleBegin( ScaleGestureDetector detector ) {
        if( canScale() ) {
            updateScale( detector, false );
            onScaleStarted();
            return true;
        } else {
            // Returning false makes the detector ignore the rest of this gesture.
            return false;
        }
    }

    @Override
    public void onScaleEnd( ScaleGestureDetector detector ) {
        if( canScale() ) {
            onScaleFinished();
        }
    }

    // Event handlers.

    /**
     * Check if scaling is active.
     */
    public boolean canScale() {
        return true;
    }

    /**
     * Called on scale change.
     */
    public abstract void onScaled();

    /**
     * Called on scale started.
     */
    public abstract void onScaleStarted();

    /**
     * Called on scale finished.
     */
    public abstract void onScaleFinished();
}
