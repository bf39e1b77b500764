// Stand-in for Firebase Crashlytics (not served by the registries here): a crash-report service is
// not rebuilt; keys, log lines and exceptions go to the device log instead of a server.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final Map<String, String> m_keys = new LinkedHashMap<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomKeys(CustomKeysAndValues keys) {
        m_keys.putAll(keys.m_values);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public synchronized void recordException(Throwable t) {
        Log.w(TAG, "recorded with keys " + m_keys, t);
    }
}
