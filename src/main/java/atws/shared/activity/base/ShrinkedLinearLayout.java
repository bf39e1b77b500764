/*
 * Lays out visible children in one horizontal row, left to right or right to left according to
 * layout direction. onMeasure sums the children's natural widths and passes the width left after
 * padding and margins to distributeWidth. distributeWidth either shrinks the wrap_content and
 * match_parent children to fit, or shares any surplus among the match_parent children. Measure
 * results reach onLayout through the scale field, a per-child shrinked_width tag read by
 * getChildWidth, the row baseline, and a baseline cache keyed by child index. Children are aligned
 * vertically on the baseline of the tallest child that reports one.
 */
package atws.shared.activity.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.ids.ColumnIds;
import atws.shared.ui.component.MeasureCacheOwner;

import java.util.HashMap;
import java.util.Map;

/**
 * Horizontal linear layout which shrinks wrap_content and fill_parent
 * children if there is not enough space to fit them
 */
public class ShrinkedLinearLayout extends ViewGroup implements MeasureCacheOwner {

    /**
     * Row baseline in this view's coordinates, computed at the end of onMeasure and used by
     * onLayout to place baseline-aligned children; it is -1 until the first measure.
     */
    public int baseline = -1;
    /**
     * Read once on the first layout and then kept, so a later change of layout direction is not
     * picked up.
     */
    public Boolean isRtl;
    /**
     * Last known baseline for each child index, so a child that reports -1 can still be aligned; a
     * child's entry is removed when that child is re-measured at a new width.
     */
    public Map<Integer, Integer> baselineCache = new HashMap<>();
    /**
     * Ratio set by a shrink pass; any value other than 1.0 tells expandMatchChildren to clear the
     * shrinked_width tags.
     */
    public double scale = 1.0;
    public Paint paint = null;

    public ShrinkedLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShrinkedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sums the explicit pixel widths of visible children as the part that cannot shrink, then lets
     * shrinkMatchChildren fit the rest; overriding shrinkMatchChildren changes how the overflow is
     * taken.
     */
    public final void shrinkChildren(int heightMeasureSpec, int requiresWidth, int width) {
        int knownSizeChildrenWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            int childWidth = layoutParams.width;
            // Only children with explicit pixel widths count as fixed; GONE children are
            // skipped, since the required width excludes them too.
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (!isSpecialSize(childWidth) /* not fill parent or wrap content */) {
                knownSizeChildrenWidth += childWidth;
            }
        }

