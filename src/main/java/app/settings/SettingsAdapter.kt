/*
 * Shows settings screens in a RecyclerView and swaps to a filtered list during search.
 * showSearchResults fills a separate list and sets searchActive, and clearSearch switches back.
 * Both redraw the whole list. View type 1 builds a footer showing the company name and version.
 */
package app.settings

import android.content.res.ColorStateList
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.locale.LocalizedStrings
import app.resources.AndroidResources
import app.settings.SettingsAdapter2.SettingItem
import app.settings.SettingsAdapter2.SettingsNavigator
import app.settings2.SettingsSearcher
import atws.app.R
import atws.shared.util.BaseUIUtil
import control.Control

class SettingsAdapter(
    provider: SettingsNavigator
) : SettingsAdapter2(provider) {
    /**
     * Mapped once at construction from the settings builder. Each entry keeps its title,
     * description, screen icon and screen name.
     */
    private val settings: List<SettingItem> = Control.getInstance().getSettingsBuilder().settings().map { setting -> SettingItem(setting.title(), setting.description(), setting.settingScreen().iconForScreen(), setting.settingScreen().name) }
    private var searchActive = false
    private val searchResults = mutableListOf<SettingItem>()

    override fun getSettingItems(): List<SettingItem> =
        if (searchActive) searchResults else settings

    /**
     * Only types 0 (setting row) and 1 (footer) exist, and any other value throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsViewHolder = when(viewType) {
        0 -> SettingItemViewHolder(parent, this)
        1 -> FooterViewHolder(parent)
        else -> throw IllegalArgumentException("$viewType does not exist.")
    }

    override fun getItemCount(): Int {
        // During search the count is exactly the number of results, with no extra row.
        return if (searchActive) {
            searchResults.size
        } else super.getItemCount()
    }

    class SettingItemViewHolder(parent: ViewGroup, adapter: SettingsAdapter) : BaseSettingViewHolder(parent, R.layout.main_settings_item,
        adapter
    ) {
        private val logoView2 = itemView.findViewById<ImageView>(R.id.setting_logo)

        override val iconTint: ColorStateList
            get() = BaseUIUtil.getColorStateListFromTheme(logoView2.context, R.attr.fg_secondary)
    }

    class FooterViewHolder(parent: ViewGroup) : BaseFooterViewHolder(parent, R.layout.main_settings_footer) {
        init {
            // Set once here, because the footer never overrides bind. The escaped dollar stops
            // Kotlin from interpolating, so the substitution receives the placeholder literally.
            itemView.findViewById<TextView>(R.id.company).text = if (Control.isCustomBrand()) {
                LocalizedStrings.applyBrandSubstitutions("\${companyNameLocal}")
            } else {
                AndroidResources.getString(R.string.MOBILE_TOUR_COMPANY_TITLE)
            }
            itemView.findViewById<TextView>(R.id.app_version).text = AndroidResources.getFormattedStringAndLongStringToAccessibility(R.string.YOU_ARE_USING_VERSION_, versionText)
        }
    }

    fun clearSearch() {
        searchActive = false
        searchResults.clear()
        notifyDataSetChanged()
    }

    fun showSearchResults(result: List<SettingsSearcher.SearchableSetting>) {
        searchActive = true
        searchResults.clear()
        // Results whose settingScreen() is null are skipped. Clearing first keeps repeated
        // searches from piling up.
        result.mapNotNull { searchableSetting ->
            searchableSetting.settingScreen()?.let {
                searchResults.add(SettingItem(searchableSetting.title(), searchableSetting.description(), it.iconForScreen(), it.name))
            }
        }
        notifyDataSetChanged()
    }
}
