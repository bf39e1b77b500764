/*
 * Shows a bottom sheet that offers enrollment in the key app as an alternative to SMS
 * authentication. showIfNeeded reuses a sheet already registered under the tag or shows a new one,
 * and isDisplaying checks for one; both store the caller's cancel task on the instance. Enrolling,
 * skipping and cancelling the dialog each run that task, and the two buttons also dismiss the
 * sheet. Enrollment either starts socket SSO or opens one of three activities chosen from recovery
 * state. On each resume the sheet dismisses itself once the client no longer wants it shown.
 */
package atws.activity.lorvavia

import AlvoVik.IPlatformAccessor
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.alerts.SsoAuthenticator
import app.resources.AndroidResources
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity
import atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity
import atws.app.R
import atws.shared.app.BaseClient
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.ui.TwsBottomSheetDialogFragment
import control.AllowedFeatures
import control.Control
import lorvavia.model.LorvaViaModel
import lorvavia.model.RecoveryStatus

/**
 * Bottom sheet suggesting enrollment in the key app instead of SMS authentication.
 */
class SMSToLorvaViaBottomSheet : TwsBottomSheetDialogFragment() {

    /**
     * The field is not saved with state, so a recreated sheet holds null here until showIfNeeded
     * or isDisplaying assigns it again; with null, cancel does nothing.
     */
    private var m_cancelTask: Runnable? = null

    /**
     * Cancelling the dialog, not only the buttons, must also notify the caller.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancel()
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sms_to_lorvavia, null)

        val enrollButton = view.findViewById<Button>(R.id.enroll)
        enrollButton?.setOnClickListener {
            // Enrollment runs before dismiss, while the fragment still has its activity for
            // building intents.
            enrollLorvaVia()
            cancel()
            dismiss()
        }

        val skipButton = view.findViewById<Button>(R.id.skip)
        skipButton?.setOnClickListener {
            cancel()
            dismiss()
        }

        view.findViewById<TextView>(R.id.title).setText(AndroidResources.getJoinedString(R.string.SMS_TO_LORVAVIA_MAIN, "\${companyNameShort}", "\${keyApp}"))

        // The icon depends on whether the interactive advisors feature is on.
        view.findViewById<ImageView>(R.id.icon).setImageResource(if (AllowedFeatures.isInteractiveAdvisors()) R.drawable.ic_impact_ib_key else R.drawable.ib_key_icon)

        return view
    }

    private fun enrollLorvaVia() {
        // Both flags are read before branching; UUID change outranks pending recovery, so if both
        // are true the UUID recovery activity opens.
        val isInactive = TwsPersistentSettings.instance.isUuidChanged()
        val isRecoveryPending = RecoveryStatus.isRecoveryPending(false)
        val platformAccessor: IPlatformAccessor = LorvaViaModel.getApp().getPlatformAccessor()
        if (Control.getInstance().getAllowedFeatures().isLorvaViaAccessAllowed(platformAccessor)) {
            // When access is allowed no activity is started at all.
            SsoAuthenticator.startSocketSso()
        } else {
            val intent: Intent
            if (isInactive) {
                intent = LorvaViaUuidRecoveryActivity.createStartIntent(activity, true)
            } else if (isRecoveryPending) {
                intent = LorvaViaRecoveryActivity.createStartIntent(activity, true)
            } else {
                intent = Intent(activity, LorvaViaEnableUserActivity::class.java)
            }
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // The check repeats on every resume, so a sheet that is returned to after the condition
        // stops holding closes itself.
        if (!BaseClient.getInstance().shouldShowSmsToLorvaVia()) {
            dismiss()
        }
    }

    private fun cancel() {
        m_cancelTask?.run()
    }

    companion object {
        private const val TAG = "SMS_TO_LORVAVIA_BOTTOM_SHEET"
        @JvmStatic
        fun showIfNeeded(fragmentManager: FragmentManager, cancelTask: Runnable) {
            (fragmentManager.findFragmentByTag(TAG) as SMSToLorvaViaBottomSheet? ?: SMSToLorvaViaBottomSheet().apply {
                show(fragmentManager, TAG)
            }).also { it.m_cancelTask = cancelTask }
        }

        @JvmStatic
        fun isDisplaying(fragmentManager: FragmentManager, cancelTask: Runnable): Boolean {
            // Returns true when a sheet is registered under the tag, and reassigns its cancel task
            // as a side effect.
            return (fragmentManager.findFragmentByTag(TAG) as SMSToLorvaViaBottomSheet?)?.also { it.m_cancelTask = cancelTask } != null
        }
    }
}
