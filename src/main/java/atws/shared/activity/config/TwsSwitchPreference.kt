/*
 * A SwitchPreferenceCompat with the same row styling as TwsPreference, applied after the parent
 * bind: primary-coloured title wrapping to three lines with an end ellipsis, and a
 * secondary-coloured summary. It is open so SSLSwitchPreference can extend it.
 */
package atws.shared.activity.config

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreferenceCompat
import atws.shared.util.BaseUIUtil
import app.ids.AttrIds

open class TwsSwitchPreference(context: Context, attributeSet: AttributeSet?) : SwitchPreferenceCompat(context, attributeSet) {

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
