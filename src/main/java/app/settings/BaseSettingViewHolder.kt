/*
 * Base holder for one settings row. It looks up the logo, title and description views once. On
 * bind it fills them from a SettingItem and sends taps to the adapter, which opens that item's
 * screen. Subclasses supply only the icon tint.
 */
package app.settings

import android.content.res.ColorStateList
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.settings.SettingsAdapter2.SettingItem
import atws.app.R
import utils.inflate2

abstract class BaseSettingViewHolder(parent: ViewGroup, layoutResId: Int, private val adapter: SettingsAdapter2) : SettingsViewHolder(parent.inflate2(layoutResId)) {
    private val logoView = itemView.findViewById<ImageView>(R.id.setting_logo)
    private val titleView = itemView.findViewById<TextView>(R.id.setting_title)
    private val descriptionView = itemView.findViewById<TextView>(R.id.setting_description)

    protected abstract val iconTint: ColorStateList?

    override fun bind(setting: SettingItem) {
        logoView.setImageResource(setting.itemIconRes)
        // Disabled items get a null tint list, so the drawable keeps its own colors. iconTint is
        // read again on every bind of an enabled item.
        logoView.imageTintList = if (setting.enabled) iconTint else null
        titleView.text = setting.title
        descriptionView.text = setting.description
        itemView.setOnClickListener { view ->
            val context = view.context
            adapter.openSettingScreen(context, setting.itemId)
        }
    }
}
