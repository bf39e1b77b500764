/*
 * Base RecyclerView adapter whose rows are the subclass's getSettingItems list plus one footer row
 * at the end. Item count and view types are both worked out from that list's size, so the list
 * should stay the same between those calls and binding. Only regular rows are bound here, and
 * navigation requests go to the SettingsNavigator passed in at construction.
 */
package app.settings

import android.content.Context
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import app.resources.AndroidResources

abstract class SettingsAdapter2(
    private val provider: SettingsNavigator
) :
    RecyclerView.Adapter<SettingsViewHolder>() {

    /**
     * The footer position is not bound here, so its holder keeps whatever its view already shows.
     */
    public override fun onBindViewHolder(holder: SettingsViewHolder, position: Int) {
        if (getItemViewType(position) == 0) {
            holder.bind(getSettingItems()[position])
        }
    }

    fun openSettingScreen(context: Context, settingType: String) {
        provider.openSpecificSettingScreen(context, settingType)
    }

    /**
     * With three setting items this returns 4: positions 0 to 2 are type 0 and position 3 is the
     * footer, type 1.
     */
    override fun getItemCount() = getSettingItems().size + 1 // +1 for footer

    override fun getItemViewType(position: Int): Int {
        if (position < getSettingItems().size) return 0 // regular settings item
        return 1 // footer
    }

    abstract fun getSettingItems(): List<SettingItem>

    class SettingItem {
        val title: String
        val description: String
        val itemIconRes: Int
        val itemId: String
        val enabled: Boolean

        constructor(
            title: String,
            description: String,
            iconRes: Int,
            settingType: String,
            enabled: Boolean = true
        ) {
            this.title = title
            this.description = description
            itemIconRes = iconRes
            itemId = settingType
            this.enabled = enabled
        }

        // Both string resources are resolved once, when the item is built.
        constructor(
            @StringRes title: Int,
            @StringRes description: Int,
            iconRes: Int,
            settingType: String,
            enabled: Boolean = true
        ) : this(
            AndroidResources.getString(title),
            AndroidResources.getString(description),
            iconRes,
            settingType,
            enabled
        )
    }

    interface SettingsNavigator {
        // open specific endpoint under Settings
        fun openSpecificSettingScreen(context: Context?, endpoint: String?, external: Boolean = false)
    }
}
