/*
 * Lays out one table row by hand. onMeasure sizes each child and adds up the line heights,
 * onLayout places the children using the same grouping into lines, and the helper methods report
 * the scroll range, the outer edge of the fixed children and whether any fixed child is visible.
 * Each child is fixed or scrollable depending on the fixed flag in its FixedColumnLayoutParams,
 * and a run of fixed children shares a line with the next scrollable child. Callers set
 * screenWidth, fixedColumnsWidth and scrollOffset through public fields or setters before a layout
 * pass. onLayout unboxes rtl, which onMeasure fills in on its first run, so measuring has to come
 * first.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.component.PrivacyModeListener;
import atws.shared.util.BaseUIUtil;

/**
 * Table row layout: non-fixed children are stacked vertically and shifted by the scroll offset,
 * fixed children are placed after the fixed columns width.
 */
public class FixedColumnRowLayout extends ViewGroup implements PrivacyModeListener, ListDividerDecoration.DividerAware {
    /**
     * Despite its name, this holds a scrollable (non-fixed) child. It is the first one that
     * onMeasure or onLayout meets while the field is null, and it is later replaced by any
     * scrollable child marked as anchor. This class never clears it.
     */
    public View fixedChild;

    /**
     * Only reported through isDividerEnabled; the measure and layout code does not read it.
     */
    public boolean scrollable = true;

    // offset for the horizontal scroll
    public int scrollOffset;

    /**
     * Used as the width of MATCH_PARENT scrollable children and as the minimum row width when
     * there are no fixed columns. A value of 0 makes onMeasure fetch it from BaseUIUtil.
     */
    public int screenWidth;

    /**
     * Horizontal shift added to every fixed child in onLayout and to the measured row width.
     */
    public int fixedColumnsWidth;

    /**
     * Null until the first onMeasure, which resolves it from BaseUIUtil.isRtl() and then keeps
     * that value.
     */
    public Boolean rtl;

    public Paint paint = null;

