/*
 * Shows a snackbar warning that privacy mode is on, and records that it was shown in the host
 * activity's intent extras or the fragment's arguments, so each host gets it at most once. The two
 * try methods check that flag and PrivacyModeUtil.isPrivacyModeActive, then delegate to
 * showSnackbar. showSnackbar also requires a view, user storage, the persisted privacy setting and
 * an unmuted user flag. Only a true result from showSnackbar sets the host flag, and pressing the
 * snackbar action mutes it for the user, after which every later call returns false.
 */
package utils

import android.app.Activity
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.PrivacyModeUtil
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import app.ids.StringIds
import app.resources.AndroidResources

/**
 * Factory for displaying a privacy mode snackbar.
 * Only displays in privacy enabled user flows.
 */
class PrivacyModeSnackbar(
    private val duration: Int = 4000,
    private val message: String = AndroidResources.getString(StringIds.PRIVACY_MODE_SNACKBAR_MESSAGE_DEFAULT),
) {

    /**
     * Shows the snackbar at most once per activity.
     */
    fun tryShowOnActivity(
        activity: Activity,
        view: View?,
        callback: BaseTransientBottomBar.BaseCallback<Snackbar>? = null,
    ): Boolean {
        // The shown flag is read first; missing extras or a missing key read as the default false,
        // so a fresh activity is eligible.
        return if (activity.getBooleanExtra(PRIVACY_MODE_SNACKBAR_FLAG, default = false) ||
            !PrivacyModeUtil.isPrivacyModeActive(activity)
        ) {
            // Already shown within this activity, or not applicable here
            false
        } else {
            val result = showSnackbar(
                view = view,
                callback = callback,
            )
            // The flag is set only when the snackbar actually appeared, so a null view, missing
            // storage or a muted user leaves the activity eligible for a later attempt.
            if (result) {
                activity.putBooleanExtra(PRIVACY_MODE_SNACKBAR_FLAG, value = true)
            }
            result
        }
    }

    /**
     * Shows the snackbar at most once per fragment.
     */
    fun tryShowOnFragment(
        fragment: Fragment,
        view: View?,
        callback: BaseTransientBottomBar.BaseCallback<Snackbar>? = null,
    ): Boolean {
        // A fragment not attached to an activity cannot be checked for privacy mode, so this
        // returns false without touching its arguments.
        val activity = fragment.activity ?: return false
        val arguments = fragment.arguments
        return if (arguments != null && arguments.getBoolean(PRIVACY_MODE_SNACKBAR_FLAG, false) ||
            !PrivacyModeUtil.isPrivacyModeActive(activity)
        ) {
            // Already shown once for this particular fragment, or not applicable here
            false
        } else {
            val result = showSnackbar(
                view = view,
                callback = callback,
            )
            if (result) {
                // A fragment with no arguments gets a new bundle holding only the flag; an
                // existing bundle is updated in place so its other entries are kept.
                if (arguments == null) {
                    fragment.arguments = bundleOf(PRIVACY_MODE_SNACKBAR_FLAG to true)
                } else {
                    arguments.putBoolean(PRIVACY_MODE_SNACKBAR_FLAG, true)
                }
            }
            result
        }
    }

    /**
     * Display a snackbar warning the user about privacy mode.
     * @see TwsPersistentSettings.isPrivacyMode
     *
     * @return true if snackbar shown, false otherwise.
    */
    fun showSnackbar(
        view: View?,
        callback: BaseTransientBottomBar.BaseCallback<Snackbar>?,
    ): Boolean {
        // Without a view to anchor to, nothing is shown and false is returned, so callers record
        // no flag.
        view ?: return false
        val upsi = UserPersistentStorage.getInstance() ?: return false
        // Both the global privacy setting and the per-user mute flag are checked here, separately
        // from the PrivacyModeUtil check the callers make.
        return if (TwsPersistentSettings.instance.isPrivacyMode() && !upsi.isPrivacyModeSnackbarMuted()) {
            // setDuration replaces LENGTH_INDEFINITE, so the bar hides after duration
            // milliseconds, 4000 by default, unless the action is pressed first.
            val snackbar =
                Snackbar.make(
                    view,
                    message,
                    Snackbar.LENGTH_INDEFINITE,
                )
                    .setDuration(duration)
                    // Allow agreeing from the snackbar to prevent duplicate snackbars.
                    .setAction(AndroidResources.getString(StringIds.SNACKBAR_ACTION)) {
                        // Pressing the action mutes the snackbar for this user through
                        // onUndoAction, so later showSnackbar calls return false.
                        onUndoAction(view, it)
                    }

            // The callback is attached before show so it observes this bar's show and dismiss
            // events.
            snackbar.addCallback(callback).show()
            true
        } else {
            false
        }
    }

    /**
     * Same as tryShowOnActivity, with no callback.
     */
    fun showOnActivity(
        activity: Activity,
        view: View?,
    ): Boolean {
        return this@PrivacyModeSnackbar.tryShowOnActivity(
            activity = activity,
            view = view,
        )
    }

    /**
     * Same as tryShowOnFragment, with no callback.
     */
    fun showOnFragment(
        fragment: Fragment,
        view: View?,
    ): Boolean {
        return this@PrivacyModeSnackbar.tryShowOnFragment(
            fragment = fragment,
            view = view,
        )
    }

    companion object Factory {
        /**
         * The same key is used both as the intent extra and as the fragment argument.
         */
        private const val PRIVACY_MODE_SNACKBAR_FLAG = "atws.app.privacyModeSnackbarShown"

        /**
         * The message embeds the screen name; the duration is 4000 ms, equal to the constructor
         * default.
         */
        fun createWithScreenName(screenName: String): PrivacyModeSnackbar {
            return PrivacyModeSnackbar(
                duration = 4000,
                message = AndroidResources.getFormattedString(StringIds.PRIVACY_MODE_SNACKBAR_MESSAGE_WITH_PARAM, screenName),
            )
        }

        /**
         * The second view is the clicked action view and is ignored; the toast uses the anchor
         * view's context. If user storage is unavailable, nothing is muted and no toast appears.
         */
        private fun onUndoAction(
            view: View,
            @Suppress("UNUSED_PARAMETER") v: View,
        ) {
            val upsi = UserPersistentStorage.getInstance() ?: return
            upsi.setPrivacyModeSnackbarMuted(true)
            Toast.makeText(
                view.context,
                AndroidResources.getString(StringIds.PRIVACY_MODE_SNACKBAR_TOAST),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}

private fun Activity.putBooleanExtra(
    key: String,
    value: Boolean,
) {
    // The flag lives in the activity's intent, so it is tied to that intent rather than to any one
    // showing.
    intent.putExtra(key, value)
}

private fun Activity.getBooleanExtra(
    key: String,
    default: Boolean,
): Boolean {
    // Null extras and an absent key both yield the given default.
    return intent.extras?.getBoolean(key, default) ?: default
}
