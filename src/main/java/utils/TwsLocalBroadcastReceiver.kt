/*
 * Forwards each received broadcast's context and intent unchanged to the supplied callback.
 */
package utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TwsLocalBroadcastReceiver(val callback: (Context, Intent) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        callback(context, intent)    
    }
}
