package renririo;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Keeps the page of the welcome carousel across re-creation: saves the current page into the
 * state bundle and turns the pager back to it.
 */
public class CarouselController {
    public static final String CURRENT_PAGE_KEY = "renririo.carousel.current_page";

    private final ViewPager2 m_viewPager;

    public CarouselController(View root, ViewPager2 viewPager, Bundle savedInstanceState) {
        m_viewPager = viewPager;
        restoreState(savedInstanceState);
    }

    public void saveState(Bundle outState) {
        outState.putInt(CURRENT_PAGE_KEY, m_viewPager.getCurrentItem());
    }

    /** A null bundle, or one without a saved page, leaves the pager where it is. */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_PAGE_KEY)) {
            m_viewPager.setCurrentItem(savedInstanceState.getInt(CURRENT_PAGE_KEY), false);
        }
    }
}
