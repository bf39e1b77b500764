/*
 * An edit-text preference styled like TwsPreference: title in the primary text colour, wrapping to
 * at most three lines with an end ellipsis, and summary in the secondary colour.
 */
package atws.shared.activity.config

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceViewHolder
import atws.shared.util.BaseUIUtil
import app.ids.AttrIds

class TwsEditTextPreference(context: Context, attributeSet: AttributeSet?) : EditTextPreference(context, attributeSet) {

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
