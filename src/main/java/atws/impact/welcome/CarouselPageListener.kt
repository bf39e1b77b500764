/*
 * Reports a carousel interaction analytics event each time the user starts dragging the pager;
 * settling and idle states are ignored.
 */
package atws.impact.welcome

import androidx.viewpager2.widget.ViewPager2
import atws.shared.app.Analytics

class CarouselPageListener : ViewPager2.OnPageChangeCallback() {
    override fun onPageScrollStateChanged(state: Int) {
        if (ViewPager2.SCROLL_STATE_DRAGGING == state) {
            Analytics.processEvent(Analytics.Event.CAROUSER_INTERACTION)
        }
    }
}
