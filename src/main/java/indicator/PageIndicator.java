package indicator;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import atws.app.R;

/**
 * Row of page dots under a paged screen, with the screen's previous and next touch areas. The dot
 * of the current page uses the selected drawable; a dot click opens its page.
 */
public abstract class PageIndicator {

    /**
     * The paged screen that the indicator and the touch areas drive.
     */
    public interface PageListener {
        void showNextPage();

        void showPrevPage();

        void gotoPage(int page);
    }

    private final Activity m_activity;
    private final PageListener m_listener;

    public PageIndicator(Activity activity, PageListener listener) {
        m_activity = activity;
        m_listener = listener;
        View prev = activity.findViewById(R.id.prev_page);
        if (prev != null) {
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_listener.showPrevPage();
                }
            });
        }
        View next = activity.findViewById(R.id.next_page);
        if (next != null) {
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_listener.showNextPage();
                }
            });
        }
    }

    /**
     * Space in pixels between two dots.
     */
    public abstract int getGap();

    public abstract int getDrawableRes(boolean isSelected);

    /**
     * Rebuilds the dots: one per page, the current one selected.
     */
    public void updateIndicator(int currentPage, int pageCount) {
        ViewGroup container = (ViewGroup) m_activity.findViewById(R.id.page_indicator);
        container.removeAllViews();
        int gap = getGap();
        for (int i = 0; i < pageCount; i++) {
            final int page = i;
            ImageView dot = new ImageView(m_activity);
            dot.setImageResource(getDrawableRes(i == currentPage));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(i == 0 ? 0 : gap, 0, 0, 0);
            dot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_listener.gotoPage(page);
                }
            });
            container.addView(dot, params);
        }
    }
}
