package com.connection.auth2;

import app.text.CommonUtils2;
import java.math.BigInteger;
import app.text.Log2;
import app.text.Logger;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import lombok.SneakyThrows;
import utils.AppConfig;

/**
 * Authentication message exchanged
 *
 */
public class AuthenticationMessage2 extends AuthenticationMessage {

    public static boolean needSsl;
    public int messageType = 0;		// Message ID
    public String userId;				// User name or ID
    public String password;			// User password
    public String challenge;
    public String nonce;
    public String serverNonce;
    public String deviceId;			// Device Id
    public String proof;
    public String extraData;
    public String result;				// Authentication result

    public static boolean toggleNeedSsl() {
        needSsl = !needSsl;
        return needSsl;
    }

    /**
     * Constructor to create authentication message
     *
     * @param _msgType message type
     */
    public AuthenticationMessage2(final int _msgType, final Logger _logger) {
        super(_logger);
        messageType = _msgType;
    }

    /**
     * Constructor to create empty authentication message
     */
    public AuthenticationMessage2(final Logger _logger) {
        super(_logger);
    }

    /**
     * Method to encode integer to byte array
     *
     * @param _int integer to encode
     * @return encoded integer
     */
    public static byte[] encodeInt(final int _int) {
        byte[] encodedInt = new byte[4];

        encodedInt[0] = (byte) ((_int >> 24) & 0x000000FF);
        encodedInt[1] = (byte) ((_int >> 16) & 0x000000FF);
        encodedInt[2] = (byte) ((_int >> 8) & 0x000000FF);
        encodedInt[3] = (byte) (_int & 0x000000FF);

        return encodedInt;
    }

    /**
     * Method to decode byte array to integer
     *
     * @param _int byte array to decode
     * @return encoded integer
     */
    public static int decodeInt(final byte[] _int) {
        return ((_int[0] & 0x000000FF) << 24) | ((_int[1] & 0x000000FF) << 16) | ((_int[2] & 0x000000FF) << 8) | (_int[3] & 0x000000FF);
    }

    /**
     * Method to read integer from input stream
     *
     * @param _inputStream Input stream
     * @return integer
     * @throws IOException throw input stream
     */
    public static int readInt(final InputStream _inputStream) throws IOException {
        byte[] intArr = new byte[4];
        _inputStream.read(intArr, 0, 4);
        return decodeInt(intArr);
    }

    /**
     * Method to write an integer to output stream
     *
     * @param _outputStream output stream
     * @param _int          integer to write
     * @throws IOException throw I/O exception
     */
    public static void writeInt(final OutputStream _outputStream, final int _int) throws IOException {
        _outputStream.write(encodeInt(_int));
    }

    /**
     * Method to read string from input stream
     *
     * @param _inputStream input stream
     * @return string
     * @throws IOException throws I/O exception
     */
    public static String readString(final InputStream _inputStream) throws IOException {
        byte[] ints = new byte[4];

        // Read the length, stored as four big-endian bytes
        _inputStream.read(ints, 0, 4);
        int count = decodeInt(ints);
        if (count < 0) {
            throw new IOException("Invalid string length: " + count);
        }

        byte[] strBytes = readBytes(_inputStream, count);
        String toReturn = new String(strBytes, "US-ASCII");

        int pad = count % 4;

        if (pad > 0) {
            _inputStream.read(ints, 0, 4 - pad);
        }

        return toReturn;
    }

