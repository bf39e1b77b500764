/*
 * Adds one extra value to a handshake payload. The superclass takes the protocol version and
 * handshake, and addPayloadFields writes cex under key "CEX" only when cex is non-null.
 */
package atws.activity.melneno;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.HandshakePayload;

public class CexCommand extends HandshakePayload {
    public final String cex;
    public CexCommand(String protocolVersion, String handshake, String cex) {
        super(protocolVersion, handshake);
        this.cex = cex;
    }

    @Override
    public void addPayloadFields(JSONObject sources) throws JSONException {
        if (cex != null) {
            sources.put("CEX", cex);
        }
    }
}
