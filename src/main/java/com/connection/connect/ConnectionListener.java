package com.connection.connect;

import app.text.AuthError;

/** The owner of a connection: told as it connects, retries and goes down, and asked whether it is ready. */
public interface ConnectionListener extends ConnectionCallback {
    void onRetry();

    /** Whether the owner can take the connection's messages now. */
    boolean isReady();

    void onConnected(long gatewayVersion, boolean tempBan);

    void onDisconnected(DisconnectReason reason, Connection connection);

    void log(String msg);

    /** The server sent the client to another server. */
    void onRedirect(String serverName);

    /** The secure connect is done: messages can go encrypted. */
    void onSecureConnect();

    void onAuthError(AuthError error);
}
