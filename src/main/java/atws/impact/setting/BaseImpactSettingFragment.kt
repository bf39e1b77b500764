/*
 * A base class for Impact settings fragments. onCreatePreferences creates the ImpactSettingLogic,
 * so subclasses must call super before using m_logic. Dialog id 129 is built by that logic, and a
 * custom adapter changes how dividers are drawn around preferences.
 */
package atws.impact.setting

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceScreen
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView
import atws.activity.config.BaseCommonSettingFragment
import settings.ImpactSettingLogic

abstract class BaseImpactSettingFragment : BaseCommonSettingFragment() {

    /**
     * This is lateinit, so reading it before onCreatePreferences throws
     * UninitializedPropertyAccessException.
     */
    lateinit var m_logic: ImpactSettingLogic


    override fun onCreateAdapter(preferenceScreen: PreferenceScreen): RecyclerView.Adapter<*> {
        return PreferenceAdapter(preferenceScreen)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        m_logic = ImpactSettingLogic(this)
    }


    override fun onCreateDialog(id: Int, args: Bundle?, activity: Activity): Dialog? {
        return when (id) {
            // Any other dialog id returns null.
            129 -> m_logic.createDialog(activity)
            else -> null
        }
    }

    private class PreferenceAdapter(preferenceScreen: PreferenceScreen)
        : PreferenceGroupAdapter(preferenceScreen) {

        override fun onBindViewHolder(holder: PreferenceViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)

            // It's custom dividers handling. It's deviate from default behaviour.
            when (getItem(position)) {
                is PreferenceGroup -> {}
                else -> {
                    holder.setDividerAllowedAbove(true)
                    holder.setDividerAllowedBelow(true)
                }
            }
        }

    }
}