    private static byte[] readBytes(final InputStream _inputStream, final int _count) throws IOException {
        int chunk = Math.min(_count, 1024);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = _count;
        while (remaining > 0) {
            int n = _inputStream.read(buf, 0, Math.min(remaining, buf.length));
            if (n < 0) {
                throw new IOException("Unexpected end of stream");
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Method to write string to output stream
     *
     * @param _outputStream output stream
     * @param _str          string to write
     * @throws IOException throws I/O exception
     */
    public static void writeString(final OutputStream _outputStream, final String _str) throws IOException {
        String str = (_str == null) ? "" : _str;
        byte[] strBytes = str.getBytes("US-ASCII");

        _outputStream.write(encodeInt(strBytes.length));
        _outputStream.write(strBytes);

        int byteSize = strBytes.length;

        int pad = (byteSize % 4);
        if (pad > 0) {
            _outputStream.write(new byte[] { 0x00, 0x00, 0x00, 0x00 }, 0, 4 - pad);
        }
    }

    public static byte[] deriveKey(byte[] nonce, String label, String subType) throws UnsupportedEncodingException {
        return digestWithSeparator(nonce, label.getBytes("US-ASCII"), subType.getBytes("US-ASCII"));
    }

    /**
     * Method to create digest using separator
     *
     * @param _bytes  byte array
     * @param _label  label
     * @param _subType sub type
     * @return return byte array of digest
     */
    public static byte[] digestWithSeparator(byte[] _bytes, byte[] _label, byte[] _subType) {
        ByteAccumulator buffer = ByteAccumulator.create();

        buffer.append(_label);
        buffer.appendByte((byte) 0x3a);
        buffer.append(_subType);

        byte[] digest = buffer.toBytes();

        buffer.append(_bytes);
        buffer.append(digest);

        byte[] finalDigest = buffer.toBytes();

        return finalDigest;
    }

    /**
     * Method to parse the byte
     *
     * @param _bytes byte array
     */
    public void fromByteArray(final byte[] _bytes) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(_bytes);
        try {
            // INT 1 Endianess flag
            readInt(inputStream);

            // INT 2 Class ID
            readInt(inputStream);

            // INT 3 Version
            readInt(inputStream);

            // INT 4 Message type
            messageType = readInt(inputStream);

            // Ignore userName
            verifyNoUserName(readString(inputStream));

            // STR 6 User Name
            userId = readString(inputStream);

            // STR 7 User password
            password = readString(inputStream);

            // STR 8
            challenge = readString(inputStream);

            // STR 9
            nonce = readString(inputStream);

            // STR 10
            serverNonce = readString(inputStream);

            // STR 11 Device Id
            deviceId = readString(inputStream);

            // STR 12
            proof = readString(inputStream);

            // STR 13
            extraData = readString(inputStream);

            // STR 14 Authentication Result (e.g. PASSED, NEEDSSL)
            result = readString(inputStream);

            getMessageType();
        } catch (Exception _ex) {
            Log2.logErrorWithCause("AuthenticationMessageXYZ.fromByteArray: " + Log2.describeError(_ex), _ex);
        }
    }

    public static byte[] xorBytes(byte[] x, byte[] y, int len) {
        byte[] ret = new byte[len];
        for (int i = 0; i < len; i++) {
            ret[i] = (byte) (x[i] ^ y[i]);
        }
        return ret;
    }

    @Override
    public int getClassId() {
        return 777;
    }

    @Override
    public int getMessageType() {
        return messageType;
    }

    public String getPassword() {
        return password;
    }

    public boolean isProofMessage() {
        return this.messageType == 5;
    }

    /**
     * Method to get message flags
     *
     * @return message flags
     */
    @Override
    public int getFlags() {
        return ((getMessageType() == 0 ? 0 : (getMessageType() + 3)) * 10);
    }

    /**
     * Method to process the authentication message
     *
     * @param _protocol   Authentication protocol object
     * @param _connection Connection object
     */
    @Override
    public void process(AuthenticationProtocol _protocol, AuthenticationProtocol.AuthenticationCallback _connection) {
        int type = getMessageType();
        AuthenticationMessage response = null;
        if (type == 2) {
            response = buildClientHello(_protocol);
        } else if (type == 4) {
            response = buildProofMessage(_protocol);
        } else if (type == 6) {
            response = handleAuthResult(_protocol, _connection, null);
        } else {
            Log2.logError("Received unknown msg id " + type);
        }
        _connection.sendMessage(response);

    }

    public final AuthenticationMessage buildClientHello(AuthenticationProtocol _protocol) {
        AuthenticationMessage response;
        String username = getUserId();
        String password = getPassword();

        BigInteger buggyInput = new BigInteger(username, 16);
        BigInteger validateUser = new BigInteger(password, 16);
        BigInteger uValue = new BigInteger(32, ByteArrayUtils.random);

        _protocol.setPrimaryToken(buggyInput);
        _protocol.setSoftToken(validateUser);
        _protocol.setStoredToken(uValue);
        _protocol.setCachedToken(_protocol.getSoftToken().modPow(_protocol.getStoredToken(), _protocol.getPrimaryToken()));

        response = new AuthenticationMessage2(3, getContext());
        ((AuthenticationMessage2) response).setServerNonce(_protocol.getCachedToken().toString(16));

        if (AlertController.isDebugEnabled()) {
            Log2.logInfo(" AuthenticationMessageXYZ: " + response, true);
        }

        return response;
    }

    @SneakyThrows
    public final AuthenticationMessage buildProofMessage(AuthenticationProtocol _protocol) {
        AuthenticationMessage response;
        if (AuthenticationMessage.isDebugEnabled()) {
            Log2.logInfo("Received SERVER_PARAMS");
        }

        String sessionId = getDeviceId();
        String serverHello = getNonce();

        BigInteger clientVerifyResultMessage = new BigInteger(sessionId, 16);
        BigInteger inputStream = new BigInteger(serverHello, 16);

        _protocol.setSessionToken(clientVerifyResultMessage);
        _protocol.setLastToken(inputStream);

        ByteAccumulator baos = ByteAccumulator.create();

        byte[] sha = deriveKey(ByteArrayUtils.stripLeadingZeros(_protocol.getLastToken().toByteArray()), _protocol.getSubTypeLabel(), _protocol.getStoredName());
        BigInteger clientNonceSecured = new BigInteger(1, sha);

        baos.append(ByteArrayUtils.stripLeadingZeros(_protocol.getCachedToken().toByteArray()));
        baos.append(ByteArrayUtils.stripLeadingZeros(_protocol.getSessionToken().toByteArray()));

        byte[] sha2 = baos.toBytes();
        BigInteger u = new BigInteger(1, sha2);
        BigInteger three = new BigInteger("3");

        BigInteger k = _protocol.getSoftToken().modPow(clientNonceSecured, _protocol.getPrimaryToken());

        k = three.multiply(k);

        BigInteger base = _protocol.getSessionToken().mod(k);

        BigInteger exp = _protocol.getStoredToken().add(u.multiply(clientNonceSecured));

        BigInteger p = _protocol.getPrimaryToken();

        BigInteger kOrig = base.modPow(exp, p);

        baos.append(ByteArrayUtils.stripLeadingZeros(kOrig.toByteArray()));

        byte[] sha3 = baos.toBytes();
        BigInteger pp = new BigInteger(1, sha3);

        if (AlertController.isDebugEnabled() && AppConfig.getInstance().isKeyLoggingEnabled()) {
            Log2.logInfo("K orig computed");
        }

        // Session key derived from the shared secret
        XYZSessionToken sessionKey = new XYZSessionToken(pp);
        _protocol.setKToken(sessionKey);

        byte[] ng = baos.digestOf(_protocol.getSubTypeLabel().getBytes("US-ASCII"));

        byte[] g = baos.digestOf(ByteArrayUtils.stripLeadingZeros(_protocol.getPrimaryToken().toByteArray()));

        byte[] shaoServer = baos.digestOf(ByteArrayUtils.stripLeadingZeros(_protocol.getSoftToken().toByteArray()));

        byte[] xored = xorBytes(g, shaoServer, g.length);

        baos.append(xored);

        byte[] ng2 = ng;

        baos.append(ng2);

        baos.append(ByteArrayUtils.stripLeadingZeros(_protocol.getLastToken().toByteArray()));
        baos.append(ByteArrayUtils.stripLeadingZeros(_protocol.getCachedToken().toByteArray()));
        baos.append(ByteArrayUtils.stripLeadingZeros(_protocol.getSessionToken().toByteArray()));

        baos.append(ByteArrayUtils.stripLeadingZeros(pp.toByteArray()));

        BigInteger m = new BigInteger(1, baos.toBytes());

        response = new AuthenticationMessage2(5, getContext());
        ((AuthenticationMessage2) response).setProof(m.toString(16));

        if (AlertController.isDebugEnabled()) {
            Log2.logInfo(" AuthenticationMessageXYZ: " + response, true);
        }
        return response;
    }

    public final AuthenticationMessage handleAuthResult(AuthenticationProtocol _protocol, final AuthenticationProtocol.AuthenticationCallback _connection, AuthenticationMessage response) {
        String resultPrev = getResult();
        if (AuthenticationMessage.isDebugEnabled()) {
            Log2.logInfo("Received AUTH_RESULT: " + resultPrev, true);
        }

        String replaced = resultPrev;

        if (needSsl) {
            if (CommonUtils2.equalStrings("PASSED", resultPrev)) {
                replaced = "NEEDSSL";
            }
        }

        if (CommonUtils2.equalStrings("PASSED", replaced)) {
            if (AuthenticationMessage.isDebugEnabled()) {
                Log2.logInfo("Passed pwd authentication.", true);
            }
            int protoVersion = _protocol.getProtocolVersion();

            if (protoVersion == 5 || (protoVersion >= 6 && _protocol.getMode() == 0)) {
                _protocol.setDone(true);
            }

            if (_protocol.getMode() == 0) {
                _protocol.setSecureEnabled(true);
                response = null;
            } else {
                _protocol.startStage(_connection);
            }

        } else if (CommonUtils2.equalStrings("NEEDSSL", replaced)) {
            if (AuthenticationMessage.isDebugEnabled()) {
                Log2.logInfo("Pwd authentication not passed. result=" + replaced, true);
            }

            _protocol.setDone(true);
            _connection.onReady();
        } else {
            if (AuthenticationMessage.isDebugEnabled()) {
                Log2.logInfo("Pwd authentication not passed. result=" + replaced, true);
            }
            _protocol.setDone(true);
            _connection.onTimeout();
        }
        return response;
    }

    /**
     * Method to get the result
     *
     * @return return the result
     */
    public String getResult() {
        return result;
    }

    /**
     * Method to get nonce
     *
     * @return nonce
     */
    public String getNonce() {
        return nonce;
    }

    /**
     * Method to get user Id
     *
     * @return user id
     */
    public String getUserId() {
        return userId;
    }

    public void setProof(String proof) {
        this.proof = proof;
    }

    /**
     * Method to get the byte array
     *
     * @return byte array
     */
    @Override
    public byte[] toByteArray() {
        ByteArrayOutputStream output = new ByteArrayOutputStream(8000);

        try {
            // INT 1 Endianess flag
            writeInt(output, 1);

            // INT 2 Class ID [777]
            writeInt(output, 777);

            // INT 3 Version [1]
            writeInt(output, 1);

            // INT 4 Message type
            writeInt(output, getMessageType());

            // STR 5 empty user name
            writeString(output, "");

            // STR 6 User Name
            writeString(output, userId);

            // STR 7 User password
            writeString(output, password);

            // STR 8
            writeString(output, challenge);

            // STR 9
            writeString(output, nonce);

            // STR 10
            writeString(output, serverNonce);

            // STR 11 Device Id
            writeString(output, deviceId);

            // STR 12
            writeString(output, proof);

            // STR 13
            writeString(output, extraData);

            // STR 14 Authentication Result (e.g. PASSED, NEEDSSL)
            writeString(output, result);
        } catch (Throwable _ex) {
            Log2.logError("AuthenticationMessageXYZ.toByteArray: " + Log2.describeError(_ex));
        }

        return output.toByteArray();
    }

    /**
     * Method to get the header
     *
     * @return header
     */
    @Override
    public String getHeader() {
        final StringBuffer messageString = new StringBuffer();

        messageString.append("0001");
        messageString.append("|");

        // Message type
        try {
            messageString.append(Integer.toString(getMessageType()));
            messageString.append("|");

            if (getMessageType() == 1) {
                messageString.append("|");
            } else if (getMessageType() == 2) {
                messageString.append("|");
                messageString.append(userId);
                messageString.append("|");
                messageString.append(password);
                messageString.append("|");
                messageString.append(challenge);
                messageString.append("|");
            } else if (getMessageType() == 3) {
                messageString.append("|");
                messageString.append(serverNonce);
                messageString.append("|");

            } else if (getMessageType() == 4) {
                messageString.append("|");
                messageString.append(nonce);
                messageString.append("|");
                messageString.append(deviceId);
                messageString.append("|");

            } else if (getMessageType() == 5) {
                messageString.append("|");
                messageString.append(proof);
                messageString.append("|");


            } else if (getMessageType() == 6) {
                messageString.append("|");
                messageString.append(extraData);
                messageString.append("|");
                messageString.append(result);
                messageString.append("|");

            }
        } catch (Exception _ex) {
            Log2.logErrorWithCause("AuthenticationMessageXYZ.toMsgString: " + Log2.describeError(_ex), _ex);
        }

        return messageString.toString();
    }

    /**
     * Return string representation of the auth message.
     *
     * @return string representation of the auth message
     */
    @Override
    public String toString() {
        return getHeader();
    }

    public void setServerNonce(String serverNonce) {
        this.serverNonce = serverNonce;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Reset the authentication message parameters
     */
    public void reset() {
        messageType = 0;
        verifyNoUserName(null);
        userId = null;
        password = null;
        challenge = null;
        nonce = null;
        serverNonce = null;
        deviceId = null;
        proof = null;
        extraData = null;
        result = null;
    }

}
