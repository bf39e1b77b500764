/*
 * A ScrollView that, on the first layout that has a child, scrolls once to the top, the middle or
 * the bottom, depending on scrollPosition. resetScroll clears the flag and requests a layout to
 * apply the position again.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CenterScrollView extends ScrollView {
    public enum ScrollPosition {TOP, CENTER, BOTTOM}

    public boolean initialScrollDone;
    public ScrollPosition scrollPosition = ScrollPosition.CENTER;


    public CenterScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void resetScroll() {
        initialScrollDone = false;
        requestLayout();
    }

    public void setScrollPosition(ScrollPosition scrollPosition) {
        // Takes effect only at the next initial scroll; after that, call resetScroll.
        this.scrollPosition = scrollPosition;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!initialScrollDone && getChildAt(0) != null) {
            // Set before scrolling, so later layouts leave the user's scroll position alone.
            initialScrollDone = true;
            // For example, a child bottom of 1600, no bottom padding and a height of 1000 give
            // 600; content shorter than the view gives 0.
            int maxScrollY = Math.max(0, getChildAt(0).getBottom() + getPaddingBottom() - getHeight());

            switch (scrollPosition) {
                case CENTER:
                    scrollTo(0, maxScrollY); // scroll down to the maximum scroll position
                    // Halves the clamped maximum; if content overflows by 600 px, this settles at
                    // 300.
                    scrollTo(0, getScrollY() / 2);
                    break;
                case TOP:
                    scrollTo(0, 0);
                    break;
                case BOTTOM:
                    scrollTo(0, maxScrollY); // scroll down to the maximum scroll position
                    break;
            }
        }
    }
}
