/*
 * Supplies the shared settings factory with the impact push notification page layout and creates
 * items that differ from the base item only in the row layout they report. createItem passes every
 * argument unchanged to the item constructor.
 */
package app.impact.fyi

import android.view.ViewGroup
import atws.app.R
import atws.shared.fyi.BaseSettingsFactory
import atws.shared.fyi.BaseSettingsFactory.BaseSettingsItem
import atws.shared.fyi.BaseSettingsFactory.SettingsItemListener
import atws.shared.fyi.FyiSettingsCallback
import atws.shared.fyi.FyiSettingsSubscriptionLogic.FyiConfigurationData
import atws.shared.fyi.FyiSettingsSubscriptionLogic.FyiSectionData
import melvirix.FyiConfiguration

class ImpactPushSettingsFactory(provider: FyiSettingsCallback) :
    BaseSettingsFactory(provider, R.layout.impact_fyi_settings_push_notifications) {
    override fun createItem(
        melviRix: FyiConfiguration,
        configurationData: FyiConfigurationData,
        sectionData: FyiSectionData,
        container: ViewGroup,
        listener: SettingsItemListener,
        provider: FyiSettingsCallback
    ): BaseSettingsItem = ImpactPushSettingsItem(melviRix, configurationData, sectionData, container, listener, provider)

    class ImpactPushSettingsItem(
        melviRix: FyiConfiguration,
        configurationData: FyiConfigurationData,
        sectionData: FyiSectionData,
        parent: ViewGroup,
        listener: SettingsItemListener,
        provider: FyiSettingsCallback
    ) : BaseSettingsItem(melviRix, configurationData, sectionData, parent, listener, provider) {

        // Overridden so that every item from this factory uses the impact setting row layout
        // instead of the base layout.
        override val layoutId: Int
            get() = R.layout.impact_fyi_setting
    }
}
