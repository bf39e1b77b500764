/*
 * Handshake payload for presets that adds only the fields that apply: the CEX code when it is
 * non-empty, and an OPIM flag nested under PRSTS when requested.
 */
package app.trades;

import utils.CommonUtils2;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.HandshakePayload;

public
class PresetsCommand extends HandshakePayload {
    public final String cexCode;
    public final boolean includeOpim;

    public PresetsCommand(String protocolVersion, String cexCode, boolean includeOpim) {
        super(protocolVersion, null);
        this.cexCode = cexCode;
        this.includeOpim = includeOpim;
    }

    @Override
    public
    void addPayloadFields(JSONObject payload) throws JSONException {
        if (CommonUtils2.isNotEmpty(cexCode)) {
            payload.put("CEX", cexCode);
        }
        if (includeOpim) {
            JSONObject opim = new JSONObject();
            // With includeOpim set, the payload gains {"PRSTS":{"OPIM":true}}.
            opim.put("OPIM", true);
            payload.put("PRSTS", opim);
        }
    }
}
