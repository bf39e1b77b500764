package com.connection.connect;

import android.content.Context;

/**
 * How the app connects: which server and host to try next, how long to wait between attempts, and
 * what it is told as attempts, logins, redirections and coverage changes happen.
 */
public interface ConnectionLogic {
    void onRedirectionFailed();

    void stopThreads();

    void onLogoutDisconnect();

    /** Starts the attempts of the next login from the first host again. */
    default void reset() {
    }

    /** How long to wait before the next attempt, in milliseconds. */
    long getReconnectDelay();

    void dumpState();

    /** Shows the connection status: its text, an explanation, and when the next step is due. */
    void onConnectionStatus(String status, String explanation, long authorizationDelay);

    int getConnectTimeout();

    void onReconnectionAttempt();

    void tryNextHost();

    void onNSAuthorizationStart();

    long getSocketTimeout();

    void onSocketOpened();

    void resolveHosts();

    /** Counts an attempt. */
    void onConnectionAttempt();

    int getRetryAttempt();

    int getAttempts();

    void networkStatusChanged(Context ctx, boolean connected);

    void onLogin();

    /** Told when the connection drops after the login was sent and before it completed. */
    default void onLoginDropped() {
    }

    /** Seconds the authentication may take before the connection is dropped; 0 or less: no limit. */
    default int getAuthTimeout() {
        return 0;
    }

    void onRedirection(String redirectHostPort);

    ConnectionParams getConnectionParams(Edition userType, String url, boolean lookupOnly);

    ConnectionParams getNextConnectionParams();
}
