/*
 * Lays out the rows of a RecyclerView table in which each row has a fixed left part and a
 * horizontally scrolling part, while some rows stay pinned at the top. Pinned ("sticky") rows are
 * position 0 when the adapter has a header plus the adapter's selected ids; they are stacked from
 * y=0 and added last so they draw over the regular rows. fillTable is the central pass: it scraps
 * every view, measures the sticky rows at or before firstVisibleRow, lays regular rows downward
 * from the previous top, closes gaps at the bottom and top, then places the sticky rows. Vertical
 * scrolling moves the existing children, recomputes firstVisibleRow and calls fillTable again;
 * horizontal scrolling shifts rows within the widest row's edges and tracks horizontalOffset.
 * updateStickyRows does nothing until an adapter of the expected type has been attached through
 * onAdapterChanged.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.ids.ResourceIds;
import app.text.PerfTimer;
import app.navigation.AppPlatformHolder;
import app.resources.AndroidResources;

import atws.shared.ui.component.PrivacyModeListener;
import atws.shared.util.BaseUIUtil;

import control.Control;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * Special layout manager which layouts rows in the tables that have set of columns in the left which are fixed (do not scroll horizontally)
 */
public class FixedColumnTableLayoutManager extends RecyclerView.LayoutManager {

    /**
     * One third of the screen's short side, for example 356.4 px on a 1080 px short side;
     * unconsumed horizontal drag must build up past this before scrollHorizontallyBy turns it into
     * a scroll-direction signal.
     */
    public static final float scrollThreshold = (float) (0.33 * BaseUIUtil.getScreenShortSide(AppPlatformHolder.getApplicationHolder().getApplication()));

    /**
     * When non-null, fillTable starts it at the beginning of each pass and logs the elapsed
     * milliseconds at the end.
     */
    public static PerfTimer perfTimer;

    /**
     * Vertical helper created in onLayoutChildren after the first fill; the vertical scrollbar
     * computations read it.
     */
    public OrientationHelper orientationHelper;

    public BaseFixedColumnTableRowAdapter adapter;

    /**
     * Adapter position of the first regular row below the sticky rows; fillTable starts laying out
     * regular rows from here.
     */
    public int firstVisibleRow = 0;

    /**
     * Last adapter position laid out by the most recent fillTable.
     */
    public int lastVisibleRow = 0;

    /**
     * Horizontal scroll offset.
     */
    public int horizontalOffset = 0;

    /**
     * Total measured height of the sticky rows stacked at the top in the last fill; regular rows
     * begin below it, and the visibility searches ignore rows that end above it.
     */
    public int rowsHeight = 0;

    /**
     * Fixed columns width
     */
    public int fixedColumnWidth;

    /**
     * Set by onRestoreInstanceState so the next fillTable clamps the restored horizontalOffset
     * against the new content width.
     */
    public boolean restorePending;

    /**
     * Makes layoutRow measure every row in the next fill even when the caller did not ask for it;
     * fillTable clears it at the end.
     */
    public boolean forceMeasure;

    public boolean hasHeaderRow;

    /**
     * Width used for screen-width rows and as the RTL right edge; the three-argument constructor
     * reduces it by the inset.
     */
    public int screenWidth;

    /**
     * Horizontal drag that could not be consumed, summed over consecutive paced scroll steps; any
     * step that is consumed in full resets it to 0.
     */
    public int horizontalScrollAccum;

    /**
     * Set by scrollToRow before it requests a layout, and cleared by fillTable.
     */
    public boolean scrollToRowPending = false;

    /**
     * Passed as the measure flag to fillTable by onLayoutChildren.
     */
    public boolean remeasureRows = true;

    /**
     * Enables turning horizontal overscroll into a direction signal; scrollHorizontallyBy switches
     * it off while its posted runnable is pending, and the runnable switches it back on.
     */
    public boolean paceHorizontalScroll = false;

    /**
     * While false, scrollVerticallyBy consumes nothing.
     */
    public boolean verticalScrollEnabled = false;

    public ScrollListener scrollListener;

    /**
     * Number of sticky header rows on the screen (before first visible row)
     */
    public int stickyHeaderCount = 0;
    
    /**
     * Count of consecutive sticky positions starting at 0, for example 3 for sticky rows {0, 1, 2,
     * 5}; updateFirstVisibleRow never lets firstVisibleRow drop below it, and upward scrolling
     * stops at it.
     */
    public int stickyRowCount = 0;

    /**
     * True while scrolling down, false while scrolling up, null during a layout pass from
     * onLayoutChildren; fillTable and updateFirstVisibleRow choose how to adjust positions based
     * on it.
     */
    public Boolean scrollDirection = null;

    /**
     * Resolved from the layout direction on the first fillTable or horizontal scroll, then kept.
     */
    public Boolean isRtl;

    /**
     * Set by updateStickyRows; it sends the next fillTable down the branch that applies the
     * sticky-height correction only when rowsHeight is non-zero, and fillTable clears it right
     * after.
     */
    public boolean skipGapFix = false;

    /**
     * Subtracted from the fixed width reported by the first sticky row when fixedColumnWidth is
     * still 0.
     */
    public final static int fixedWidthPadding = AndroidResources.getDimensionPixels(ResourceIds.fixed_width_padding);

