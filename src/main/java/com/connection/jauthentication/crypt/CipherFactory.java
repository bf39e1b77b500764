/*
 * Creates the session and codec implementations; a codec needs a session from createSession whose
 * init already succeeded, or it is never ready.
 */
package com.connection.jauthentication.crypt;

import com.connection.connect.ConnectionParams;

import app.text.Logger;

public class CipherFactory {
    public static CipherSession createSession(ConnectionParams config, Logger logger) {
        return new CipherAlgorithm(config, logger);
    }
    public static CipherCodec createCodec(CipherSession session, boolean encrypt, Logger logger) {
        return new AesHmacCipher(session,encrypt, logger);
    }
}
