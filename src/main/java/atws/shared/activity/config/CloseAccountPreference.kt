/*
 * A preference row whose title is drawn in the theme's close-account text colour and may wrap to
 * three lines before being cut with an ellipsis.
 */
package atws.shared.activity.config

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import atws.shared.util.BaseUIUtil
import app.ids.AttrIds

class CloseAccountPreference(context: Context, attributeSet: AttributeSet?) : Preference(context, attributeSet) {
    internal constructor(context: Context) : this(context, null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        (holder.findViewById(android.R.id.title) as TextView).apply {
            setTextColor(BaseUIUtil.getThemeColorForView(this, AttrIds.closeAccountTextColor))
            setSingleLine(false)
            setEllipsize(TextUtils.TruncateAt.END)
            setMaxLines(3)
        }
    }
}