    public FixedColumnRowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedColumnRowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Any margin-aware params are accepted; anything else goes through generateLayoutParams.
        return (p instanceof ViewGroup.MarginLayoutParams);
    }

    @Override
    public FixedColumnLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FixedColumnLayoutParams(getContext(), attrs);
    }

    @Override
    public FixedColumnLayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The source's margins are not copied, only its width and height; fixed and anchor start
        // as false.
        return new FixedColumnLayoutParams(p);
    }

    public void setScrollOffset(int scrollOffset) {
        // Only stores the value and requests no layout, so the positions change at the next
        // onLayout.
        this.scrollOffset = scrollOffset;
    }

    public int getFixedWidth() {
        // Measured width of the child held in fixedChild, or 0 while no measure or layout pass has
        // set it.
        return fixedChild != null ? fixedChild.getMeasuredWidth() : 0;
    }

    /**
     * Returns width range for horizontal scroll.
     *
     * @return width range
     */
    public int getHorizontalScrollRange() {
        // Uses laid-out widths, so before the first layout every child counts as 0 wide; GONE and
        // scrollable children are skipped. Example: fixed children 100 and 80 wide with 4px
        // margins on each side give 108.
        int range = 0;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            FixedColumnLayoutParams params = (FixedColumnLayoutParams) child.getLayoutParams();
            if (params.isFixed()) {
                range = Math.max(child.getWidth() + params.leftMargin + params.rightMargin, range);
            }
        }

        return range;
    }

    /**
     * Returns the outer border of the fixed children: the left border in RTL, the right border otherwise.
     *
     * @return left or right border of the fixed children
     */
    public int getScrollableEnd() {
        // Reads the direction that onMeasure applied to this view, not the rtl field.
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // Starts just outside the screen so that any fixed child replaces it. With no visible
        // fixed child the method returns -1 in LTR or screenWidth + 1 in RTL.
        int scrollableEnd = rtl ? screenWidth + 1 : -1;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            FixedColumnLayoutParams params = (FixedColumnLayoutParams) child.getLayoutParams();
            if (params.isFixed()) {
                int endPoint = rtl ? child.getLeft() - params.leftMargin : child.getRight() + params.rightMargin;

                scrollableEnd = rtl ? Math.min(endPoint, scrollableEnd) : Math.max(endPoint, scrollableEnd);
            }
        }
        return scrollableEnd;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * Moves scrollable children in place, with no layout pass and without changing scrollOffset.
     * The next onLayout positions them from scrollOffset again.
     */
    public void offsetScrollableChildren(int offset) {
        for (int i = 0, count = getChildCount(); i < count; ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            FixedColumnLayoutParams params = (FixedColumnLayoutParams) child.getLayoutParams();
            if (!params.isFixed()) {
                child.offsetLeftAndRight(offset);
            }
        }
    }


    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    public static void markAnchorView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view with any other params type is left unchanged.
        if (params instanceof FixedColumnLayoutParams) {
            ((FixedColumnLayoutParams) params).setAnchor(true);
        }
    }

    public static void markFixedView(View view) {
        // The view must already carry FixedColumnLayoutParams, or this cast throws
        // ClassCastException.
        FixedColumnLayoutParams params = (FixedColumnLayoutParams) view.getLayoutParams();
        params.setFixed(true);
    }

    /**
     * Also true when the row has no children or when all of its fixed children are GONE.
     */
    public boolean hasNoFixedColumns() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            FixedColumnLayoutParams params = (FixedColumnLayoutParams) child.getLayoutParams();
            if (params.isFixed()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int c = this.getChildCount();

        // nextX never advances, so every child is placed from the start edge and only nextY moves.
        int nextX = rtl ? this.getWidth() - getPaddingStart() : getPaddingStart();
        int nextY = 0;
        int absoluteFixedColumnsWidth = fixedColumnsWidth;
        // When there are no fixed columns, scrollable children ignore scrollOffset and stay at the
        // start edge.
        boolean isEmpty = hasNoFixedColumns();
        int padding = getPaddingStart();


        int lineHeight = 0;
        for (int i = 0; i < c; ++i) {
            final View child = this.getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            FixedColumnLayoutParams params = (FixedColumnLayoutParams) child.getLayoutParams();
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            boolean fixedChild = params.isFixed();
            // A MATCH_PARENT scrollable child is at least screenWidth wide, in line with the exact
            // spec onMeasure gave it.
            int materialChildWidth = !fixedChild && params.width == -1 ? Math.max(childWidth, screenWidth) : childWidth;
            int leftPos, rightPos;
            if (rtl) {
                // RTL mirrors this from the right edge: fixed children move left by
                // fixedColumnsWidth, and scrollable ones by scrollOffset.
                rightPos = nextX - params.rightMargin - (
                        fixedChild ? absoluteFixedColumnsWidth : (
                                isEmpty ? 0 : scrollOffset));
                leftPos = rightPos - materialChildWidth;
            } else {
                // Example in LTR with paddingStart 8, fixedColumnsWidth 120, scrollOffset 30 and
                // no margins: a fixed child starts at 128, and a scrollable child starts at -22
                // while fixed columns exist.
                leftPos = nextX + params.leftMargin + (
                        fixedChild ? absoluteFixedColumnsWidth : (
                        isEmpty ? 0 : -scrollOffset));
                rightPos = leftPos + materialChildWidth;
            }
            child.layout(leftPos, nextY + params.topMargin, rightPos, nextY + params.topMargin + childHeight);

            // A fixed child only grows lineHeight. The line is closed, and nextY advances, at the
            // next scrollable child, so fixed children share that child's top.
            lineHeight = Math.max(lineHeight, childHeight + params.topMargin + params.bottomMargin);

            // Same fixedChild selection as in onMeasure.
            if (!fixedChild) {
                if (this.fixedChild == null) {
                    this.fixedChild = child;
                } else {
                    if (params.isAnchor()) {
                        this.fixedChild = child;
                    }
                }
                nextY += lineHeight;
                lineHeight = 0;
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (rtl == null) {
            // Resolved once, so a later change in the platform direction is only picked up if rtl
            // is set back to null.
            rtl = BaseUIUtil.isRtl();
        }
        setLayoutDirection(rtl ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);

        int height = 0;

        int lineWidth = 0;
        int lineHeight = 0;

        int lineWidthScrollable = 0;

        int count = getChildCount();

        boolean isEmpty = hasNoFixedColumns();

        int unspecMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        if (screenWidth == 0) {
            screenWidth = BaseUIUtil.getScreenWidthOrDefault(getContext());
        }

        int screenWidthSpec = MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY);

        for (int index = 0; index < count; ++index) {
            final View child = getChildAt(index);
            // The direction is applied to every child, GONE ones included, because this runs
            // before the visibility check.
            child.setLayoutDirection(rtl ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
            if (child.getVisibility() == GONE) {
                continue;
            }

            FixedColumnLayoutParams params = (FixedColumnLayoutParams) child.getLayoutParams();
            boolean fixedChild = params.isFixed();
            // Fixed children, and scrollable children whose width is WRAP_CONTENT or 0, are
            // measured with no width limit.
            int childWidthSpec = unspecMeasureSpec;
            if (!fixedChild) {
                if (params.width > 0) {
                    childWidthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
                } else if (params.width == -1) {
                    childWidthSpec = screenWidthSpec;
                }
            }
            int childHeightSpec = unspecMeasureSpec;
            // The height spec is exact only for a positive declared height; MATCH_PARENT height is
            // also measured unconstrained.
            if (params.height > 0) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
            }

            child.measure(childWidthSpec, childHeightSpec);

            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;

            // Fixed and scrollable widths are tracked separately: the fixed ones set the row
            // width, and the scrollable ones count only when no fixed column is visible.
            if (fixedChild) {
                lineWidth = Math.max(childWidth, lineWidth);
            } else {
                lineWidthScrollable = Math.max(childWidth, lineWidthScrollable);

                if (this.fixedChild == null) {
                    this.fixedChild = child;
                } else {
                    if (params.isAnchor()) {
                        this.fixedChild = child;
                    }
                }
            }
            lineHeight = Math.max(childHeight, lineHeight);

            // Same line grouping as onLayout, margins included. For example, a fixed child 40 high
            // followed by a scrollable one 30 high adds 40. Fixed children after the last
            // scrollable child add nothing to the height.
            if (!fixedChild) {
                height += lineHeight;
                lineHeight = 0;
            }
        }

        // Example: fixedColumnsWidth 120 and a widest fixed child of 200 give 320, which
        // resolveSize then fits to the parent's spec.
        int resultLineWidth = fixedColumnsWidth + lineWidth;

        // if there are no fixed columns the row width is the widest scrollable child, at least the screen width
        if (isEmpty) {
            resultLineWidth = Math.max(lineWidthScrollable, screenWidth);
        }

        setMeasuredDimension(
                resolveSize(resultLineWidth, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setFixedColumnsWidth(int fixedColumnsWidth) {
        this.fixedColumnsWidth = fixedColumnsWidth;
    }

    @Override
    public void onPrivacyModeChanged(boolean privacy_mode) {
        for (int i = 0, count = getChildCount(); i < count; ++i) {
            View child = getChildAt(i);
            // INVISIBLE and GONE children are skipped, so they keep their earlier privacy state
            // until they are notified again.
            if (child.getVisibility() == VISIBLE && child instanceof PrivacyModeListener) {
                ((PrivacyModeListener) child).onPrivacyModeChanged(privacy_mode);
            }
        }
    }

    @Override
    public boolean isDividerEnabled() {
        return scrollable;
    }

    /**
     * Per-child flags read by the row: fixed selects the fixed-column placement, and anchor lets a
     * scrollable child replace the row's fixedChild. Both default to false.
     */
    public static class FixedColumnLayoutParams extends ViewGroup.MarginLayoutParams {
        public boolean fixed;
        public boolean anchor;

        public FixedColumnLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public FixedColumnLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public boolean isFixed() {
            return fixed;
        }

        public void setFixed(boolean fixed) {
            this.fixed = fixed;
        }

        public void setAnchor(boolean anchor) {
            this.anchor = anchor;
        }

        public boolean isAnchor() {
            return anchor;
        }
    }
}