    /**
     * updateScrollState reports a row as scrolled only once the horizontal offset goes past this
     * many pixels.
     */
    public final static int horizontalSlop = (int) (BaseUIUtil.getTextScale() * 3);

    /**
     * Upper bound on how far rows move in one scrollVerticallyBy call.
     */
    public final int maxVerticalStep;

    /**
     * Rebuilt by updateStickyRows: 0 when the adapter has a header, followed by the adapter's
     * selected ids in the order given.
     */
    public List<Integer> stickyRows = new ArrayList<>();

    /**
     * Auto-measure is off, so the RecyclerView is measured through the layout manager's own
     * onMeasure instead of a pre-layout pass.
     */
    public FixedColumnTableLayoutManager(Context ctx, int maxScrollStep) {
        maxVerticalStep = maxScrollStep;
        screenWidth = BaseUIUtil.getScreenWidthOrDefault(ctx);
        setMeasurementCacheEnabled(true);
        setAutoMeasureEnabled(false);
    }

    /**
     * Returning true would stop fillTable from shifting rows down to close a gap at the bottom.
     */
    public boolean isScrollLocked() {
        return false;
    }

    public void setVerticalScrollEnabled(boolean verticalScrollEnabled) {
        this.verticalScrollEnabled = verticalScrollEnabled;
    }

    /**
     * Difference of the two positions, for example 7 for rows 5 to 12.
     */
    public int getVisibleRowCount() {
        return lastVisibleRow - firstVisibleRow;
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    /**
     * Each added row gets the current horizontal offset, fixed width and width, so rows bound
     * during scrolling line up with the rows already on screen; screen-width rows are forced to
     * screenWidth and do not scroll.
     */
    @Override
    public void addView(View child) {
        super.addView(child);

        if (child instanceof FixedColumnRowLayout) {
            FixedColumnRowLayout fixedColumnRowLayout = (FixedColumnRowLayout) child;
            fixedColumnRowLayout.setScrollOffset(horizontalOffset);
            fixedColumnRowLayout.setFixedColumnsWidth(fixedColumnWidth);
            fixedColumnRowLayout.setScreenWidth(getWidth());
        }

        if (child instanceof FixedColumnScreenWidthRowLayout) {
            child.getLayoutParams().width = screenWidth;
        }
    }

    /**
     * The visible scrollable part is the view width minus the fixed columns.
     */
    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return getWidth() - fixedColumnWidth;
    }

