package melneno;

import app.message.FixMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.StringUtils;

import utils.CommonUtils2;

public abstract class HandshakePayload {
    public final String version;
    public final String messageId;
    public final String requestId;

    public HandshakePayload(String version, String messageId) {
        this.version = version;
        this.messageId = messageId;
        requestId = FixMessage.nextId();
    }

    /* Override to provide payload specific fields */
    public abstract void addPayloadFields(JSONObject pl) throws JSONException;

    /* Override to provide payload specific TypeInfo */
    public JSONArray getTypeInfo() {
        return null;
    }

    public String buildPayload(String supportTabName) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("T", "HS");
            if (version != null) {
                obj.put("V", version);
            }
            if (!StringUtils.isEmptyText(requestId)) {
                obj.put("RI", requestId);
            }
            JSONObject pl = new JSONObject();
            if (messageId != null) {
                pl.put("MID", messageId);
            }

            // Subclass fields go in after "MID", and "TI" and "STN" go in after them, so a later
            // put with the same key replaces the earlier value.
            addPayloadFields(pl);

            JSONArray typeInfo = getTypeInfo();
            if (typeInfo != null) {
                pl.put("TI", typeInfo);
            }

            if (StringUtils.isNotEmpty(supportTabName)) {
                // supportTabName must itself be JSON object text, since it is parsed here;
                // malformed text throws JSONException, which the catch turns into a null result.
                pl.put("STN", new JSONObject(supportTabName));
            }

            obj.put("P", pl);
        } catch (JSONException e) {
            CommonUtils2.logMessageWithFlag("Error creating handshake payload: " + e.getMessage(), true);
            return null;
        }
        return obj.toString();
    }
}
