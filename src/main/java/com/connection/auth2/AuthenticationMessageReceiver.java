package com.connection.auth2;

import app.text.Logger;

/**
 * Turns a received authentication packet, its header already stripped, into the message of its
 * class id: 777 for the password exchange (AuthenticationMessage2), 774 for the software-token
 * stage (AuthenticationMessageSWTK), and the placeholder class ids of the soft-token, challenge-response,
 * key-device, image-challenge and session messages. The class id is the second int, after the
 * endianness flag.
 */
public class AuthenticationMessageReceiver {

    private final Logger m_logger;

    public AuthenticationMessageReceiver(Logger logger) {
        m_logger = logger;
    }

    /** Null, logged, for a packet too short to hold a class id or of an unknown class id. */
    public AuthenticationMessage fromByteArray(byte[] bytes) {
        if (bytes == null || bytes.length < 8) {
            m_logger.err("AuthenticationMessageReceiver: packet too short for a class id");
            return null;
        }
        byte[] classIdBytes = new byte[4];
        System.arraycopy(bytes, 4, classIdBytes, 0, 4);
        int classId = AuthenticationMessage.decodeInt(classIdBytes);
        switch (classId) {
            case 777: {
                AuthenticationMessage2 message = new AuthenticationMessage2(m_logger);
                message.fromByteArray(bytes);
                return message;
            }
            case 774: {
                AuthenticationMessageSWTK message = new AuthenticationMessageSWTK(m_logger);
                message.parseFields(bytes);
                return message;
            }
            case AuthenticationMessageSoftToken.CLASS_ID: {
                AuthenticationMessageSoftToken message = new AuthenticationMessageSoftToken(m_logger);
                message.parseFields(bytes);
                return message;
            }
            case AuthenticationMessageSWCR.CLASS_ID: {
                AuthenticationMessageSWCR message = new AuthenticationMessageSWCR(m_logger);
                message.parseFields(bytes);
                return message;
            }
            case AuthenticationMessageIBTK.CLASS_ID: {
                AuthenticationMessageIBTK message = new AuthenticationMessageIBTK(m_logger);
                message.parseFields(bytes);
                return message;
            }
            case AuthenticationMessageBingo.CLASS_ID: {
                AuthenticationMessageBingo message = new AuthenticationMessageBingo(m_logger);
                message.parseFields(bytes);
                return message;
            }
            case AuthenticationMessageSession.CLASS_ID: {
                AuthenticationMessageSession message = new AuthenticationMessageSession(m_logger);
                message.parseFields(bytes);
                return message;
            }
            default:
                m_logger.err("AuthenticationMessageReceiver: unknown class id " + classId);
                return null;
        }
    }
}
