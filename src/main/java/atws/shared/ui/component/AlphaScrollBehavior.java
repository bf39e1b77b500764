/*
 * An AppBarLayout behaviour that fades the background of the app bar's first child as the nested
 * scrolling view scrolls, instead of moving the app bar. The alpha is the target's scrollY divided
 * by half the app bar height, clamped to 0–255. onLayoutChild captures and mutates the drawable,
 * onStartNestedScroll refreshes the ratio, and onNestedScroll reads the scroll position and
 * applies it. The touch, fling and pre-scroll overrides decline or do nothing, without calling
 * super. The scroll offset survives recreation through AlphaScrollState.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.customview.view.AbsSavedState;

import com.google.android.material.appbar.AppBarLayout;

public class AlphaScrollBehavior extends AppBarLayout.Behavior {
    
    /**
     * The fade distance is half the app bar height.
     */
    private static final double HEIGHT_FACTOR = 0.5;

    // scroll distance over which the background becomes fully opaque
    private int m_ratioNum;
    /**
     * The last scrollY read from the scrolling target; it is also restored from saved state.
     */
    private int m_dyScroll = 0;
    /**
     * The first child's background, captured at layout; null means no fading is done.
     */
    private Drawable m_background = null;

    private void setBgAlpha() {
        if (m_background != null) {
            // For example, a height of 200 gives a ratio of 100. A scrollY of 50 gives 0.5, so the
            // alpha is 127 after truncation. A scrollY of 300 is clamped to 1, giving 255, and a
            // negative value gives 0.
            int mVal = (int) (255 * Math.min(1F, Math.max(0F, ((float) m_dyScroll) / m_ratioNum)));
            m_background.setAlpha(mVal);
        }
    }

    public static class AlphaScrollState extends AbsSavedState {
        public int dyScroll;
        /**
         * Reads the super state first and then dyScroll, matching the order in which writeToParcel
         * writes them.
         */
        public static final Creator<AlphaScrollState> CREATOR = new ClassLoaderCreator<AlphaScrollState>() {
            @Override
            public AlphaScrollState createFromParcel(Parcel in) {
                // Delegates to the loader variant with a null class loader.
                return createFromParcel(in, null);
            }

            @Override
            public AlphaScrollState createFromParcel(Parcel in, ClassLoader loader) {
                AlphaScrollState ss = new AlphaScrollState(in, loader);
                ss.dyScroll = in.readInt();
                return ss;
            }

            @Override
            public AlphaScrollState[] newArray(int size) {
                return new AlphaScrollState[size];
            }
        };

        public AlphaScrollState(Parcelable superState) {
            super(superState);
        }

        public AlphaScrollState(Parcel source, ClassLoader loader) {
            super(source, loader);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // dyScroll is written after the super state, so it must be read back in the same order
            // by CREATOR.
            dest.writeInt(dyScroll);
        }
    }

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, AppBarLayout abl) {
        Parcelable superState = super.onSaveInstanceState(parent, abl);
        AlphaScrollState ss = new AlphaScrollState(superState);
        ss.dyScroll = m_dyScroll;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(CoordinatorLayout parent, AppBarLayout abl, Parcelable state) {
        // State of another type goes straight to super, and m_dyScroll keeps its current value.
        if (!(state instanceof AlphaScrollState)) {
            super.onRestoreInstanceState(parent, abl, state);
            return;
        }
        AlphaScrollState ss = (AlphaScrollState) state;
        super.onRestoreInstanceState(parent, abl, ss.getSuperState());
        // The alpha is not applied here; the next onLayoutChild uses the restored offset.
        this.m_dyScroll = ss.dyScroll;
    }

    public AlphaScrollBehavior() {
        super();
    }

    public AlphaScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, AppBarLayout abl, int layoutDirection) {
        // Assumes the app bar has at least one child.
        m_background = abl.getChildAt(0).getBackground();
        m_ratioNum = (int) (abl.getHeight() * HEIGHT_FACTOR);
        if (m_background != null) {
            // mutate() stops the alpha change from affecting other views that share the same
            // drawable state.
            m_background.mutate();
            setBgAlpha();
        }
        return super.onLayoutChild(parent, abl, layoutDirection);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild,
                                       View target, int nestedScrollAxes, int type) {
        // recompute the ratio from the current app bar height
        m_ratioNum = (int) (child.getHeight() * HEIGHT_FACTOR);
        // Accepts every nested scroll on any axis without calling super, so onNestedScroll is
        // always delivered to this behaviour.
        return true;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout appBar, View target, int dxConsumed,
                               int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                               int type, int[] consumed) {
        // Uses the target's absolute scrollY rather than dyConsumed, so the alpha always matches
        // the scroll position.
        this.m_dyScroll = target.getScrollY();
        setBgAlpha();
    }

    @Override
    public void onAttachedToLayoutParams(CoordinatorLayout.LayoutParams params) {
        if (m_background != null) {
            setBgAlpha();
        }
    }

    @Override
    public void onDetachedFromLayoutParams() {
        if (m_background != null) {
            // Leaves the background fully opaque once the behaviour is removed.
            m_background.setAlpha(255);
        }
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout abl,
                                 View view, float vx, float vy, boolean consumed) {
        // Returns false without calling super, so the app bar does not collapse or expand on
        // fling.
        return false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        // Touch events are declined here as well, so the app bar cannot be dragged.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        return false;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout, View target, int dx, int dy, int[] consumed, int type) {
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout, View target, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onNestedScrollAccepted(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View child, View target, int nestedScrollAxes, int type) {
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout coordLayout, View target, int type) {
    }
}
