/*
 * Builds the combo handshake payload sent to the web app, nesting every field under a CMB object
 * added to the caller's fields. The required values are always written, while the underlying
 * exchange, the rollover parent key and the leg array are written only when present, so the
 * receiver sees missing keys rather than empty ones.
 */
package combo2;

import app.contract3.ComboContract;

import utils.StringUtils;

import utils.CommonUtils2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melneno.HandshakePayload;

public class ComboOrderRequest extends HandshakePayload {

    public final ComboContract conid;
    public final String symbol;
    public final String underlyingSecType;
    public final String secType;
    public final ComboContract rolloverParentConid;
    public final List<ComboLeg> legs;

    public ComboOrderRequest(final ComboContract conid, final String symbol, final String underlyingSecType, String secType, final ComboContract rolloverParentConid, final List<ComboLeg> legs) {
        super("1", null);
        this.conid = conid;
        this.symbol = symbol;
        this.underlyingSecType = underlyingSecType;
        this.secType = secType;
        this.legs = legs;
        this.rolloverParentConid = rolloverParentConid;
    }

    /**
     * CMB is put into fields before it is filled; the same object reference is then changed, so
     * the later additions still appear in fields.
     */
    @Override public void addPayloadFields(final JSONObject fields) throws JSONException {
        JSONObject comboData = new JSONObject();
        fields.put("CMB", comboData);
        comboData.put("UCO", conid.getConId());
        comboData.put("UST", underlyingSecType);
        comboData.put("SMB", symbol);

        String uex = conid.getSymbol();
        if (StringUtils.isNotEmpty(uex)) {
            comboData.put("UEX", uex);
        }

        comboData.put("STY", secType);

        if (rolloverParentConid != null) {
            comboData.put("ROC", rolloverParentConid.getUniqueKey());
        }

        // With two legs this yields ROP as an array of two objects, each holding CND and POS; a
        // null or empty list leaves ROP out.
        if (CommonUtils2.isNotEmptyCollection(legs)) {
            JSONArray jsonArray = new JSONArray();
            for (ComboLeg leg : legs) {
                jsonArray.put(leg.toJson());
            }
            comboData.put("ROP", jsonArray);
        }
    }
}
