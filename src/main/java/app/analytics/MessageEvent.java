/*
 * Builds an "mt" message carrying the JSON text as its JSON_PAYLOAD field. Unless the event is
 * "login_rest" or "sso_login", or the object already has "sstm" or "t", it first adds a string "t"
 * time to the caller's own object.
 */
package app.analytics;

import app.message.FixMessage;
import app.text.tags.FixTags;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
public class MessageEvent extends FixMessage {
    public final String payload;

    public MessageEvent(String str, JSONObject jSONObject, Long l) {
        super("mt");
        String str2;
        if (!CommonUtils2.equalStrings(str, "login_rest") && !CommonUtils2.equalStrings(str, "sso_login") && !jSONObject.has("sstm") && !jSONObject.has("t")) {
            try {
                // Null or 0 means no time was given, so the clock is read instead.
                if (l == null || l.longValue() == 0) {
                    l = Long.valueOf(System.currentTimeMillis());
                }
                jSONObject.put("t", String.valueOf(l));
            } catch (JSONException e) {
                utils.CommonUtils2.logException(e);
            }
        }
        addNewId();
        str2 = jSONObject.toString();
        this.payload = str2;
        addField(FixTags.JSON_PAYLOAD.create(this.payload));
    }

    public String getPayload() {
        return this.payload;
    }
}
