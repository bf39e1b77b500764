/*
 * Keeps a privacy mode receiver registered only while the lifecycle owner is resumed, listening
 * for the atws.PRIVACY_MODE_ACTION local broadcast.
 */
package utils

import android.content.IntentFilter
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class PrivacyModeObserver : DefaultLifecycleObserver {

    /**
     * Both fields must be assigned before the owner resumes. Reading either earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var localBroadcastManager: LocalBroadcastManager
    lateinit var receiver: PrivacyModeBroadcastReceiver

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        localBroadcastManager.unregisterReceiver(receiver)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        val filter = IntentFilter("atws.PRIVACY_MODE_ACTION")
        localBroadcastManager.registerReceiver(receiver, filter)
    }
}
