/*
 * Handshake payload for the performance web app: the base fields built from "1" and the contract's
 * conidEx, plus a "PRF" object holding "QTY" only when quantity is non-zero.
 */
package performance;

import org.json.JSONException;
import org.json.JSONObject;

import webapp.SectionHandshakePayload;

public class PerformanceRequestParams extends SectionHandshakePayload {
	public final int quantity;

	public PerformanceRequestParams(String conidEx, int quantity) {
		super("1", conidEx);
		this.quantity = quantity;
	}

	@Override
	public void fillJson(JSONObject json) throws JSONException {
		super.fillJson(json);
		// With quantity 0 no "PRF" key is written; with 3 the JSON gains "PRF": {"QTY": 3}.
		if (quantity != 0) {
			JSONObject prf = new JSONObject();
			prf.put("QTY", quantity);
			json.put("PRF", prf);
		}
	}
}
