/*
 * Header bar container that accepts only children whose ids are in HEADER_IDS and positions them
 * itself. Measuring takes the widest and tallest visible child. If all header views together
 * exceed the inner width, the widest text child is shrunk and ellipsized at the end. Layout places
 * the left buttons from the left edge, the right buttons and then the center button from the right
 * edge, and fits the title into the gap between. Children that are gone, and text views with empty
 * text, are treated as absent throughout.
 */
package atws.shared.activity.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ids.ViewIds;

public class HeaderLayout extends ViewGroup {

    public static final int[] HEADER_IDS = new int[]{
            ViewIds.title,
            ViewIds.rightButton,
            ViewIds.leftButton,
            ViewIds.leftButtonTwo,
            ViewIds.centerButton,
            ViewIds.rightMostButton
    };
    public static final int LAYOUT_ID = ViewIds.headerLayout;

    /**
     * Read from the raw attribute named header_layout_align_center; it only affects the center
     * button's vertical position.
     */
    public boolean alignCenter = false;

    public HeaderLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setId(LAYOUT_ID);
        for (int i = 0; i < attributeSet.getAttributeCount(); i++) {
            if (nullToEmpty(attributeSet.getAttributeName(i)).equals("header_layout_align_center")) {
                alignCenter = attributeSet.getAttributeBooleanValue(i, false);
            }
        }
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Margin params let onLayout honor the rightMostButton's rightMargin.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    public LayoutParams generateLayoutParams(LayoutParams lp) {
        return new MarginLayoutParams(lp);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example with width 400 and no padding: a 50-wide left button gives startX 50 and a
        // 60-wide right button gives rightX 340. A 40-wide right-most button with rightMargin 8
        // lands at 292, and a 100-wide center button lands at 192. The title is then remeasured to
        // at most 142 and placed at 50.
        int startX = getPaddingLeft();

        View leftButton = findVisibleChild(ViewIds.leftButton);
        if (leftButton != null) {
            layoutChild(leftButton, getStartX(startX), getCenteredTop(leftButton, true));
            startX += leftButton.getMeasuredWidth();
        }

        View leftButtonTwo = findVisibleChild(ViewIds.leftButtonTwo);
        if (leftButtonTwo != null) {
            layoutChild(leftButtonTwo, getStartX(startX), getCenteredTop(leftButtonTwo, true));
            startX += leftButtonTwo.getMeasuredWidth();
        }

        int rightX = getMeasuredWidth() - getPaddingRight();

        View rightButton = findVisibleChild(ViewIds.rightButton);
        if (rightButton != null) {
            rightX -= rightButton.getMeasuredWidth();
            layoutChild(rightButton, rightX, getCenteredTop(rightButton, true));
        }

        View rightMostButton = findVisibleChild(ViewIds.rightMostButton);
        if (rightMostButton != null && rightMostButton.getVisibility() == View.VISIBLE) {
            int x = rightX - rightMostButton.getMeasuredWidth();
            ViewGroup.LayoutParams lp = rightMostButton.getLayoutParams();
            if (lp instanceof MarginLayoutParams) {
                x -= ((MarginLayoutParams) lp).rightMargin;
            }
            // Clamped to startX so the button never overlaps the left buttons; the gap left for
            // later children shrinks instead.
            x = Math.max(startX, x);
            layoutChild(rightMostButton, x, getCenteredTop(rightMostButton, true));
            rightX = x;
        }

        View centerButton = findVisibleChild(ViewIds.centerButton);
        if (centerButton != null) {
            int x = rightX - centerButton.getMeasuredWidth();
            View rightMostButton1 = findVisibleChild(ViewIds.rightMostButton);

            if (rightMostButton1 != null && rightMostButton1.getVisibility() == View.VISIBLE) {
                // Moves the center button further left by half the right-most button's left
                // padding.
                x -= rightMostButton1.getPaddingLeft() / 2;
            }

            x = Math.max(startX, x);
            // Vertically centered only when alignCenter is set; otherwise top-aligned at the
            // padding.
            layoutChild(centerButton, x, getCenteredTop(centerButton, alignCenter));
            rightX = x;
        }

        View header = findVisibleChild(ViewIds.title);

