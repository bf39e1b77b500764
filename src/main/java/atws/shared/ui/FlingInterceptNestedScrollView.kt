/*
 * Nested scroll view that passes each vertical fling velocity to one optional listener before
 * running the fling itself. This lets the listener react ahead of the scroll. Setting a listener
 * replaces the previous one, and passing null removes it.
 */
package atws.shared.ui

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

class FlingInterceptNestedScrollView : NestedScrollView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun fling(velocityY: Int) {
        flingListener?.onFling(velocityY)
        super.fling(velocityY)
    }

    interface OnFlingListener {
        fun onFling(velocityY: Int)
    }

    private var flingListener: OnFlingListener? = null

    fun setOnFlingListener(flingListener: OnFlingListener?) {
        this.flingListener = flingListener
    }
}
