package performance;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the message that tells a running performance web app to show another period, in the
 * shape of the handshake's "PRF" block.
 */
public class PeriodMapper {

    public static String periodCommand(int period) {
        try {
            JSONObject prf = new JSONObject();
            prf.put("QTY", period);
            return new JSONObject().put("PRF", prf).toString();
        } catch (JSONException e) {
            throw new IllegalStateException("period command for " + period, e);
        }
    }
}
