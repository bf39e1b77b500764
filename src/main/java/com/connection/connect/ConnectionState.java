package com.connection.connect;

import control.LoginTelemetryManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One attempt's socket to the server: connect() opens and attaches it with its streams, close()
 * closes it.
 */
public abstract class ConnectionState {
    public final ConnectionParams params;
    public Socket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    /** The accounts of this connection; no message carries them yet. */
    public String secondaryAccount;
    public String tertiaryAccount;

    public ConnectionState(ConnectionParams params) {
        this.params = params;
    }

    /** Opens the socket to the server and attaches it. */
    public abstract void connect() throws IOException;

    public void open() throws IOException {
        connect();
    }

    public InputStream openInputStream() throws IOException {
        return socket.getInputStream();
    }

    public ConnectionParams getParams() {
        return params;
    }

    /** Attaches the opened socket and takes its streams. */
    public void attachSocket(Socket socket) throws IOException {
        this.socket = socket;
        inputStream = openInputStream();
        outputStream = socket.getOutputStream();
    }

    public String getSecondaryAccount() {
        return secondaryAccount;
    }

    public String getTertiaryAccount() {
        return tertiaryAccount;
    }

    public Socket getSocket() {
        return socket;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /** The connect is timed for the login telemetry when it is allowed. */
    public boolean isTelemetryEnabled() {
        return LoginTelemetryManager.getInstance().isAllowed();
    }

    public void close() throws IOException {
        Socket socket = this.socket;
        this.socket = null;
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public String toString() {
        return "ConnectionState[" + params + ", " + socket + "]";
    }
}
