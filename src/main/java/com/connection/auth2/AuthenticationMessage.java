package com.connection.auth2;

import app.text.Log2;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import app.text.Logger;

/**
 * A message of the authentication exchange: each kind knows its class id and type, what to do when
 * it arrives, and how it goes on the wire.
 */
public abstract class AuthenticationMessage {

    /** The protocol version of the messages this client builds. */
    public static final int CURRENT_VERSION = 772;

    public final Logger logger;
    public int mVersion = CURRENT_VERSION;

    public AuthenticationMessage(final Logger _logger) {
        logger = _logger;
    }

    /** Authentication details go to the log only while the extended log is on. */
    public static boolean isDebugEnabled() {
        return Log2.isExtLogEnabled();
    }

    /** Decodes a 4 byte big-endian integer. */
    public static int decodeInt(final byte[] _int) {
        return ((_int[0] & 0xFF) << 24) | ((_int[1] & 0xFF) << 16) | ((_int[2] & 0xFF) << 8) | (_int[3] & 0xFF);
    }

    /** The stream forms of the fields are those of AuthenticationMessage2. */
    public static int readInt(final InputStream _inputStream) throws IOException {
        return AuthenticationMessage2.readInt(_inputStream);
    }

    public static void writeInt(final OutputStream _outputStream, final int _int) throws IOException {
        AuthenticationMessage2.writeInt(_outputStream, _int);
    }

    public static String readString(final InputStream _inputStream) throws IOException {
        return AuthenticationMessage2.readString(_inputStream);
    }

    public static void writeString(final OutputStream _outputStream, final String _str) throws IOException {
        AuthenticationMessage2.writeString(_outputStream, _str);
    }

    /** The logger of the exchange this message belongs to. */
    public Logger getContext() {
        return logger;
    }

    /** Messages of this client carry no user name; one that does is reported. */
    public void verifyNoUserName(final String userName) {
        if (userName != null && userName.length() > 0) {
            logger.err(getClass().getSimpleName() + ": unexpected user name in message");
        }
    }

    public abstract int getClassId();

    public abstract int getMessageType();

    /** The progress flags the message reports; none unless the kind says otherwise. */
    public int getFlags() {
        return 0;
    }

    public String getHeader() {
        return getClassId() + "|" + getMessageType();
    }

    public abstract void process(AuthenticationProtocol _protocol, AuthenticationProtocol.AuthenticationCallback _callback);

    public abstract byte[] toByteArray();
}
