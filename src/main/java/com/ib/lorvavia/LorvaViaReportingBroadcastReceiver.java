package com.ib.lorvavia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives the in-app broadcasts sent when the key state changes: a report reached the server, or
 * the key was deactivated. Receivers are registered and the broadcasts sent locally.
 */
public abstract class LorvaViaReportingBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_REPORT_SENT = "com.ib.lorvavia.REPORT_SENT";
    public static final String ACTION_DEACTIVATED = "com.ib.lorvavia.DEACTIVATED";

    public static void register(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_REPORT_SENT);
        filter.addAction(ACTION_DEACTIVATED);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void onReportSent(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_REPORT_SENT));
    }

    public static void notifyDeactivated(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_DEACTIVATED));
    }
}
