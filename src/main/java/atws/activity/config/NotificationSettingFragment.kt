/*
 * Notification settings screen that builds its preferences through the inherited m_logic. It wires
 * click handlers that open alerts, open MTA, or reset suppressed messages, and it embeds
 * FyiSettingsFragment as a child view. When the arguments carry the FYI deep-link flag, onStart
 * posts a delayed scroll to the FYI section. The runnable clears the flag so the scroll happens
 * once, and onStop cancels a scroll that is still pending.
 */
package atws.activity.config

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.preference.Preference
import app.ids.ViewIds
import app.resources.AndroidResources
import atws.activity.alerts.AlertsListActivity
import atws.activity.fyi.FyiSettingsFragment
import atws.activity.mta.MtaActivity
import atws.app.R
import atws.shared.activity.config.SettingsBuilder.SettingScreen
import atws.shared.persistent.CloseAllPositionsStore
import control.Control

class NotificationSettingFragment : BaseSettingFragment() {
    override fun layoutResId(): Int = R.layout.notification_setting_fragment
    override fun screenType(): SettingScreen = SettingScreen.NOTIFICATION

    /**
     * Clearing the flag at the end means a later onStart does not scroll again.
     */
    private val fyiDeepLinkRunnable = Runnable {
        val scrollView = view!!.findViewById<NestedScrollView>(ViewIds.settingsScroll)
        val fyiSection = view!!.findViewById<TextView>(ViewIds.fyiNotifications)
        // The scroll target is read when the runnable runs, not when it is posted.
        scrollView.smoothScrollTo(0, fyiSection.top)
        arguments?.remove(SHOULD_DEEP_LINK_TO_FYI_NOTIFICATIONS)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        m_logic.initPreferences()

        setupAlerts()
        setupMta()
        setupResetSuppressedMessages()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // the FYI section: the FYI settings page under its title
        if (childFragmentManager.findFragmentById(R.id.fyi_settings_holder) == null) {
            childFragmentManager.beginTransaction().replace(R.id.fyi_settings_holder, FyiSettingsFragment()).commit()
        }
    }

    override fun onStart() {
        super.onStart()

        val shouldDeepLinkToFyiNotifications = arguments?.getBoolean(SHOULD_DEEP_LINK_TO_FYI_NOTIFICATIONS) ?: false
        if (shouldDeepLinkToFyiNotifications) {
            val scrollView = view!!.findViewById<NestedScrollView>(ViewIds.settingsScroll)
            // Runs 500 ms later on the scroll view's message queue.
            scrollView.postDelayed(fyiDeepLinkRunnable, 500)
        }
    }

    override fun onStop() {
        super.onStop()
        val scrollView = view!!.findViewById<NestedScrollView>(ViewIds.settingsScroll)
        // If stopped before the delay ends, the flag is still set, so the next onStart posts the
        // scroll again.
        scrollView.removeCallbacks(fyiDeepLinkRunnable)
    }

    private fun setupAlerts() {
        val alerts = findPreference<Preference>("ALERTS")
        alerts?.setOnPreferenceClickListener {
            startActivity(Intent(alerts.context, AlertsListActivity::class.java))
            // Returning false reports the click as not consumed by this listener.
            false
        }
    }

    private fun setupMta() {
        val mta = findPreference<Preference>("MTA")
        mta?.setOnPreferenceClickListener {
            startActivity(Intent(mta.context, MtaActivity::class.java))
            false
        }
    }

    private fun setupResetSuppressedMessages() {
        findPreference<Preference>("RESET_SUPPRESSED_MESSAGES")?.apply {
            setOnPreferenceClickListener {
                // Clears both the persisted dialog suppression and the close-all-positions session
                // state, then confirms with a toast.
                app.navigation.AppPlatformHolder.getPersistentStore().resetDialogs()
                CloseAllPositionsStore.resetSession()
                Toast.makeText(activity, AndroidResources.getString(R.string.MSG_RESET), Toast.LENGTH_SHORT).show()
                false
            }
        }
    }

    companion object {
        /**
         * MainSettingsFragment writes this same literal key when opening this screen from an
         * intent.
         */
        const val SHOULD_DEEP_LINK_TO_FYI_NOTIFICATIONS = "shouldDeepLinkToFyiNotifications"
    }
}
