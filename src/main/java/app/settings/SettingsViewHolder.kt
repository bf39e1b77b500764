/*
 * Base holder for settings rows, where bind does nothing unless a subclass overrides it.
 */
package app.settings

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.settings.SettingsAdapter2.SettingItem

abstract class SettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    open fun bind(setting: SettingItem) {}
}
