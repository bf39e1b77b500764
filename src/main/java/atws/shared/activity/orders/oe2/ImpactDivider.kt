/*
 * View that fills its background with the theme's divider colour. This is set once at
 * construction, and setDividerBackground reads the theme attribute again on each call.
 */
package atws.shared.activity.orders.oe2

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import atws.app.R
import atws.shared.util.BaseUIUtil

class ImpactDivider(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    init {
        setDividerBackground()
    }

    fun setDividerBackground() {
        background = ColorDrawable(BaseUIUtil.getThemeColor(context, R.attr.divider_color))
    }
}
