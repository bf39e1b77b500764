/*
 * ViewPager whose height is the tallest of its existing children, measured once and cached in
 * m_height. Later measure passes reuse the cached height until wrapToContent clears it and
 * requests a new layout.
 */
package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Viewpager which sets height as maximum height among all pages.
 */
public class ContentWrappingViewPager extends ViewPager {

    /**
     * -1 means the height must be computed, 0 means it is being computed, and 1 is used when there
     * is no adapter.
     */
    private int m_height = -1;

    public ContentWrappingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentWrappingViewPager(Context context) {
        super(context);
    }

    @Override public void onMeasure (int widthMeasureSpec,int heightMeasureSpec){
        if (m_height == -1) {
            m_height = 0;
            // The first measure pass runs with the caller's spec so that child views exist before
            // they are measured below.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            PagerAdapter adapter = getAdapter();
            if (adapter != null) {
                int count = adapter.getCount();
                int childCount = getChildCount();

                // Adapter count and child count may differ, so only existing children are measured
                for (int i = 0; i < count && i < childCount; i++) {
                    View item = getChildAt(i);
                    // An UNSPECIFIED height lets each page report its natural height; with pages
                    // of 120 and 200 pixels, m_height ends at 200.
                    item.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    int h = item.getMeasuredHeight();
                    if (m_height < h) m_height = h;
                }
            } else {
                m_height = 1;
            }
        }

        // The pager is always measured at exactly the cached height, whatever height the parent
        // offers.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(m_height, MeasureSpec.EXACTLY));

    }

    /**
     * Call this after page content changes; otherwise the old cached height is kept.
     */
    public void wrapToContent() {
        m_height = -1;
        requestLayout();
    }
}
