package com.connection.connect;

/**
 * The state of the connection as the login screens show it, with the server's error text.
 */
public interface ConnectionStatus {
    int DISCONNECTED = 0;
    int CONNECTED = 2;

    int getState();

    boolean isDisconnected();

    boolean hasErrorText();

    String getErrorText();
}