        shrinkMatchChildren(heightMeasureSpec, requiresWidth, width, knownSizeChildrenWidth);
    }


    public void shrinkMatchChildren(int heightMeasureSpec, int requiresWidth, int width, int knownWidth) {
        // Only wrap_content and match_parent children shrink, by the share of free space left to
        // them: required 300, available 240 and fixed 100 give scale 140 / 200 = 0.7.
        scale = ((double) width - knownWidth) / (requiresWidth - knownWidth);
        int measureWidth = 0;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            LayoutParams lp = child.getLayoutParams();
            if (isSpecialSize(lp.width)) {
                int tmpW = (int) ((childWidth) * scale);
                // The last child in the list takes whatever width remains, absorbing the rounding
                // loss from the int casts: with 240 available and earlier children summing to 170,
                // it gets 70.
                if (i == childCount - 1) {
                    tmpW = width - measureWidth;
                }

                // The tag keeps the shrunk width for onLayout, because getChildWidth prefers the
                // tag over the measured width.
                child.setTag(ColumnIds.shrinked_width, tmpW);
                if (tmpW != childWidth) {
                    int widthMeasureSpec = MeasureSpec.makeMeasureSpec(tmpW, MeasureSpec.EXACTLY);
                    int childHeight = heightSpecFor(heightMeasureSpec, lp.height);
                    child.measure(widthMeasureSpec, childHeight);
                    // A new width can move the child's baseline, so its cached value is dropped.
                    baselineCache.remove(i);
                }
                measureWidth += tmpW;
            } else {
                measureWidth += childWidth;
            }
        }
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingH = getPaddingLeft() + getPaddingRight();

        int childCount = getChildCount();
        int measureWidth = 0;
        int measureHeight = 0;
        int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            //Our layout always lays children horizontally so we don't measure margins here
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            // Flexible children are measured with no limit in either direction, so they report the
            // width they would like; the shrink or expand pass re-measures them afterwards.
            if (lp.width == LayoutParams.WRAP_CONTENT || lp.width == LayoutParams.MATCH_PARENT) {
                // Don't know child's width, measure having make spec parameters
                child.measure(childWidthSpec, childWidthSpec);
            } else {
                // An explicit width is an upper bound, and a height that is not MATCH_PARENT is
                // turned into a measure spec.
                child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.AT_MOST),
                        heightSpecFor(heightMeasureSpec, lp.height));
            }

            int childW = child.getMeasuredWidth();
            measureHeight = Math.max(child.getMeasuredHeight(), measureHeight);
            measureWidth += childW;

            // Margins are added to the horizontal overhead rather than to measureWidth, so the
            // required width passed on counts the children only.
            paddingH += lp.leftMargin + lp.rightMargin;
        }

        int resolvedWidth = resolveSize(measureWidth + paddingH, widthMeasureSpec);
        int resolvedHeight = resolveSize(measureHeight, heightMeasureSpec);

        setMeasuredDimension(resolvedWidth, resolvedHeight);
        // The available width excludes padding and margins, matching how measureWidth was summed:
        // a resolved width of 260 with 20 of padding and margins leaves 240.
        distributeWidth(heightMeasureSpec, measureWidth, resolvedWidth - paddingH);


        int childBaseline = 0; // child with the biggest height that participates in alignment calculation
        int childHeight = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int cbs = getChildBaseline(i, child);

            int h = child.getMeasuredHeight();
            // The tallest child that has a baseline sets the row baseline; if no child has one,
            // childBaseline stays 0.
            if (cbs != -1 && h > childHeight) {
                childHeight = h;
                childBaseline = cbs;
            }
        }
        // The content block is centred vertically, so its offset is added: resolved height 60,
        // tallest child 40 and child baseline 30 give a baseline of 10 + 30 = 40.
        baseline = (resolvedHeight - measureHeight) / 2 + childBaseline;
    }

    public final void distributeWidth(int heightMeasureSpec, int requiresWidth, int width) {
        // Content that fits exactly takes the expand path, where a zero surplus changes no size
        // but still clears the shrink tags.
        if (width < requiresWidth) {
            shrinkChildren(heightMeasureSpec, requiresWidth, width);
        } else {
            expandMatchChildren(heightMeasureSpec, requiresWidth, width);
        }

    }

    public final void expandMatchChildren(int heightMeasureSpec, int requiresWidth, int width) {
        int childrenCount = countMatchParentChildren();

        if (childrenCount > 0) {
            int delta = width - requiresWidth;

            if (delta > 0) {
                // The surplus is split evenly by integer division, so 51 pixels among 2 children
                // gives 25 each and leaves one pixel unused here.
                delta /= childrenCount;
                if (delta > 0) {
                    int childCount = getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = getChildAt(i);
                        if (child.getVisibility() == GONE) {
                            continue;
                        }
                        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                        boolean needExtend = lp.width == ViewGroup.LayoutParams.MATCH_PARENT;
                        if (needExtend) {
                            //We need to set some width here to see if measureChild() will measure child with MATCH_PARENT
                            lp.width = child.getMeasuredWidth() + delta;
                            int childHeightSpec = lp.height == ViewGroup.LayoutParams.MATCH_PARENT ? heightMeasureSpec : lp.height;
                            measureChild(child, MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY), childHeightSpec);
                            //Now we set actual match parent to have valid layout
                            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        }
                    }
                }
            }
        }

        // After a shrink pass the stored widths are stale, so scale is reset and every child's tag
        // is cleared, which makes getChildWidth fall back to measured widths.
        if (scale != 1.0) {
            scale = 1.0;
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                child.setTag(ColumnIds.shrinked_width, null);
            }
        }
    }

    public final int countMatchParentChildren() {
        int fillParentChildren = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            boolean mp = (lp.width == ViewGroup.LayoutParams.MATCH_PARENT);
            if (mp) {
                fillParentChildren++;
            }
        }
        return fillParentChildren;
    }


    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Measure and layout cast every child's params to MarginLayoutParams, so other types are
        // rejected here and converted by the generateLayoutParams overrides.
        return p instanceof MarginLayoutParams;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (isRtl == null) {
            isRtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        int childCount = getChildCount();

        // A cache whose size differs from the child count may hold entries for shifted indices, so
        // it is emptied; this also happens on every layout while some child never reports a
        // baseline.
        if (childCount > 0 && !baselineCache.isEmpty() && childCount != baselineCache.size()) {
            baselineCache.clear();
        }

        int totalChildW = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            totalChildW += getChildWidth(child);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            totalChildW += lp.leftMargin + lp.rightMargin;
        }

        int linearHeight = b - t;
        int delta = 0;
        int matchParentChildren = countMatchParentChildren();
        if (matchParentChildren > 0) {
            // Width still free after measurement goes to the match_parent children at layout time;
            // it is 0 when the children already fill or overflow the row.
            delta = r - l - getPaddingLeft() - getPaddingRight() - totalChildW;
            delta = delta <= 0 ? 0 : delta / matchParentChildren;
        }

        int childLeft;

        if (isRtl) {
            // In right-to-left mode childLeft is the moving right edge: it starts inside the right
            // padding and decreases with each child.
            childLeft = getWidth() - getPaddingRight();
        } else {
            childLeft = getPaddingLeft();
        }

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            boolean matchW = (lp.height == ViewGroup.LayoutParams.MATCH_PARENT);
            int childW = getChildWidth(child);

            int childH = child.getMeasuredHeight();
            // matchW is true for a match_parent height, which stretches the child to the full row
            // height.
            if (matchW) {
                childH = linearHeight;
            }

            int deltaW = lp.width == ViewGroup.LayoutParams.MATCH_PARENT ? delta : 0;

            int cb = getChildBaseline(i, child);
            int top;
            // Children without a baseline are centred, or top-aligned when stretched; the others
            // are placed so their baseline meets the row baseline, e.g. a row baseline of 40 and a
            // child baseline of 12 give top 28.
            if (cb == -1) {
                if (matchW) {
                    top = 0;
                } else {
                    top = (linearHeight - child.getMeasuredHeight()) / 2;
                }
            } else {
                top = baseline - cb;
            }
            int right, left;
            if (isRtl) {
                right = childLeft - lp.rightMargin;
                left = isRtl ? right - (childW + deltaW) : right;
            } else {
                left = childLeft + lp.leftMargin;
                right = isRtl ? left : left + (childW + deltaW);
            }
            child.layout(left, top, right, top + childH);

            if (isRtl) {
                // The step includes both margins and the extra width added at layout time, so the
                // next child starts right after this one's outer edge.
                childLeft -= childW + lp.leftMargin + lp.rightMargin + deltaW;
            } else {
                childLeft += childW + lp.leftMargin + lp.rightMargin + deltaW;
            }
        }
    }

    /**
     * Detects whether value refers to {@link LayoutParams#WRAP_CONTENT} or {@link ViewGroup.LayoutParams#MATCH_PARENT}
     *
     * @param value width or height
     * @return <code>true</code> if value is {@link LayoutParams#WRAP_CONTENT} or {@link ViewGroup.LayoutParams#MATCH_PARENT}
     * <code>false</code> otherwise
     */
    public static boolean isSpecialSize(int value) {
        return value == LayoutParams.WRAP_CONTENT || value == ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getBaseline() {
        return baseline;
    }


    public void setScale(double val) {
        scale = val;

    }

    public Map<Integer, Integer> getBaselineCache() {
        return baselineCache;
    }

    @Override
    public ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return new MarginLayoutParams(getContext(), attributeSet);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new MarginLayoutParams(lp);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    public final int getChildBaseline(int index, View view) {
        int natural = view.getBaseline();
        // a view without a known baseline falls back to the last value cached for its index
        if (natural == -1) {
            Integer stored = baselineCache.get(index);
            if (stored != null) {
                natural = stored;
            }
        } else {
            // Every known baseline refreshes the cache, so the fallback is the most recent value
            // seen for that index; with neither a baseline nor a cached value, -1 is returned.
            baselineCache.put(index, natural);
        }
        return natural;
    }

    public final int getChildWidth(View child) {
        // The tag is set by a shrink pass and cleared by the expand pass; without it the measured
        // width is used.
        Object storedValue = child.getTag(ColumnIds.shrinked_width);
        return storedValue == null ? child.getMeasuredWidth() : (Integer) storedValue;
    }

    /**
     * Builds a child height spec: match_parent passes the parent's spec through, wrap_content is
     * unconstrained, and a pixel height is exact.
     */
    private static int heightSpecFor(int heightMeasureSpec, int height) {
        if (height == LayoutParams.MATCH_PARENT) {
            return heightMeasureSpec;
        }
        return height == LayoutParams.WRAP_CONTENT
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
    }

    @Override
    public void invalidateMeasureCache() {
        baselineCache.clear();
        ViewParent parent = getParent();
        // The call is passed to the parent when the parent also owns a measure cache, so the
        // invalidation travels up the view tree.
        if (parent instanceof MeasureCacheOwner) {
            ((MeasureCacheOwner) parent).invalidateMeasureCache();
        }
    }
}
