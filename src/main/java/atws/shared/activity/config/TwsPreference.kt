/*
 * A plain preference that restyles its row on every bind, giving the title the primary text colour
 * with up to three lines ending in an ellipsis and the summary the secondary text colour. It is
 * open so TintedPreference can add icon tinting on top.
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

open class TwsPreference(context: Context, attributeSet: AttributeSet?) : Preference(context, attributeSet) {

    internal constructor(context: Context) : this(context, null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(android.R.id.title) as TextView).apply {
            setTextColor(BaseUIUtil.getThemeColorForView(this, AttrIds.primaryTextColor))
            setSingleLine(false)
            setEllipsize(TextUtils.TruncateAt.END)
            setMaxLines(3)
        }
        (holder.findViewById(android.R.id.summary) as TextView).apply {
            setTextColor(BaseUIUtil.getThemeColorForView(this, AttrIds.secondaryTextColor))
        }
    }
}
