/*
 * Custom ViewGroup that lays out a preference row in two bands. The top band runs in reading
 * direction: an icon, the title and an optional badge. A widget_frame child is pinned to the
 * trailing edge (the left edge in RTL). The summary sits in a band below, between the padding and
 * the widget frame. onMeasure measures the children, gets their combined size from
 * computeContentSizes, and narrows the title and summary when that size exceeds the width allowed.
 * onLayout then places the visible children with the helpers, reading measured sizes and sometimes
 * remeasuring.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ids.ViewIds;

/**
 * Wraps preference item from title + summary into
 * widget 1...n  title   widget 1...Z
 * -------------------------
 * ----|              |-----
 * ----|---- summary -|-----
 * ----|              |-----
 * -------------------------
 */
public class PreferenceItemLayout extends ViewGroup {

    public PreferenceItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Places a view at its own measured size with its top-left corner at (x, y).
     */
    public static void layoutAt(View view, int x, int y) {
        view.layout(x, y, view.getMeasuredWidth() + x, y + view.getMeasuredHeight());
    }

    /**
     * Like layoutAt, but forces the given width while keeping the measured height.
     */
    public static void layoutWithWidth(View view, int x, int y, int width) {
        view.layout(x, y, width + x, y + view.getMeasuredHeight());
    }

    public final int measuredWidthOf(View v) {
        return v.getMeasuredWidth();
    }

    public final int measuredHeightOf(View v) {
        return v.getMeasuredHeight();
    }

