/*
 * The advanced settings screen. onCreatePreferences runs the base setup first, then inflates
 * impact_setting_advanced and flushes the log dispatcher whenever the EXTENDED_LOG switch changes.
 * onViewCreated fills the custom layout with the server version placeholder, the last farm, the
 * restriction message and the app version. It also sets up a diagnostics row whose click starts an
 * upload.
 */
package atws.impact.setting

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.resources.AndroidResources
import app.watchlist.sync.TextViewPlaceholder
import atws.app.R
import atws.shared.log.Uploader
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.util.AccessibilityUtils
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil
import utils.LogDispatcher

class ImpactAdvancedSettingFragment : BaseImpactSettingFragment() {


    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // super must run first so m_logic exists before the preferences are added.
        super.onCreatePreferences(savedInstanceState, rootKey)
        addPreferencesFromResource(R.xml.impact_setting_advanced)
        // If the XML has no EXTENDED_LOG key, findPreference returns null and no listener is
        // attached.
        findPreference<SwitchPreferenceCompat>("EXTENDED_LOG")?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, _ ->
                LogDispatcher.getInstance().flush()
                // Returning true lets the new switch value be stored. The flush happens before
                // that.
                true
            }
    }

    override fun layoutResId(): Int {
        return R.layout.impact_advanced_setting_fragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.server_version).apply {
            // The text is filled by TextViewPlaceholder, not set directly here.
            TextViewPlaceholder.setPlaceholderText(this)
        }

        view.findViewById<TextView>(R.id.last_farm).text = TwsPersistentSettings.instance.lastFarm

        view.findViewById<TextView>(R.id.impact_by).apply {
            text = QuoteFormatUtil.getRestrictionMessage()
        }

        view.findViewById<TextView>(R.id.app_version).apply {
            text = AndroidResources.getFormattedString(
                R.string.IMPACT_APP_VERSION,
                TwsPersistentSettings.instance.getVersion() + BaseUIUtil.getEmptyString()
            )
        }

        view.findViewById<View>(R.id.upload_diagnostics).apply {
            AccessibilityUtils.postButtonDelegate(this)
            val title = AndroidResources.getString(R.string.REPORT_PROBLEM)
            val description = AndroidResources.getString(R.string.IMPACT_UPLOAD_DIAGNOSTICS_DESCRIPTION)
            // Title and description are joined on two lines, so a screen reader reads the whole
            // row as one item.
            contentDescription = "$title\n$description"

            findViewById<ImageView>(R.id.iconImageView).setImageResource(R.drawable.ic_impact_bug)
            findViewById<TextView>(R.id.captionTextView).setText(title)
            findViewById<TextView>(R.id.detailsTextView).setText(description)

            // The upload is tied to this row's click, using the host activity.
            Uploader.setUploadOnClick(this, activity, false)

        }
    }

    companion object {

        /**
         * JvmStatic lets Java callers write ImpactAdvancedSettingFragment.newInstance() without
         * going through Companion.
         */
        @JvmStatic
        fun newInstance(): ImpactAdvancedSettingFragment {
            return ImpactAdvancedSettingFragment()
        }
    }
}
