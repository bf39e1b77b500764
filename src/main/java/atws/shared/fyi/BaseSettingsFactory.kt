package atws.shared.fyi

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import atws.app.R
import atws.shared.fyi.FyiSettingsSubscriptionLogic.FyiConfigurationData
import atws.shared.fyi.FyiSettingsSubscriptionLogic.FyiSectionData
import melvirix.FyiConfiguration

/**
 * Builds the FYI settings view: a container of the given layout with one item for every section
 * that is shown.
 */
open class BaseSettingsFactory(protected val provider: FyiSettingsCallback, private val containerLayoutId: Int) {

    /**
     * Told when the user switched a section on or off.
     */
    fun interface SettingsItemListener {
        fun onSectionChanged(sectionData: FyiSectionData)
    }

    fun createView(parent: ViewGroup, configurationData: FyiConfigurationData, listener: SettingsItemListener): ViewGroup {
        val container = LayoutInflater.from(parent.context).inflate(containerLayoutId, parent, false) as ViewGroup
        for (melviRix in configurationData.configurations) {
            val sectionData = configurationData.getSection(melviRix.type.code)
            if (sectionData != null && sectionData.sectionVisible) {
                createItem(melviRix, configurationData, sectionData, container, listener, provider)
            }
        }
        return container
    }

    open fun createItem(
        melviRix: FyiConfiguration,
        configurationData: FyiConfigurationData,
        sectionData: FyiSectionData,
        container: ViewGroup,
        listener: SettingsItemListener,
        provider: FyiSettingsCallback
    ): BaseSettingsItem = BaseSettingsItem(melviRix, configurationData, sectionData, container, listener, provider)

    /**
     * One section row: its name and whether it is on; a click switches a section the user may
     * switch.
     */
    open class BaseSettingsItem(
        val melviRix: FyiConfiguration,
        val configurationData: FyiConfigurationData,
        val sectionData: FyiSectionData,
        parent: ViewGroup,
        private val listener: SettingsItemListener,
        val provider: FyiSettingsCallback
    ) {
        open val layoutId: Int
            get() = R.layout.main_settings_item

        val view: View = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)

        init {
            parent.addView(view)
            view.findViewById<TextView>(R.id.setting_title)?.text = sectionData.sectionType.name
            updateState()
            view.isEnabled = sectionData.sectionEnabled
            view.setOnClickListener {
                if (sectionData.sectionEnabled) {
                    sectionData.isOn = !sectionData.isOn
                    configurationData.markChanged()
                    updateState()
                    listener.onSectionChanged(sectionData)
                }
            }
        }

        private fun updateState() {
            view.isActivated = sectionData.isOn
            view.findViewById<TextView>(R.id.setting_description)?.setText(if (sectionData.isOn) R.string.FYI_SECTION_ON else R.string.FYI_SECTION_OFF)
        }
    }
}
