/*
 * Shows the alert screen confirming activation, reusing the alert fragment base with this layout's
 * view ids. createFragment packs the title, activation text, a success image and a Continue label
 * into the base class's argument bundle. When the view is created, a learn-more button is shown or
 * hidden depending on whether external links are hidden. The same step also handles notifications.
 * On Android 13 and later it requests the runtime permission. On older versions, if notifications
 * are off, it shows a panel whose button opens the app's notification settings.
 */
package atws.activity.lorvavia

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import app.platform.ClientController
import app.resources.AndroidResources
import atws.app.R
import atws.shared.util.PermissionsManager
import control.Control
import app.navigation.AppPlatformHolder

class LorvaViaActivatedFragment : LorvaViaAlertFragment() {

    /**
     * These ids tell the base alert fragment where its title, content, note, icon and two buttons
     * live in this layout.
     */
    override fun getTitleTvId() = R.id.titleTextView
    override fun getContentTvId() = R.id.contentTextView
    override fun getNoteTvId() = R.id.noteTextView
    override fun getAlertIvId() = R.id.alert_icon
    override fun getPositiveBtnId() = R.id.positiveButton
    override fun getNegativeBtnId() = R.id.negativeButton

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.lorvavia_activated_fragment, container, false)
        val learnMoreBtn = v.findViewById<Button>(R.id.learn_more)
        // When external links are hidden the button is removed entirely; otherwise a click opens
        // the FAQ page through the client controller.
        if (Control.isExternalLinkHidden()) {
            learnMoreBtn.setVisibility(View.GONE)
        } else {
            learnMoreBtn.setVisibility(View.VISIBLE)
            learnMoreBtn.setOnClickListener { ClientController.getInstance().openUrl(LORVAVIA_FAQ_LINK, true) }
        }

        // The panel ends up visible only below Android 13 with notifications disabled; every other
        // path sets it to GONE.
        val notificationRequest = v.findViewById<View>(R.id.notification_request)
        // From Android 13 the runtime permission is requested instead of showing the settings prompt
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The permission is requested on each view creation, and the manual settings panel is
            // never shown on these versions.
            PermissionsManager.requestNotificationPermissions(requireActivity())
            notificationRequest.setVisibility(View.GONE)
        } else {
            val tba = NotificationManagerCompat.from(requireContext())
            // areNotificationsEnabled reports whether the user currently allows notifications for
            // this app.
            val notificationEnabled = tba.areNotificationsEnabled()
            if (!notificationEnabled) {
                // The lookup is scoped to the panel, so it gets the panel's own content view
                // rather than the alert's view with the same id.
                val tv = notificationRequest.findViewById<TextView>(R.id.contentTextView)
                notificationRequest.setVisibility(View.VISIBLE)
                // The placeholder token is passed with the string resource to getJoinedString, and
                // Html.fromHtml renders any markup in the result.
                tv.text = Html.fromHtml(AndroidResources.getJoinedString(R.string.PLEASE_ALLOW_NOTIFICATIONS, "\${mobileTws}"))
                notificationRequest.findViewById<Button>(R.id.open_notif_settings).setOnClickListener {
                    // Clicks arriving after the fragment has detached do nothing.
                    if (activity != null) {
                        val intent = Intent().apply {
                            // The package is supplied both as the app_package and app_uid extras
                            // and as Settings.EXTRA_APP_PACKAGE, so the settings screen can
                            // identify this app.
                            action = "android.settings.APP_NOTIFICATION_SETTINGS"
                            putExtra("app_package", activity?.packageName)
                            putExtra("app_uid", activity?.applicationInfo?.uid)
                            putExtra(Settings.EXTRA_APP_PACKAGE, activity?.packageName)
                        }
                        startActivity(intent)
                    }
                }
            } else {
                notificationRequest.setVisibility(View.GONE)
            }
        }
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val LORVAVIA_FAQ_LINK = "https://www.broker.example/faq?id=35788356"

        @JvmStatic
        fun createFragment(titleResId: Int, contextTitle: String?): LorvaViaActivatedFragment {
            val fragment = LorvaViaActivatedFragment()
            // Beyond the title and context title, only the first content string, the success image
            // built from the current activity and the CONTINUE string are given; the zeros, false
            // and null fill the remaining bundle slots.
            fragment.arguments = LorvaViaAlertFragment.createFragmentBundle(
                titleResId, 0, contextTitle, false,
                AndroidResources.getString(R.string.ACTIVATED_CONTENT_1),
                null, LorvaViaAlertFragment.successImage(AppPlatformHolder.getCurrentActivity()), 0,
                R.string.CONTINUE, 0)
            return fragment
        }
    }
}
