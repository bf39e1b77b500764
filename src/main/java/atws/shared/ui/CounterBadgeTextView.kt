/*
 * Text view used as a count badge. Each setText picks a rectangle or a circle background from the
 * text length, and hides the view when the text is empty or "0". The badge colour comes from a
 * theme attribute that is resolved and applied as a background tint, so it survives the background
 * swaps in setText. The constructors read that attribute from XML when an AttributeSet is given.
 */
package atws.shared.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.ids.AttrIds
import app.ids.DrawableIds
import app.ids.StyleableIds
import app.text.CommonUtils2
import atws.shared.util.BaseUIUtil

@Suppress("MemberVisibilityCanBePrivate")
class CounterBadgeTextView : AppCompatTextView {

    constructor(context: Context) : super(context) {
        initializeParameters(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initializeParameters(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initializeParameters(context, attrs)
    }

    /**
     * Holds a theme attribute id, not a colour. The setter resolves it against the current theme
     * and tints the background with the result.
     */
    var badgeColorAttr = 0
        set(color) {
            val colorStateList = ColorStateList.valueOf(BaseUIUtil.getThemeColor(context, color))
            backgroundTintList = colorStateList
        }

    private fun initializeParameters(context: Context, attrs: AttributeSet?) {
        // With a null attrs, as from the one-argument constructor, no tint is applied until
        // badgeColorAttr is set in code.
        attrs?.let {
            val a = context.obtainStyledAttributes(attrs, StyleableIds.CounterBadgeTextView)
            // If ctv_badgeColorAttr is missing, the default badge colour attribute is used.
            badgeColorAttr = a.getResourceId(StyleableIds.CounterBadgeTextView_ctv_badgeColorAttr, AttrIds.BADGE_DEFAULT_COLOR)
            a.recycle()
        }
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(text, type)
        // A null text leaves the background and visibility as they were.
        text?.let {
            // Example: "7" and "42" get the circle, while "100" or "99+" get the rectangle.
            if (text.length > 2) {
                setBackgroundResource(DrawableIds.BACKGROUND_RECT)
            } else {
                setBackgroundResource(DrawableIds.BACKGROUND_CIRCLE)
            }
            // Only text equal to "0" hides the badge, so "00" stays visible.
            visibility = if (CommonUtils2.isEmptyText(text) || CommonUtils2.equalObjects(text, "0")) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }
}
