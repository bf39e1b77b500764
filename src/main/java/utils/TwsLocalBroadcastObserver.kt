/*
 * Ties a local broadcast receiver to a lifecycle. The constructor builds one filter from all the
 * given actions and wraps the callback in a TwsLocalBroadcastReceiver. onStart registers the
 * receiver and onStop unregisters it, so callbacks arrive only between those two events. The
 * companion sends the local broadcasts such observers receive.
 */
package utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.navigation.AppPlatformHolder

class TwsLocalBroadcastObserver(listenableActions: List<String>, callback: (Context, Intent) -> Unit) : DefaultLifecycleObserver {
    private val filter: IntentFilter
    private val broadcastManager: LocalBroadcastManager
    private val receiver: TwsLocalBroadcastReceiver

    init {
        // Every action in the list is added to one filter, so a broadcast with any of them reaches
        // the same callback.
        filter = IntentFilter().apply {
            listenableActions.forEach {
                addAction(it)
            }
        }
        broadcastManager = LocalBroadcastManager.getInstance(AppPlatformHolder.getApplicationHolder().application.applicationContext)
        receiver = TwsLocalBroadcastReceiver(callback)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onResume(owner)
        broadcastManager.registerReceiver(receiver, filter)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onPause(owner)
        broadcastManager.unregisterReceiver(receiver)
    }

    companion object {

        @JvmStatic
        fun sendLocalBroadcast(context: Context, action: String) {
            sendWithExtras(context, action)
        }

        @JvmStatic
        fun sendWithExtras(context: Context, action: String, params: Bundle = bundleOf()) {
            val intent = Intent(action).also { it.putExtras(params) }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }
}
