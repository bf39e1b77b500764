/*
 * Text view that shows the app's brand name by substituting a brand placeholder, with an optional
 * logo icon to the left that is sized from the text. The hideInt XML flag turns the icon off.
 * setIconTint later recolours whatever left drawable is present, and does nothing when the icon
 * was hidden.
 */
package atws.shared.ui

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.ColorRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.ids.DrawableIds
import app.ids.ResourceIds
import app.ids.StyleableIds
import app.locale.LocalizedStrings

class GTWhiteLabeledLogoView : AppCompatTextView {
    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        // With null attrs, as from the one-argument constructor, defaults are returned, so hideInt
        // reads false and the icon is shown.
        val attributes = context.obtainStyledAttributes(attrs, StyleableIds.GTWhiteLabeledLogoView)
        val hideInt =
            try {
                attributes.getBoolean(StyleableIds.GTWhiteLabeledLogoView_hideInt, false)
            } finally {
                // Recycled in finally so the typed array is released even if reading it throws.
                attributes.recycle()
            }

        // The backslash keeps the ${...} placeholder as literal text instead of a Kotlin string
        // template, so the substitution step receives it unchanged.
        text = LocalizedStrings.applyBrandSubstitutions("\${mobileTws}")

        if (!hideInt) {
            val iconDrawable = AppCompatResources.getDrawable(context, DrawableIds.MOBILE_APP_LOGO)
            val smallPadding = resources.getDimensionPixelSize(ResourceIds.PADDING_SMALL)
            // Example: 42 px text with 8 px small padding gives a 50 by 50 px icon. The size is
            // fixed from the text size at creation, so later text-size changes do not resize it.
            val iconSize = textSize.toInt() + smallPadding
            // setCompoundDrawables uses the bounds set here and not the drawable's intrinsic size,
            // so the bounds must be set first.
            iconDrawable!!.setBounds(0, 0, iconSize, iconSize)
            setCompoundDrawables(iconDrawable, null, null, null)
            compoundDrawablePadding = smallPadding
        }
    }

    fun setIconTint(@ColorRes colorRes: Int) {
        if (compoundDrawables.isNotEmpty()) {
            val icon = compoundDrawables[0]
            // When hideInt was set, the left slot is null and nothing is tinted.
            if (icon != null) {
                val color = ContextCompat.getColor(context, colorRes)
                icon.setTint(color)
                setCompoundDrawables(icon, null, null, null)
            }
        }
    }
}
