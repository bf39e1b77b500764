/*
 * Linear layout that switches to the other orientation when its visible children, margins
 * included, do not fit along the main axis, and switches back once enough room returns. onMeasure
 * measures normally and then lets measureWithFallback compare the children with the available
 * space. wrapped and maxMeasuredSize remember that a switch happened and at what inner size, and
 * measureWithOrientationSwitch uses them to retry the original orientation. onLayout then sets
 * each TextView child's gravity from the final orientation.
 */
package atws.shared.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ids.StyleableIds;

public class FlexboxLinearLayout extends LinearLayout {

    public int gravity;
    public boolean wrapped = false;
    /**
     * Holds the inner size, padding excluded, at which the last switch happened. A value of 0
     * means nothing is remembered, so any positive size allows a retry.
     */
    public int maxMeasuredSize = 0;

    private int getChildrenMeasuredHeight() {
        int childRequiredSize = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                childRequiredSize += child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            }
        }
        return childRequiredSize;
    }

    private int getChildrenMeasuredWidth() {
        int childRequiredSize = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                childRequiredSize += child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            }
        }
        return childRequiredSize;
    }

    /**
     * super.onMeasure is called outside onMeasure here, which is what the lint suppression covers.
     */
    @SuppressLint("WrongCall")
    public final void measureWithOrientationSwitch(int widthMeasureSpec, int heightMeasureSpec) {
        int finalOrientation;
        int containerSize;

        // While wrapped, the opposite of the current orientation is the original one, and the size
        // is read along that original main axis.
        if (getOrientation() == HORIZONTAL) {
            finalOrientation = VERTICAL;
            containerSize = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            finalOrientation = HORIZONTAL;
            containerSize = MeasureSpec.getSize(widthMeasureSpec);
        }

        // A retry happens only with more room than at the switch. For example, a layout wrapped at
        // 280 and now offered 320 wide goes horizontal again. measureWithFallback keeps it
        // horizontal if the children fit and wraps it again if they do not.
        if (containerSize > maxMeasuredSize) {
            maxMeasuredSize = containerSize;
            wrapped = false;
            setOrientation(finalOrientation);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            measureWithFallback(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @SuppressLint("WrongCall")
    public final void measureWithFallback(int widthMeasureSpec, int heightMeasureSpec) {

        if (getOrientation() == LinearLayout.HORIZONTAL) {
            final int sizeIncludingPadding = MeasureSpec.getSize(widthMeasureSpec);
            final int padding = getPaddingStart() + getPaddingEnd();
            final int containerSize = sizeIncludingPadding - padding;
            final int childRequiredSize = getChildrenMeasuredWidth();
            // Example: a width of 300 with 10 px padding per side leaves 280. Children needing 150
            // and 140 px sum to 290, so the layout turns vertical, remembers 280 and measures
            // again. An exact fit also switches unless a weighted child is present, and when the
            // children fit the remembered size is cleared.
            if (childRequiredSize > containerSize || (childRequiredSize == containerSize && !hasWeightedChild())) {
                maxMeasuredSize = Math.max(maxMeasuredSize, containerSize);
                wrapped = true;
                setOrientation(VERTICAL);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                maxMeasuredSize = 0;
            }
        } else {
            final int sizeIncludingPadding = MeasureSpec.getSize(heightMeasureSpec);
            final int padding = getPaddingTop() + getPaddingBottom();
            final int containerSize = sizeIncludingPadding - padding;
            final int childRequiredSize = getChildrenMeasuredHeight();
            // In the vertical case heights are compared instead, and an overflow turns the layout
            // horizontal.
            if (childRequiredSize > containerSize || (childRequiredSize == containerSize && !hasWeightedChild())) {
                maxMeasuredSize = Math.max(maxMeasuredSize, containerSize);
                wrapped = true;
                setOrientation(HORIZONTAL);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                maxMeasuredSize = 0;
            }
        }
    }

    /**
     * GONE children are skipped, as in the size sums, and any non-zero weight counts.
     */
    public final boolean hasWeightedChild() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                if (params.weight != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void readAttributes(Context c, AttributeSet a) {
        TypedArray ta = c.obtainStyledAttributes(a, StyleableIds.FlexboxLinearLayout, 0, 0);
        try {
            // A missing attribute reads as -1 and maps to the default gravity. An exception is
            // swallowed and leaves gravity at 0.
            gravity = gravityFromIndex(
                    ta.getInt(StyleableIds.FlexboxLinearLayout_gravity, -1));
        } catch (Exception ignore) {
        } finally {
            ta.recycle();
        }
    }

    public final int gravityFromIndex(int index) {
        switch (index) {
            case 0:
                return Gravity.CENTER;
            case 1:
                return Gravity.START;
            case 2:
                return Gravity.END;
            default:
                return Gravity.END | Gravity.CENTER_VERTICAL;
        }
    }

    public FlexboxLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * A child still waiting for layout clears the remembered size, so the next measure may retry
     * the original orientation at any size.
     */
    public final void resetIfLayoutRequested() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view.isLayoutRequested()) {
                maxMeasuredSize = 0;
                return;
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int orientation = getOrientation();
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof TextView) {
                if (orientation == LinearLayout.HORIZONTAL) { // centered orientation
                    ((TextView) view).setGravity(Gravity.CENTER);
                } else { // gravity orientation
                    ((TextView) view).setGravity(gravity);
                }
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The normal measure must come first, because the fit check reads the children's fresh
        // measured sizes. The reset must come before the wrapped branch that decides on a retry.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        resetIfLayoutRequested();
        if (wrapped) {
            measureWithOrientationSwitch(widthMeasureSpec, heightMeasureSpec);
        } else {
            measureWithFallback(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
