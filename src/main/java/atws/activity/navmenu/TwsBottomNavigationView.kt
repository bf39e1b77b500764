/*
 * Material bottom navigation view that reports a maximum of six items and offers only the
 * context-and-attributes constructor.
 */
package atws.activity.navmenu

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.bottomnavigation.BottomNavigationView

class TwsBottomNavigationView : BottomNavigationView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun getMaxItemCount(): Int {
        return 6
    }

    companion object
}
