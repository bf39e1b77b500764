package webapp;

import melneno.HandshakePayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handshake of a contract section web app: the contract goes into the payload, and subclasses add
 * their own fields after it.
 */
public class SectionHandshakePayload extends HandshakePayload {
    public final String conidEx;

    public SectionHandshakePayload(String version, String conidEx) {
        super(version, null);
        this.conidEx = conidEx;
    }

    @Override
    public final void addPayloadFields(JSONObject pl) throws JSONException {
        fillJson(pl);
    }

    public void fillJson(JSONObject json) throws JSONException {
        if (conidEx != null) {
            json.put("CONIDEX", conidEx);
        }
    }
}
