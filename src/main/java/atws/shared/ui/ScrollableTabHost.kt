package atws.shared.ui

import android.content.Context

/**
 * [NestedScrollableHost] that always treats the child as scrollable for orientation 0
 */
class ScrollableTabHost(context: Context) : NestedScrollableHost(context) {

    /**
     * For index 0 it always reports scrollable, so the host keeps treating that child as able to
     * scroll.
     */
    override fun canScrollChild(index: Int, delta: Float): Boolean {
        return if (index == 0) {
            true
        } else super.canScrollChild(index, delta)
    }
}
