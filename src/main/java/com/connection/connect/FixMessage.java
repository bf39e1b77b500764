/*
 * Wraps a byte payload supplied by its producer as a message that is sent with a short header and
 * no other change; the status methods return fixed values. toBytes builds the frame from fields 8,
 * 9 and 35, each followed by SOH, then appends the raw payload. Tag 9 carries the length of the
 * type field plus the payload.
 */
package com.connection.connect;

import app.text.CommonUtils2;
import com.connection.fix.FixUtils;

import java.io.ByteArrayOutputStream;

public class FixMessage implements PreLoginMessage, Message2, Message2.Encodable {
    /**
     * Held by reference, not copied, so later changes to the caller's array show up in encode and
     * toBytes.
     */
    public final byte[] payload;

    public FixMessage(byte[] fix) {
        payload = fix;
    }

    public boolean isEmpty() {
        return false;
    }

    @Override
    public String sanitizeForLog(String url) {
        return url;
    }

    public String getValue() {
        return null;
    }

    public boolean isValid() {
        return false;
    }

    @Override
    public void setAcknowledged(boolean value) {

    }

    public boolean isClosed() {
        return false;
    }

    @Override
    public long getTimeout() {
        return Long.MAX_VALUE;
    }

    public boolean isReady() {
        return false;
    }

    @Override
    public String encode() {
        // Decodes with the platform default charset.
        return new String(payload);
    }

    /**
     * Raw bytes carry no reply tag: the reply is matched by the session, not by a tag.
     */
    @Override
    public String getResponseTag() {
        return null;
    }

    @Override
    public boolean isPriority() {
        return false;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    /**
     * The payload is sent as it is, already encoded by its producer.
     */
    @Override
    public boolean isEncrypted() {
        return false;
    }

    /**
     * The payload carries authentication data, so it is never logged.
     */
    @Override
    public boolean isSensitive() {
        return true;
    }

    @Override
    public byte[] toBytes() {
        // 8000 is only the initial capacity; the stream grows for larger payloads.
        ByteArrayOutputStream outerStream = new ByteArrayOutputStream(8000);
        StringBuffer outerContent = new StringBuffer();
        String beginString = "1";
        outerContent.append(8);
        outerContent.append('=');
        outerContent.append(beginString);
        outerContent.append(FixUtils.SOH_STRING);
        outerContent.append(9);
        outerContent.append('=');
        outerContent.append("0000");
        outerContent.append(FixUtils.SOH_STRING);
        int startIndex = outerContent.length();
        outerContent.append(35);
        outerContent.append('=');
        outerContent.append("X");
        outerContent.append(FixUtils.SOH_STRING);
        // The header up to the placeholder is "8=1", SOH, "9=", which is six characters, so "0000"
        // sits at 6..9. The length counts "35=X" plus SOH (5 characters) and the payload: a
        // 20-byte payload gives 25, padded to four characters by padLeft.
        String bodyLength = CommonUtils2.padLeft(outerContent.length() - startIndex + payload.length, 4);
        // replaces the "0000" placeholder of tag 9
        outerContent.replace(6, 10, bodyLength);

        try {
            // The header goes through the default charset, and then the payload bytes are appended
            // unchanged.
            outerStream.write(outerContent.toString().getBytes()); outerStream.write(payload);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return outerStream.toByteArray();
    }
}
