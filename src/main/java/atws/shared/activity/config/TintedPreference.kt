/*
 * A TwsPreference that also tints its icon with the theme's icon tint colour list, on top of the
 * inherited title and summary styling.
 */
package atws.shared.activity.config

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.preference.PreferenceViewHolder
import atws.shared.util.BaseUIUtil
import app.ids.AttrIds

class TintedPreference(context: Context, attrs: AttributeSet?) : TwsPreference(context, attrs) {

    constructor(context: Context) : this(context, null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Rows without an icon view are left alone; an icon view that is not an ImageView makes
        // the cast fail.
        holder.findViewById(android.R.id.icon)?.let {
            val imageView = it as ImageView
            imageView.imageTintList = BaseUIUtil.getColorStateListFromTheme(imageView.context, AttrIds.iconTintColor)
        }
    }
}
