/*
 * Builds a preference screen for the screen type each subclass names, filled by the shared
 * settings builder, and maps dialog ids to dialogs, mostly taken from an AppSettingsLogic made for
 * this fragment. onCreatePreferences must run before onCreateDialog reads m_logic, because m_logic
 * is lateinit and is only assigned there. When the arguments carry the flag, an enabled back
 * callback takes over back presses and finishes the hosting activity.
 */
package atws.activity.config

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.preference.PreferenceScreen
import atws.shared.activity.config.SettingsBuilder
import atws.shared.app.CertificateViewDialog
import atws.shared.app.ConnectionWrapper
import control.Control
import app.settings.AppSettingsLogic

abstract class BaseSettingFragment : BaseCommonSettingFragment() {
    /**
     * Assigned in onCreatePreferences. Reading it earlier, for example for dialog id 41 before the
     * preferences exist, throws UninitializedPropertyAccessException.
     */
    lateinit var m_logic: AppSettingsLogic

    /**
     * Id 70 yields null when there is no connection wrapper or no peer certificate. Ids not listed
     * here go to the base class.
     */
    override fun onCreateDialog(id: Int, bundle: Bundle?, activity: Activity): Dialog? {
        return when (id) {
            70 -> {
                // Shows the certificate of the current connection, if there is one
                val connectionWrapper =
                    control.Control.getInstance().connection.getConnectionWrapper() as ConnectionWrapper?
                connectionWrapper?.getPeerCertificate()?.let {
                    CertificateViewDialog(activity, null, it).apply { setCancelable(true) }
                }
            }
            41 -> m_logic.primaryDialog
            42 -> m_logic.secondaryDialog
            43 -> m_logic.disableConfirmDialog
            129 -> m_logic.createDialog(activity)
            132 -> m_logic.buildAutoReconnectHelpDialog(activity)
            150 -> m_logic.createPrivacyModeTooltipDialog(activity)
            else -> super.onCreateDialog(id, bundle, activity)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // A new logic object is made on each call, so dialogs always come from logic bound to this
        // fragment instance.
        m_logic = AppSettingsLogic(this)

        val screen: PreferenceScreen = preferenceManager.createPreferenceScreen(preferenceManager.context)
        // What the screen holds is decided by the subclass's screenType(), not here.
        Control.getInstance().getSettingsBuilder().populateScreen(preferenceManager.context, screen, screenType())
        // Assigning replaces whatever screen was shown before.
        preferenceScreen = screen
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDivider(null)

        val finishActivityOnBack =
            arguments?.getBoolean(SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED) ?: false
        // Both missing arguments and a missing key give false.
        if (finishActivityOnBack) {
            activity?.let {
                val activity = it
                val onBackPressedCallback = object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        activity.finish()
                    }
                }
                activity
                    .onBackPressedDispatcher
                    .addCallback(viewLifecycleOwner, onBackPressedCallback)
            }
        }
    }

    abstract fun screenType(): SettingsBuilder.SettingScreen

    companion object {
        const val SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED = "SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED"
    }
}
