package webcommand;

import org.json.JSONObject;

import melneno.HandshakePayload;

/**
 * A handshake that carries only the version and the message id, with no payload-specific fields.
 */
public class HandshakePayloadBase extends HandshakePayload {

    public HandshakePayloadBase(String version, String messageId) {
        super(version, messageId);
    }

    @Override
    public void addPayloadFields(JSONObject pl) {
        // nothing beyond the message id
    }
}
