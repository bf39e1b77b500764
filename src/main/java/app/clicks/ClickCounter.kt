/*
 * Mutable click tally plus a point, starting at zero and (-1, -1).
 */
package app.clicks

import android.graphics.Point

class ClickCounter(
    var lastClickedPoint: Point = Point(-1, -1),
    var count: Int = 0
) {

    /**
     * No floor: count can go negative.
     */
    fun decrement() {
        count--
    }

    fun increment() {
        count++
    }
}