    /**
     * horizontalOffset goes negative as LTR content moves left, so negating it gives a positive
     * scrollbar position.
     */
    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return -horizontalOffset;
    }

    /**
     * The range follows the widest row; 0 with no children.
     */
    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        View view = findWidestView();
        if (view != null) {
            if (view instanceof FixedColumnRowLayout) {
                return ((FixedColumnRowLayout) view).getHorizontalScrollRange();
            } else {
                // if widest view is FixedColumnScreenWidthRowLayout, its own width is returned
                return view.getWidth();
            }
        } else {
            return 0;
        }
    }

    /**
     * Gives only a vertical direction: -1 when the target is above firstVisibleRow, otherwise +1.
     */
    public final PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0) {
            return null;
        }
        int direction = targetPosition < firstVisibleRow ? -1 : 1;
        return new PointF(0, direction);
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        // Smooth-scrollbar mode: the extent is the pixel span from the first visible row to the
        // last visible row.
        return ScrollMetrics.computeExtent(state, orientationHelper, findFirstVisibleView(), findLastVisibleView(),
                this, true);
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }

        // rowsHeight is passed so the offset accounts for the sticky rows covering the top.
        return ScrollMetrics.computeOffset(state, orientationHelper, findFirstVisibleView(), findLastVisibleView(),
                this, true,
                false, rowsHeight);
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }

        // Smooth mode: average row height times item count.
        return ScrollMetrics.computeRange(state, orientationHelper, findFirstVisibleView(), findLastVisibleView(),
                this, true);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Gets the view for the position, adds it, measures it when asked, positions it and returns
     * its bottom, which fillTable uses as the top of the next row. When measure is false the view
     * is not laid out again, but the returned bottom still advances by its measured height.
     */
    public final int layoutRow(RecyclerView.Recycler recycler, int adapterPosition, int startTop, boolean measure, boolean isRtl) {
        View child = recycler.getViewForPosition(adapterPosition);
        addView(child);
        if (measure || forceMeasure) {
            measureChildWithMargins(child, 0, 0);
        }

        updateScrollState(child, isRtl);

        //init-ing column width on the first request
        if (fixedColumnWidth == 0) {
            int childViewType = getItemViewType(child);
            if (childViewType != 1 && childViewType != 2) {
                if (child instanceof FixedColumnRowLayout) {
                    this.fixedColumnWidth = (((FixedColumnRowLayout) child).getFixedWidth());
                }
            }
        }

        // Rows without fixed columns, and screen-width rows, span exactly screenWidth and ignore
        // the horizontal offset.
        boolean screenWidthRow = child instanceof FixedColumnScreenWidthRowLayout ||
                (child instanceof FixedColumnRowLayout && ((FixedColumnRowLayout) child).hasNoFixedColumns());

        int left = 0;
        int right;

        // RTL example: screenWidth 1080, offset 200, measured width 1500 gives right 1280 and left
        // 1280 - 1500 = -220. LTR example: offset -300, width 1500 gives left -300 and right -300
        // + max(1500, 1380) = 1200.
        if (isRtl) {
            right = screenWidth + (screenWidthRow ? 0 : horizontalOffset);
            left = right - (screenWidthRow ? screenWidth : Math.max(getDecoratedMeasuredWidth(child), right));
        } else {
            if (!screenWidthRow) {
                left = horizontalOffset;
            }
            right = left + (screenWidthRow ? screenWidth : Math.max(getDecoratedMeasuredWidth(child), screenWidth - left));
        }

        int bottom = startTop + getDecoratedMeasuredHeight(child);

        int topAligned;
        //the first visible row starting below the sticky rows is laid out upwards, ending at startTop
        if (adapterPosition != firstVisibleRow || startTop <= this.rowsHeight) {
            topAligned = startTop;
        } else {
            topAligned = startTop - getDecoratedMeasuredHeight(child);
            bottom = startTop;
        }

        if (measure) {
            layoutDecorated(child, left, topAligned, right, bottom);
        }
        return bottom;
    }

    public void setRemeasureOnLayout(boolean state) {
        remeasureRows = state;
    }

    /**
     * Relies on every row being obtained again from the recycler; rows that were already on screen
     * and fall strictly between the previous first and last positions keep their current bounds
     * unless measure is true.
     */
    public final void fillTable(RecyclerView.Recycler recycler, boolean measure) {
        if (isRtl == null) {
            isRtl = (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        }

        if (perfTimer != null) {
            perfTimer.start();
        }

        //save first first position and position of the bottom element
        View firstVisibleView = findFirstVisibleView();
        View lastVisibleView = findLastVisibleView();

        // With no rows on screen, firstBefore is Integer.MAX_VALUE so the i <= firstBefore test
        // lays out every row.
        int firstBefore = firstVisibleView == null ? Integer.MAX_VALUE : getPosition(firstVisibleView);
        int lastBefore = lastVisibleView == null ? 0 : getPosition(lastVisibleView);
        int topBefore = firstVisibleView != null ? getDecoratedTop(firstVisibleView) : 0;

        //detaching all views right away
        detachAndScrapAttachedViews(recycler);

        // get list of sticky rows before first visible row and update it
        List<Integer> beforeFirstRow = getStickyRowsBefore(firstVisibleRow);
        stickyHeaderCount = beforeFirstRow.size();

        //measuring sticky header rows
        int layoutedHeadersHeight = 0;
        boolean updateFixedWidth = false;
        List<View> layoutedHeaders = new ArrayList<>();
        for (Integer rowIndex : beforeFirstRow) {
            View child;
            try {
                // The sticky position may exceed the adapter's item count; the pass is abandoned
                // and another layout is requested.
                child = recycler.getViewForPosition(rowIndex);
            } catch (IndexOutOfBoundsException ex) {
                CommonUtils2.logErrorMessage(ex.getMessage());
                requestLayout();
                return;
            }
            if (measure) {
                // Passes the known fixed width to a newly bound row that has not computed its own
                // before measuring it.
                if (child instanceof FixedColumnRowLayout && fixedColumnWidth > 0 && ((FixedColumnRowLayout) child).getFixedWidth() == 0) {
                    ((FixedColumnRowLayout) child).setFixedColumnsWidth(fixedColumnWidth);
                }
                measureChildWithMargins(child, 0, 0);
            }
            layoutedHeadersHeight += getDecoratedMeasuredHeight(child);

            //column width adjustment
            if (fixedColumnWidth == 0 && child instanceof FixedColumnRowLayout) {
                fixedColumnWidth = ((FixedColumnRowLayout) child).getFixedWidth() - fixedWidthPadding;
                updateFixedWidth = true;
            }
            //sticky header views are added to the layout after the regular rows

            layoutedHeaders.add(child);
        }

        int offset = topBefore;

        //adjust offset if sticky headers height changed
        if (scrollDirection != null || hasHeaderRow || layoutedHeadersHeight == rowsHeight || skipGapFix) {
            if (scrollDirection == null && rowsHeight != 0 && layoutedHeadersHeight != rowsHeight) {
                offset += (layoutedHeadersHeight - rowsHeight);
            }
        } else {
            offset += layoutedHeadersHeight - rowsHeight;
        }

        skipGapFix = false;
        //save sticky rows for adjusting offset on scroll event and current first visible position
        rowsHeight = layoutedHeadersHeight;

        //if there is no first view visible, start right below the header rows
        if (firstVisibleView == null) {
            offset = layoutedHeadersHeight;
        }
        int bottomEdge = getHeight();
        int itemCount = getItemCount();

        // If the loop below runs no iterations, lastVisibleRow stays unchanged.
        int lastOnLayout = lastVisibleRow;

        if (scrollDirection == null) {
            // if there are multiple sticky headers at the beginning of the data - move first visible row forward
            while (beforeFirstRow.contains(firstVisibleRow)) {
                firstVisibleRow++;
            }
        }

        // Happens when rows at and after firstVisibleRow were removed; the last item is used only
        // when there are more items than sticky rows before the old first row.
        if (firstVisibleRow >= itemCount) {
            if (Control.isDebugEnabled()) {
                CommonUtils2.logErrorMessage(" all visible rows removed at once: m_firstVisibleRow=" + firstVisibleRow + "; itemCount=" + itemCount);
            }
            // need to make at least one on screen item visible; check if the last row will be "sticky" or we can go "back" at least 1 row
            if (itemCount > beforeFirstRow.size()) {
                firstVisibleRow = itemCount - 1;
                if (Control.isDebugEnabled()) {
                    CommonUtils2.logErrorMessage("  make at least one last row visible on the screen: set m_firstVisibleRow to " + firstVisibleRow);
                }
            }
        }

        //calculating rows layout
        for (int i = firstVisibleRow; offset < bottomEdge && i < itemCount; i++) {
            try {
                lastOnLayout = i;
                // Rows past the previous last row, or at or before the previous first row, are new
                // to the screen and must be laid out; rows in between already have bounds from
                // offsetRows.
                boolean layout = measure || i - 1 >= lastBefore || i <= firstBefore;
                offset = layoutRow(recycler, i, offset, layout, isRtl);
            } catch (IndexOutOfBoundsException ex) {
                CommonUtils2.logErrorWithCause("FixedColumnTableLayoutManager.fillTable" + " IndexOutOfBoundsException:" + ex.getMessage(), ex);
                // Restarts from the top on the next layout.
                firstVisibleRow = 0;
                requestLayout();
                return;
            }
        }

        if (lastOnLayout != lastVisibleRow) {
            lastVisibleRow = lastOnLayout;
        }

        // When the last item ends above the bottom edge, the regular rows are moved down by the
        // gap, for example lastBottom 900 and height 1200 give dy 300. The sticky rows are not
        // children yet, so only regular rows move, and the loop below then fills the space this
        // opens above them.
        View lastView = findLastVisibleView();
        if (lastView != null) {
            int lastBottom = getDecoratedBottom(lastView);
            int lastPosition = getPosition(lastView);
            if (lastBottom < bottomEdge && lastPosition >= itemCount - 1) {
                if (Control.isDebugEnabled() && firstVisibleRow > 0) {
                    CommonUtils2.logErrorMessage(" bottom of last visible row is above recycler bottom = we have empty area/gap at the bottom");
                    CommonUtils2.logErrorMessage("  lastBottom=" + lastBottom + "; height=" + bottomEdge + "; m_firstVisibleRow=" + firstVisibleRow + "; m_stickyHeadersOnScreen=" + stickyHeaderCount);
                }

                // move all rows down to remove bottom gap if this is not "mandatory" sticky headers
                if (firstVisibleRow > stickyHeaderCount) {
                    int dy = -lastBottom + bottomEdge;
                    if (Control.isDebugEnabled()) {
                        CommonUtils2.logErrorMessage("   move all rows down: dy=" + dy);
                    }
                    if (!isScrollLocked()) {
                        offsetRows(dy, false);
                    }
                }
            }
        }

        scrollToRowPending = false;

        View firstOnLayout = findFirstVisibleView();

        // move rows down when we move sticky rows up as result of scrolling down
        while (firstOnLayout != null && getDecoratedTop(firstOnLayout) > rowsHeight) {

            // bring new rows above if there is a free space
            if (firstVisibleRow > stickyRowCount) {
                firstVisibleRow--;
                layoutRow(recycler, firstVisibleRow, getDecoratedTop(firstOnLayout), true, isRtl);
            } else {
                break;
            }
            // continue from the row just added
            firstOnLayout = getChildAt(getChildCount() - 1);
        }

        //move rows down if not enough rows to fill screen and no new rows are above
        if (firstOnLayout != null && getDecoratedTop(firstOnLayout) > rowsHeight && firstVisibleRow <= stickyRowCount) {
            offsetRows(-getDecoratedTop(firstOnLayout) + rowsHeight, false);
        }

        //positioning headers
        int topOffset = 0;

        for (View header : layoutedHeaders) {
            // add view to layout
            addView(header);
            updateScrollState(header, isRtl);
            if (updateFixedWidth) {
                // The first time the fixed width is derived, the sticky rows are measured again
                // without size constraints.
                header.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            }

            // When measure is false the sticky rows keep their earlier bounds.
            if (measure) {
                boolean screenWidthRowLayout = header instanceof FixedColumnScreenWidthRowLayout ||
                            (header instanceof FixedColumnRowLayout && ((FixedColumnRowLayout) header).hasNoFixedColumns());

                int right;
                int left;

                if (!isRtl) {
                    if (!screenWidthRowLayout) {
                        left = horizontalOffset;
                    } else {
                        left = 0;
                    }

                    // In LTR, unlike layoutRow, the right edge comes from the measured width
                    // alone, without stretching to the screen edge.
                    right = left + (screenWidthRowLayout ? screenWidth : getDecoratedMeasuredWidth(header));
                } else {
                    right = screenWidth + (screenWidthRowLayout ? 0 : horizontalOffset);
                    left = right - (screenWidthRowLayout ? screenWidth : getDecoratedMeasuredWidth(header));
                }

                int bottom = topOffset + getDecoratedMeasuredHeight(header);
                layoutDecorated(header, left, topOffset, right, bottom);
                topOffset = bottom;
            }
        }

        forceMeasure = false;

        if (restorePending) {
            clampHorizontalScroll(isRtl);
        }

        // recycle the remaining scrap views
        List<RecyclerView.ViewHolder> scrapList = recycler.getScrapList();
        if (!scrapList.isEmpty()) {
            final int scrapCount = scrapList.size();
            for (int i = scrapCount - 1; i >= 0; i--) {
                View scap = scrapList.get(i).itemView;
                recycler.recycleView(scap);
            }
        }

        if (perfTimer != null) {
            CommonUtils2.logErrorMessage("fill in " + perfTimer.elapsedNanos() / 1000000 + "ms");
        }
    }

    public int getFirstVisibleRow() {
        return firstVisibleRow;
    }

    public void setPaceHorizontalScroll(boolean paceScroll) {
        paceHorizontalScroll = paceScroll;
    }

    public int getLastVisibleRow() {
        return lastVisibleRow;
    }

    public final void notifyScrollListener(boolean scrollDown) {
        if (scrollListener != null) {
            scrollListener.onScrollDirectionChanged(scrollDown);
        }
    }

    /**
     * Iterates from the last child; with skipHeaderRows the last stickyHeaderCount children, which
     * are the sticky rows fillTable added last, stay in place. Example: 10 children and 2 sticky
     * rows move indices 0 to 7.
     */
    public final void offsetRows(int dy, boolean skipHeaderRows) {
        //starting from the last row
        int index = getChildCount() - 1 - (skipHeaderRows ? stickyHeaderCount : 0);
        while (index >= 0) {
            View view = getChildAt(index);
            view.offsetTopAndBottom(dy);
            index--;
        }
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // Without a header the fixed width comes from the adapter right away; with a header it is
        // left for the first layout to derive.
        removeAllViews();
        if (newAdapter instanceof BaseFixedColumnTableRowAdapter) {
            this.adapter = (BaseFixedColumnTableRowAdapter) newAdapter;

            hasHeaderRow = adapter.hasHeader();
            if (!hasHeaderRow) {
                fixedColumnWidth = adapter.computeFixedWidth(adapter.getSection());
            }

            stickyHeaderCount = 0;
            // if there is header row -- make first visible row after the header
            if (hasHeaderRow) {
                // Skips position 0, which becomes sticky when updateStickyRows runs.
                firstVisibleRow = 1;
            }
        }
        updateStickyRows();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // A null direction selects the layout-pass branches in fillTable.
        scrollDirection = null;
        fillTable(recycler, remeasureRows);

        if (orientationHelper == null) {
            orientationHelper = OrientationHelper.createOrientationHelper(this, RecyclerView.VERTICAL);
        }
    }

    /**
     * Only a Bundle from onSaveInstanceState is applied; restorePending makes the next fill clamp
     * the restored offset.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle savedState = (Bundle) state;
            firstVisibleRow = savedState.getInt("first_visible_row");
            horizontalOffset = savedState.getInt("horizontal_offset");
            restorePending = true;
            requestLayout();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putInt("first_visible_row", firstVisibleRow);
        bundle.putInt("horizontal_offset", horizontalOffset);
        return bundle;
    }

    /**
     * Moves firstVisibleRow back by the number of removed rows before it. Example: first 10 and 3
     * removed at 4 (end 6) gives 7; 5 removed at 8 (end 12) gives displacement 5 - 3 = 2 and a
     * first row of 8. The result is never below 0.
     */
    public void onItemsRemoved(int positionStart, int itemCount) {
        if (positionStart < firstVisibleRow) {
            int positionEnd = positionStart + itemCount - 1;

            int displacement;
            if (positionEnd < firstVisibleRow) {
                displacement = itemCount;
            } else {
                displacement = itemCount - (positionEnd - firstVisibleRow + 1);
            }

            firstVisibleRow = Math.max(firstVisibleRow - displacement, 0);
        }
    }

    /**
     * A fixedColumnWidth of 0 makes the next fill derive the width again from the sticky or
     * regular rows.
     */
    public void resetLayoutState(boolean resetHorizontalOffset) {
        forceMeasure = true;
        fixedColumnWidth = 0;
        if (resetHorizontalOffset) {
            horizontalOffset = 0;
        }
    }

    /**
     * Returns the topmost child that ends below rowsHeight, preferring the taller one when tops
     * are equal. Sticky rows stacked from 0 end at or above rowsHeight, so the strict comparison
     * excludes them. Returns null with no children.
     */
    public final View findFirstVisibleView() {
        int childCount = getChildCount();
        View firstVisibleChild = null;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            //rows that end above the sticky rows are skipped
            if (child.getBottom() > rowsHeight &&
                    (firstVisibleChild == null || firstVisibleChild.getTop() > child.getTop() ||
                            firstVisibleChild.getTop() == child.getTop() && firstVisibleChild.getBottom() < child.getBottom())) {
                firstVisibleChild = child;
            }
        }
        return firstVisibleChild;
    }

    /**
     * Returns the child with the lowest bottom among those starting above the bottom edge; on
     * equal bottoms the child with the higher index wins.
     */
    public final View findLastVisibleView() {
        int childCount = getChildCount();
        int bottomEdge = getHeight();

        View lastVisibleChild = null;
        for (int i = childCount - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getTop() < bottomEdge && (lastVisibleChild == null || lastVisibleChild.getBottom() < child.getBottom())) {
                lastVisibleChild = child;
            }
        }
        return lastVisibleChild;
    }

    /**
     * With a header row this is simply the last child, which after fillTable is the last sticky
     * row added; otherwise it is the widest non-GONE child, with the first one winning ties.
     */
    public final View findWidestView() {
        int childCount = getChildCount();

        int widestView = 0;

        View view = null;
        if (hasHeaderRow) {
            view = getChildAt(childCount - 1);
        } else {
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != View.GONE && child.getWidth() > widestView) {
                    widestView = child.getWidth();
                    view = child;
                }
            }
        }

        return view;
    }

    /**
     * Called after offsetRows during a vertical scroll. It starts from the position of the top
     * visible child and steps past sticky positions at or before the old first row in the scroll
     * direction. It steps back one when that child starts below the sticky block so fillTable
     * fills the gap. The result is clamped to stickyRowCount.
     */
    public final void updateFirstVisibleRow() {
        View firstVisibleView = findFirstVisibleView();
        if (firstVisibleView != null) {
            int position = getPosition(firstVisibleView);
            int firstStickyRowPosition = position;
            List<Integer> beforeFirstRow = getStickyRowsBefore(firstVisibleRow);
            while (beforeFirstRow.contains(firstStickyRowPosition)) {
                if (scrollDirection != null) {
                    if (scrollDirection) {
                        firstStickyRowPosition++;
                    } else {
                        firstStickyRowPosition--;
                    }
                } else {
                    break;
                }
            }

            if (firstVisibleView.getTop() > rowsHeight) {
                firstStickyRowPosition--;
            }
            firstVisibleRow = (firstStickyRowPosition < stickyRowCount) ? stickyRowCount : firstStickyRowPosition;
        }
    }

    /**
     * Finds how far the scrollable content reaches: the maximum right edge in LTR and the minimum
     * left edge in RTL. It shifts back just enough to remove blank space. LTR example: width 1080,
     * edge 900, offset -400 gives compensate 180 and shiftHorizontally(-180), leaving offset -220.
     */
    public final void clampHorizontalScroll(boolean isRtl) {
        int childCount = getChildCount();
        // Starting values just outside the screen mean that edges which never enter the screen
        // leave the clamp condition false.
        int existingScroll = isRtl ? (screenWidth + 1) : -1;
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View view = getChildAt(i);
                int scrollableEdge;
                if (view instanceof FixedColumnRowLayout) {
                    FixedColumnRowLayout tableRowLayout = (FixedColumnRowLayout) view;
                    scrollableEdge = tableRowLayout.getScrollableEnd();
                    if (!isRtl && scrollableEdge > 0) {
                        scrollableEdge += view.getLeft();
                    }

                    // if user scrolled over the edge and now does not have enough data for this edge
                    // then make this dummy row end on the screen end to disable scroll
                    if (isRtl && scrollableEdge == 0) {
                        // A MAX_VALUE edge keeps this row from lowering the RTL minimum.
                        scrollableEdge = Integer.MAX_VALUE;
                    }
                } else {
                    // this is for columns/rows that are treated as single "big" columns and scroll does not matter for them
                    scrollableEdge = isRtl ? view.getLeft() : view.getRight();
                }

                existingScroll = isRtl ? Math.min(existingScroll, scrollableEdge) : Math.max(existingScroll, scrollableEdge);
            }

            if (isRtl && existingScroll < screenWidth || !isRtl && existingScroll > 0) {
                int width = getWidth();
                if (isRtl) {
                    if (existingScroll > 0 && horizontalOffset > 0) {
                        int fix = Math.min(existingScroll, horizontalOffset);
                        shiftHorizontally(fix);
                    }
                }
                else {
                    int compensate = width - existingScroll;
                    if (compensate > 0 && horizontalOffset < 0) {
                        int fix = -Math.min(compensate, -horizontalOffset);
                        shiftHorizontally(fix);
                    }
                }
            }
        }

        restorePending = false;
    }

    /**
     * Example LTR clipping: a widest row ending at 1500 with width 1080 and dx 600 gives max(900,
     * 1080), so 420 is consumed. With dx -150 and the row starting at -100, min(50, 0) = 0 gives
     * -100, stopping its left edge at 0.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (isRtl == null) {
            isRtl = (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        }

        int width = getWidth();
        // A horizontal drag is clipped to the widest row's edges. While pacing, drag that cannot
        // be consumed builds up, and once it passes the threshold it is turned into a
        // scroll-direction signal.
        int actualScrollX;
        View view = findWidestView();
        if (view != null) {
            if (dx < 0) {
                int start = getDecoratedLeft(view);
                actualScrollX = start - Math.min(start - dx, 0);
            } else {
                int end = getDecoratedRight(view);
                actualScrollX = end - Math.max(end - dx, width);
            }
        } else {
            actualScrollX = 0;
        }

        shiftHorizontally(actualScrollX);
        // Each row is told whether the new offset counts as scrolled.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            updateScrollState(getChildAt(i), isRtl);
        }

        if (paceHorizontalScroll) {
            // Adds only the part of dx that was not consumed; a fully consumed step resets the
            // sum, so only consecutive overscroll counts.
            horizontalScrollAccum = actualScrollX != dx ? horizontalScrollAccum + dx - actualScrollX : 0;
            Boolean scrollDown = null;
            // In LTR, pulling past the right end signals scrolling down; RTL mirrors the signs.
            if (isRtl) {
                if (horizontalScrollAccum > scrollThreshold) {
                    scrollDown = false;
                }
                else if (horizontalScrollAccum < -scrollThreshold) {
                    scrollDown = true;
                }
            }
            else {
                if (horizontalScrollAccum > scrollThreshold) {
                    scrollDown = true;
                }
                else if (horizontalScrollAccum < -scrollThreshold) {
                    scrollDown = false;
                }
            }
            if (scrollDown != null) {
                horizontalScrollAccum = 0;
                final boolean target = scrollDown;
                View child = getChildAt(0);
                if (child != null) {
                    // Requires the RecyclerView to be a OneWayScrollPaceableRecyclerView. While it
                    // is settling, nothing is posted and only the sum is reset.
                    final OneWayScrollPaceableRecyclerView pacer = (OneWayScrollPaceableRecyclerView) child.getParent();
                    if (pacer.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING) {
                        paceHorizontalScroll = false;
                        // The scroll is stopped and the listener notified on a later message, not
                        // inside this scroll callback; this step consumes nothing.
                        pacer.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                pacer.stopScroll();
                                notifyScrollListener(target);
                                paceHorizontalScroll = true;
                            }
                        });
                        return 0;
                    }
                }
            }
            return actualScrollX;
        }

        return actualScrollX;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (!verticalScrollEnabled) {
            return 0;
        }

        // Scrolling down near the end lets rows move only as far as the last visible row extends
        // past the bottom, for example bottom 1300, height 1200 and dy 250 give 100. A dy of 0
        // takes the upward branch.
        if (dy > 0) {
            scrollDirection = true;
            int children = getChildCount();
            int itemCount = getItemCount();
            // on the last last row
            if (firstVisibleRow + children - stickyHeaderCount >= itemCount) {
                View lastChild = findLastVisibleView(); //bottom of last child has not reached the bottom of screen
                if (lastChild != null) {
                    int overScroll = lastChild.getBottom() - getHeight();
                    dy = overScroll > 0 ? Math.min(overScroll, dy) : 0;
                } else {
                    dy = 0;
                }
            }
        } else  {
            scrollDirection = false;
            // on the first row
            if (firstVisibleRow <= stickyRowCount) {
                View firstChild = findFirstVisibleView();
                if (firstChild != null) {
                    dy = Math.max(firstChild.getTop() - rowsHeight, dy);
                } else {
                    dy = 0;
                }
            }
        }

        // limit scroll steps
        int limitedDy = (dy > maxVerticalStep) ? maxVerticalStep : ((dy < -maxVerticalStep) ? -maxVerticalStep : dy);

        int offset = -limitedDy;

        if (offset != 0) {
            // Sticky rows stay put; regular rows move first, then firstVisibleRow is recomputed,
            // and fillTable measures again only if the number of sticky rows before it changed.
            offsetRows(offset, true);
            updateFirstVisibleRow();
            boolean stickyPositionsChanged = (getStickyRowsBefore(firstVisibleRow).size() != stickyHeaderCount);
            fillTable(recycler, stickyPositionsChanged);
        }

        return dy;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return FixedColumnTableLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };
        // The target is shifted past the leading sticky rows; the scroller takes its direction
        // from computeScrollVectorForPosition.
        linearSmoothScroller.setTargetPosition(position + stickyRowCount);
        startSmoothScroll(linearSmoothScroller);
    }

    public void resetHorizontalScrollAccum() {
        horizontalScrollAccum = 0;
    }

    /**
     * Screen-width rows and rows with no fixed columns stay put. Other rows have their scrollable
     * children offset by amount and the whole row moved by -amount. horizontalOffset decreases by
     * amount, so addView gives rows bound later the same offset.
     */
    public final void shiftHorizontally(int amount) {
        //shifting all visible columns
        int i = getChildCount() - 1;
        while (i >= 0) {
            View view = getChildAt(i);
            boolean needOffset = true;

            if (!(view instanceof FixedColumnScreenWidthRowLayout)) {
                if (view instanceof FixedColumnRowLayout) {
                    FixedColumnRowLayout tableRowLayout = (FixedColumnRowLayout) view;
                    needOffset = !tableRowLayout.hasNoFixedColumns();
                    if (needOffset) {
                        tableRowLayout.offsetScrollableChildren(amount);
                    }
                }

                if (needOffset) {
                    view.offsetLeftAndRight(-amount);
                }
            }

            i--;
        }

        horizontalOffset -= amount;
    }

    /**
     * Out-of-range rows are ignored; the next fillTable lays out from the chosen row.
     */
    public void scrollToRow(int selectedRow) {
        if (selectedRow < getItemCount() && selectedRow >= 0) {
            this.firstVisibleRow = selectedRow;
            scrollToRowPending = true;
            requestLayout();
        }
    }

    public void setScrollListener(ScrollListener sl) {
        scrollListener = sl;
    }

    /**
     * Includes position itself and keeps the order of stickyRows.
     */
    public final List<Integer> getStickyRowsBefore(int position) {
        List<Integer> stickyRowsBefore = new ArrayList<>();
        for (Integer stickyRow : stickyRows) {
            if (stickyRow <= position) {
                stickyRowsBefore.add(stickyRow);
            }
        }
        return stickyRowsBefore;
    }

    /**
     * LTR rows count as scrolled once the offset is below -horizontalSlop and RTL rows once it is
     * above it; with slop 3, an LTR offset of -5 gives true.
     */
    public final void updateScrollState(View child, boolean isRtl) {
        if (child instanceof PrivacyModeListener) {
            ((PrivacyModeListener) child).onPrivacyModeChanged((isRtl && horizontalOffset > horizontalSlop) || (!isRtl && horizontalOffset < -horizontalSlop));
        }
    }

    public void updateStickyRows() {
        if (adapter == null) {
            return;
        }

        stickyRows.clear();
        if (hasHeaderRow) {
            stickyRows.add(0);
        }
        List<Integer> selectedIds  = adapter.getSelectedIds();
        if (selectedIds != null) {
            stickyRows.addAll(selectedIds);
        }
        stickyRowCount = 0;

        // Counts the leading run of positions 0, 1, 2 and so on that are all sticky, and stops at
        // the first missing one.
        for (int i = 0; i < stickyRows.size(); ++i) {
            if (!stickyRows.contains(i)) {
                break;
            }
            ++stickyRowCount;
        }

        // When fewer (or as many) sticky rows now come at or before firstVisibleRow than were
        // shown, firstVisibleRow moves back by the difference, for example 3 shown and 1 now gives
        // -2. skipGapFix stops the next fill from correcting the top a second time.
        int newStickyRowsBeforeFirstCount = getStickyRowsBefore(firstVisibleRow).size();
        if (stickyHeaderCount >= newStickyRowsBeforeFirstCount) {
            firstVisibleRow -= (stickyHeaderCount - newStickyRowsBeforeFirstCount);
            skipGapFix = true;
        }
        requestLayout();
    }

    /**
     * Screen-width rows and the RTL right edge use the width minus the inset.
     */
    public FixedColumnTableLayoutManager(Context ctx, int maxScrollStep, int insetWidth) {
        this(ctx, maxScrollStep);
        this.screenWidth -= insetWidth;
    }

    public interface ScrollListener {
        void onScrollDirectionChanged(boolean scrollDown);
    }

    /**
     * Scrollbar math based on the laid-out visible span, with the offset adjusted for the sticky
     * block.
     */
    public static class ScrollMetrics {

        /**
         * In smooth mode the extent is the pixel span from the start child to the end child,
         * capped at the total space; otherwise it is the number of positions spanned.
         */
        public static int computeExtent(RecyclerView.State state, OrientationHelper orientation, View startChild, View endChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled) {
            if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
                return 0;
            }

            int minPosition;

            if (!smoothScrollbarEnabled) {
                minPosition = Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
            } else {
                final int start = orientation.getDecoratedStart(startChild);
                final int end = orientation.getDecoratedEnd(endChild);
                final int distance = end - start;
                minPosition = Math.min(orientation.getTotalSpace(), distance);
            }

            return minPosition;
        }

        /**
         * Position is the index of the first child, minus one when sticky rows cover the top.
         * Smooth result: position times the average row height plus the distance from the padding
         * and sticky block to the first child's start. Example: first 10, 8 rows over 800 px with
         * a 120 px sticky block gives 9 × 100 + (0 + 120 - 100) = 920.
         */
        public static int computeOffset(RecyclerView.State state, OrientationHelper orientation, View startChild, View endChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled, boolean reverseLayout, int rowHeadersHeight) {
            if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
                return 0;
            }

            final int itemsBefore = Math.min(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));
            final int itemRange = Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
            final int maxPosition = Math.max(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));

            final int itemCount = state.getItemCount();

            int position = reverseLayout ? Math.max(0, itemCount - maxPosition - 1) : Math.max(0, itemsBefore);
            if (rowHeadersHeight > 0) {
                //decrease position if we have non-zero offset from the top (sticky row/rows)
                position--;
            }

            if (!smoothScrollbarEnabled) {
                return position;
            } else {
                final int laidOutRange = Math.abs(orientation.getDecoratedStart(startChild) - orientation.getDecoratedEnd(endChild));
                //the formula factors in rowHeadersHeight
                return Math.round(position * (laidOutRange / (float) itemRange) + (orientation.getStartAfterPadding() + rowHeadersHeight - orientation.getDecoratedStart(startChild)));
            }
        }

        /**
         * Smooth mode multiplies the average visible row height by the item count, for example 100
         * px × 50 items = 5000; otherwise it returns the item count.
         */
        public static int computeRange(RecyclerView.State state, OrientationHelper orientation, View startChild, View endChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled) {
            if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
                return 0;
            }

            if (!smoothScrollbarEnabled) {
                return state.getItemCount();
            } else {
                int itemRange = Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
                float avgSize = (float) (orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild)) / itemRange;
                return (int) (avgSize * state.getItemCount());
            }
        }
    }
}
