package com.connection.connect;

/** The owner of a connection: told as it connects, retries and goes down, and asked whether it is ready. */
public interface ConnectionListener extends ConnectionCallback {
    void onRetry();

    /** Whether the owner can take the connection's messages now. */
    boolean isReady();

    void onConnected(long gatewayVersion, boolean tempBan);

    void onDisconnected(DisconnectReason reason, Connection connection);

    void log(String msg);
}