    /**
     * Treats a child as missing if it is absent, GONE, or a TextView with empty text. An empty
     * title or summary therefore takes no room in layout.
     */
    public final View findVisibleChild(int id) {
        View v = findViewById(id);
        if (v == null || v.getVisibility() == View.GONE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() == 0) {
            return null;
        }
        return v;
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Height of the tallest visible child other than the summary and the widget frame, that is,
     * the top band. An icon 40 px tall and a title 24 px tall give 40.
     */
    private int getTopRowHeight() {
        int c = getChildCount();
        int height = 0;
        for (int i = 0; i < c; i++) {
            View v = getChildAt(i);
            if (v.getVisibility() == GONE) continue;
            int vId = v.getId();
            if (vId == android.R.id.summary || vId == android.R.id.widget_frame) continue;
            int height2 = measuredHeightOf(v);
            height = Math.max(height2, height);
        }
        return height;
    }

    public final int getTopOffset(View v, boolean smartCenter) {
        return computeTopOffset(v, smartCenter, 0);
    }

    /**
     * When smartCenter is false, views are bottom-aligned to the top band: with topRowHeight 48, a
     * 32 px view starts at 16. With topRowHeight 0 the view starts at the top padding. When
     * smartCenter is true the view is centered vertically: height 100, padding 10 and 10, view 40
     * gives 10 + round(40 / 2) = 30.
     */
    public final int computeTopOffset(View v, boolean smartCenter, int topRowHeight) {
        if (!smartCenter) {
            return topRowHeight != 0 ? topRowHeight - v.getMeasuredHeight() : getPaddingTop();
        }
        return getPaddingTop() + Math.round((getMeasuredHeight() - getPaddingTop() - getPaddingBottom() -
                v.getMeasuredHeight()) / 2f);
    }

    /**
     * Two cursors run across the row: currX grows from the leading padding and rightBoundry
     * shrinks from the trailing padding. Each child is placed against one cursor according to the
     * layout direction, so the order of the blocks below decides the left-to-right order.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean rtl = (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        int currX = getPaddingLeft();
        int rightBoundry = getMeasuredWidth() - getPaddingRight();
        // With no visible summary, the top band children are centered in the whole row. Otherwise
        // they align to the top band so the summary fits below.
        boolean smartCenter = (findVisibleChild(android.R.id.summary) == null);

        int topRowHeight = getTopRowHeight();
        View widgetFrameView = findVisibleChild(android.R.id.widget_frame);
        // The widget frame is always centered vertically: getTopOffset passes a top band height of
        // 0. It is placed first, so the other children must fit inside the space it leaves.
        if (widgetFrameView != null) {
            int widgetFrameWidth = measuredWidthOf(widgetFrameView);
            if (!rtl) {
                rightBoundry -= widgetFrameWidth;
                layoutWithWidth(widgetFrameView, rightBoundry, getTopOffset(widgetFrameView, true), widgetFrameWidth);
            } else {
                layoutWithWidth(widgetFrameView, currX, getTopOffset(widgetFrameView, true), widgetFrameWidth);
                currX += widgetFrameWidth;
            }
        }

        View icon = findVisibleChild(ViewIds.pref_icon);
        if (icon != null) {
            if (!rtl) {
                layoutAt(icon, currX, computeTopOffset(icon, smartCenter, topRowHeight));
                currX += measuredWidthOf(icon);
            } else {
                int measuredWidth = measuredWidthOf(icon);
                rightBoundry -= measuredWidth;
                layoutAt(icon, rightBoundry, computeTopOffset(icon, smartCenter, topRowHeight));
            }
        }

        View badge = findVisibleChild(ViewIds.pref_badge);
        View titleView = findVisibleChild(android.R.id.title);
        // Limits the title to the room left between the cursors minus the badge. For example,
        // rightBoundry 300, currX 50 and a 30 px badge leave 220. A title measured at 260 is
        // remeasured with AT_MOST 220, and its new width moves the cursor.
        if (titleView != null) {
            int measuredWidth = measuredWidthOf(titleView);
            int rightBoundry1 = rightBoundry - currX;
            if (badge != null) {
                rightBoundry1 -= measuredWidthOf(badge);
            }
            rightBoundry1 = Math.min(rightBoundry1, measuredWidth);

            if (rightBoundry1 < measuredWidth) {
                int widthSpec = MeasureSpec.makeMeasureSpec(rightBoundry1, MeasureSpec.AT_MOST);
                int heightSpec = MeasureSpec.makeMeasureSpec(titleView.getMeasuredHeight(), MeasureSpec.AT_MOST);
                measureChild(titleView, widthSpec, heightSpec);
                measuredWidth = measuredWidthOf(titleView);
            }

            if (!rtl) {
                layoutAt(titleView, currX, computeTopOffset(titleView, smartCenter, topRowHeight));
                currX += measuredWidth;
            } else {
                int measuredWidth2 = measuredWidthOf(titleView);
                rightBoundry -= measuredWidth2;
                layoutAt(titleView, rightBoundry, computeTopOffset(titleView, smartCenter, topRowHeight));
            }
        }

        // The badge comes after the title, so in LTR it follows the title text and in RTL it sits
        // to the title's left.
        if (badge != null) {
            if (!rtl) {
                layoutAt(badge, currX, computeTopOffset(badge, smartCenter, topRowHeight));
                currX += measuredWidthOf(badge);
            } else {
                int measuredWidth = measuredWidthOf(badge);
                rightBoundry -= measuredWidth;
                layoutAt(badge, rightBoundry, computeTopOffset(badge, smartCenter, topRowHeight));
            }
        }

        // The summary spans the row except the widget frame's side. Its top is the top padding
        // plus the top band height. When its measured width is below that span, it is measured
        // again with the span as an upper bound. In RTL it is aligned to the right end of the
        // span.
        View summaryView = findVisibleChild(android.R.id.summary);

        if (summaryView != null) {
            int left;
            int right;
            if (!rtl) {
                left = getPaddingLeft();
                right = getMeasuredWidth() - getPaddingRight() -
                        ((widgetFrameView != null) ? measuredWidthOf(widgetFrameView) : 0);
            } else {
                left = getPaddingLeft() + ((widgetFrameView != null) ? measuredWidthOf(widgetFrameView) : 0);
                right = getMeasuredWidth() - getPaddingRight();
            }
            if (summaryView.getMeasuredWidth() < right - left) {
                measureChild(summaryView, MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(summaryView.getMeasuredHeight(), MeasureSpec.AT_MOST));
            }
            layoutAt(summaryView, rtl ? right - summaryView.getMeasuredWidth() : left,
                    getTopOffset(summaryView, false) + topRowHeight);
        }
    }

    /**
     * Measures every visible child against the parent's specs and then totals them with
     * computeContentSizes. If the resolved width is too small, the title and the summary are
     * shrunk separately, each by its own excess, and the totals are computed again.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childs = getChildCount();
        for (int i = 0; i < childs; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }

        int[] measures = computeContentSizes();
        int desiredWidth = measures[0];
        int desiredHeight = measures[1];

        int selfWidth = resolveSize(desiredWidth, widthMeasureSpec);

        if (selfWidth < desiredWidth) {
            boolean childLayoutChanged = false;
            int desiredWidthNoSummary = measures[2];
            int desiredWidthWithSummary = measures[3];

            // The title absorbs the whole excess of the top band. For example, selfWidth 300 and a
            // top band needing 360 remeasure the title at exactly 60 px less than its current
            // width.
            int shrinkBy = desiredWidthNoSummary - selfWidth;
            if (shrinkBy > 0) {
                View titleView = findVisibleChild(android.R.id.title);
                if (titleView != null) {
                    int newWidth = titleView.getMeasuredWidth() - shrinkBy;
                    int widthSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                    measureChild(titleView, widthSpec, heightMeasureSpec);
                    childLayoutChanged = true;
                }
            }

            // The summary is checked against its own total width, so a long summary can be
            // narrowed even when the top band fits.
            shrinkBy = desiredWidthWithSummary - selfWidth;
            if (shrinkBy > 0) {
                View summaryView = findVisibleChild(android.R.id.summary);
                if (summaryView != null) {
                    measureChild(summaryView, MeasureSpec.makeMeasureSpec(summaryView.getMeasuredWidth() - shrinkBy,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                    childLayoutChanged = true;
                }
            }

            // Recomputes only when a child was remeasured, so the final size reflects the narrowed
            // children.
            if (childLayoutChanged) {
                measures = computeContentSizes();
                desiredWidth = measures[0];
                desiredHeight = measures[1];
            }
        }
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    /**
     * Returns four values: the overall desired width, the desired height, the top band width and
     * the summary width. Both widths include the horizontal padding and the widget frame. The
     * height is the tallest top band child plus the summary plus the vertical padding, and at
     * least the widget frame's height. For example, top band children 40+100+20, padding 8+8 and a
     * 50 px frame give a top band width of 226.
     */
    public final int[] computeContentSizes() {
        int desiredWidthNoSummary = 0;
        int desiredWidthWithSummary = 0;
        int desiredHeight = 0;
        int childs = getChildCount();
        int desiredHeightSummary = 0;
        int desiredWidthWidgetFrame = 0;
        int desiredHeightWidgetFrame = 0;
        for (int i = 0; i < childs; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int childId = child.getId();
            if (childId == android.R.id.widget_frame) {
                desiredHeightWidgetFrame = measuredHeightOf(child);
                desiredWidthWidgetFrame = measuredWidthOf(child);
            } else {
                if (childId == android.R.id.summary) {
                    desiredHeightSummary = measuredHeightOf(child);
                    desiredWidthWithSummary = measuredWidthOf(child);
                } else {
                    desiredHeight = Math.max(desiredHeight, measuredHeightOf(child));
                    desiredWidthNoSummary += measuredWidthOf(child);
                }
            }
        }
        desiredHeight = desiredHeight + desiredHeightSummary + getPaddingTop() + getPaddingBottom();
        desiredHeight = Math.max(desiredHeight, desiredHeightWidgetFrame);
        desiredWidthNoSummary = desiredWidthNoSummary + getPaddingLeft() + getPaddingRight() + desiredWidthWidgetFrame;
        desiredWidthWithSummary = desiredWidthWithSummary + getPaddingLeft() + getPaddingRight() +
                desiredWidthWidgetFrame;
        // The wider of the top band and the summary sets the width, since they stack vertically
        // rather than side by side.
        int desiredWidth = Math.max(desiredWidthNoSummary, desiredWidthWithSummary);
        return new int[]{desiredWidth, desiredHeight, desiredWidthNoSummary, desiredWidthWithSummary};
    }
}
