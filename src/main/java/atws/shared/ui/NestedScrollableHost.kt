/*
 * Frame around a single scrollable child inside a ViewPager2 that decides, gesture by gesture,
 * whether the pager or the child gets the touches. On each intercepted event it finds the nearest
 * ViewPager2 ancestor. If the child can scroll along the pager's axis, it claims the gesture on
 * ACTION_DOWN. Once the movement passes touch slop, it hands the gesture back to the parents when
 * the drag runs across the axis or the child cannot move further that way. It never consumes
 * events itself and only toggles the parents' disallow-intercept flag.
 */
package atws.shared.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.absoluteValue
import kotlin.math.sign

open class NestedScrollableHost : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var touchSlop = 0
    private var initialX = 0f
    private var initialY = 0f

    /**
     * Only the first child is checked for scrollability.
     */
    private val child: View? get() = if (childCount > 0) getChildAt(0) else null

    init {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    private fun getParentViewPager(): ViewPager2? {
        var v: View? = parent as? View
        // Walks up through intermediate parents, so the pager does not have to be the direct
        // parent.
        while (v != null && v !is ViewPager2) {
            v = v.parent as? View
        }
        return v as? ViewPager2
    }

    @Suppress("MemberVisibilityCanBePrivate")
    open fun canScrollChild(orientation: Int, direction: Float): Boolean {
        // The direction is finger movement, and content scrolls the opposite way. A positive dx
        // (finger moving right) therefore checks canScrollHorizontally(-1), that is, whether
        // content to the left remains. A zero direction gives sign 0.
        val sign = -direction.sign.toInt()
        return when (orientation) {
            // 0 and 1 are ViewPager2's horizontal and vertical orientation values.
            0 -> child?.canScrollHorizontally(sign) ?: false
            1 -> child?.canScrollVertically(sign) ?: false
            else -> throw IllegalArgumentException()
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun handleTouchEvent(ev: MotionEvent) {
        getParentViewPager()?.let { viewPager ->
            val orientation = viewPager.orientation

            // A child that cannot scroll either way leaves the pager in full control of the
            // gesture.
            if (!canScrollChild(orientation, -1f) && !canScrollChild(orientation, 1f))
                return

            if (ev.action == MotionEvent.ACTION_DOWN) {
                initialX = ev.x
                initialY = ev.y
                // Claims the gesture at once so the pager cannot take it before the drag direction
                // is known.
                parent.requestDisallowInterceptTouchEvent(true)
            } else if (ev.action == MotionEvent.ACTION_MOVE) {
                val dx = ev.x - initialX
                val dy = ev.y - initialY
                val isVpHorizontal = orientation == 0

                // assuming ViewPager2 touch-slop is 2x touch-slop of child
                val scaledDx = dx.absoluteValue * if (isVpHorizontal) .5f else 1f
                val scaledDy = dy.absoluteValue * if (isVpHorizontal) 1f else .5f

                if (scaledDx > touchSlop || scaledDy > touchSlop) {
                    // Example with a horizontal pager and touchSlop 8: dx 20 and dy 10 give
                    // scaledDx 10 and scaledDy 10, which passes the slop. scaledDy > scaledDx is
                    // false, which does not equal isVpHorizontal, so the gesture is treated as
                    // parallel and the child is asked about dx.
                    if (isVpHorizontal == (scaledDy > scaledDx)) {
                        // Gesture is perpendicular, allow all parents to intercept
                        parent.requestDisallowInterceptTouchEvent(false)
                    } else {
                        // Gesture is parallel, query child if movement in that direction is possible
                        if (canScrollChild(orientation, if (isVpHorizontal) dx else dy)) {
                            // Child can scroll, disallow all parents to intercept
                            parent.requestDisallowInterceptTouchEvent(true)
                        } else {
                            // Child cannot scroll, allow all parents to intercept
                            parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the intercept pass so it sees each event before the child does. It returns the
     * ViewGroup default, so the host itself does not take the stream.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        handleTouchEvent(ev)
        return super.onInterceptTouchEvent(ev)
    }
}
