/*
 * A TabLayout used only as a position indicator: centered tabs in automatic mode, disabled, and
 * swallowing every touch and click so the user can never select a tab.
 */
package atws.activity.contractdetails4

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.google.android.material.tabs.TabLayout

class CarouselIndicatorView(context: Context, attrs: AttributeSet?) : TabLayout(context, attrs) {

    init {
        tabMode = MODE_AUTO
        tabGravity = GRAVITY_CENTER
        isEnabled = false
    }

    // indicator only: touches and clicks are consumed without action
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }

    override fun performClick(): Boolean {
        return true
    }
}
