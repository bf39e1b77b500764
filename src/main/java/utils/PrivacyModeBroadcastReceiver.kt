/*
 * On every broadcast, ignores the intent's contents and tells the callback whether privacy mode is
 * active for the current activity.
 */
package utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import atws.shared.util.PrivacyModeUtil
import app.navigation.DialogFactory

class PrivacyModeBroadcastReceiver(val onPrivacyMode: (Boolean) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        onPrivacyMode(PrivacyModeUtil.isPrivacyModeActive(DialogFactory.getCurrentActivity()))
    }
}
