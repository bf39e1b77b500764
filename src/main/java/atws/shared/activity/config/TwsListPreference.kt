/*
 * A list preference restyled on every bind: the title takes the theme's primary text colour and
 * wraps to three lines before an end ellipsis, and the summary takes the secondary text colour.
 */
package atws.shared.activity.config

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder
import atws.shared.util.BaseUIUtil
import app.ids.AttrIds

class TwsListPreference(context: Context, attributeSet: AttributeSet?) : ListPreference(context, attributeSet) {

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