        if (header != null) {
            // Width left between the left and right groups; when it is zero or negative, the title
            // keeps its size from onMeasure.
            int endX = rightX - startX;

            if (endX > 0) {
                int widthSpec = MeasureSpec.makeMeasureSpec(endX, MeasureSpec.AT_MOST);
                // A height spec of 0 is UNSPECIFIED mode, which lets the title choose its own
                // height.
                header.measure(widthSpec, 0);
            }

            layoutChild(header, getStartX(startX), getCenteredTop(header, true));
        }
    }

    public final int getStartX(int startX) {
        return startX;
    }

    /**
     * Example: height 56, top and bottom padding 4 and a child 24 tall give 4 + round(24 / 2) =
     * 16.
     */
    public final int getCenteredTop(View view, boolean center) {
        return center
                ? getPaddingTop() + Math.round((float) (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - view.getMeasuredHeight()) / 2)
                : getPaddingTop();
    }

    public static void layoutChild(View view, int x, int y) {
        view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured width is the widest child, not the sum of the children; overflow across
        // children is handled by fitTextWidth.
        int childCount = getChildCount();
        int height = 0;
        int width = 0;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            height = Math.max(child.getMeasuredHeight(), height);

            width = Math.max(width, child.getMeasuredWidth());
        }
        height += getPaddingTop() + getPaddingBottom();
        width += getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(
                resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));


        // Must come after setMeasuredDimension because fitTextWidth reads getMeasuredWidth.
        fitTextWidth(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Example: inner width 300 and visible header views totaling 380, with the widest text 150
     * wide, give an overflow of 80, so that text is fixed at 70 and ellipsized. A result under 10
     * px leaves everything unchanged. With no overflow, a fixed width is reset to WRAP_CONTENT.
     */
    public final void fitTextWidth(int widthMeasureSpec, int heightMeasureSpec) {
        int totalWidth = 0;
        View maxTextView = null;
        int maxTextWidth = 0;
        for (int i = 0; i < HEADER_IDS.length; i++) {
            int id = HEADER_IDS[i];
            View view = findVisibleChild(id);
            if (view != null) {
                int width = view.getMeasuredWidth();
                totalWidth += width;
                if (view instanceof TextView && width > maxTextWidth) {
                    maxTextView = view;
                    maxTextWidth = width;
                }
            }
        }
        int overflow = totalWidth - (getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        if (overflow > 0 && maxTextView != null) {
            int newWidth = maxTextView.getMeasuredWidth() - overflow;
            if (newWidth < 10) {
                return;
            }
            maxTextView.getLayoutParams().width = newWidth;
            measureChild(maxTextView, widthMeasureSpec, heightMeasureSpec);
            ((TextView) maxTextView).setEllipsize(TextUtils.TruncateAt.END);
        } else {
            if (maxTextView != null && maxTextView.getLayoutParams().width != LayoutParams.WRAP_CONTENT) {
                maxTextView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                measureChild(maxTextView, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    public void addView(View child) {
        // Each addView variant checks the child's id before adding it.
        checkId(child.getId());
        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        checkId(child.getId());
        super.addView(child, index);
    }

    @Override
    public void addView(View child, LayoutParams params) {
        checkId(child.getId());
        super.addView(child, params);
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        checkId(child.getId());
        super.addView(child, index, params);
    }

    /**
     * Rejects ids outside HEADER_IDS with IllegalStateException, except in the layout editor's
     * edit mode.
     */
    public final void checkId(int id) {
        for (int i = 0; i < HEADER_IDS.length; i++) {
            if (id == HEADER_IDS[i]) {
                return;
            }
        }
        if (!isInEditMode()) {
            throw new IllegalStateException("Only following ids are allowed in header layout: " + ViewIds.title + "," + ViewIds.rightButton + "," + ViewIds.leftButtonTwo + "," + ViewIds.centerButton);
        }
    }

    public static String nullToEmpty(String string) {
        return string == null ? "" : string;
    }

    /**
     * findViewById also searches deeper descendants. A TextView with empty text counts as absent,
     * so it takes no space in layout or in width fitting.
     */
    public final View findVisibleChild(int queryId) {
        View view = findViewById(queryId);
        if (view != null && view.getVisibility() != View.GONE) {
            if (view instanceof TextView && ((TextView) view).getText().length() == 0) {
                return null;
            }
            return view;
        }
        return null;
    }
}
