package backend;

import app.message.MessageProxy;
import app.text.tags.FixTags;
import command.PersistentCallback;
import fyi.FyiManager;
import messaging.JsonEncoder;
import request.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the reply to an FYI request (app.connection.logic.DefaultProtocolRequest): its JSON
 * payload goes to the engine's encoder with the manager's key. The FYI requests share one id, so
 * the handler stays for the messages that follow under it.
 */
public class FyiResponseHandler extends RequestCallback implements PersistentCallback {
	private final JsonEncoder<FyiKey> m_encoder;
	private final FyiKey m_key;

	public FyiResponseHandler(JsonEncoder<FyiKey> encoder, FyiManager manager) {
		m_encoder = encoder;
		m_key = new FyiKey(manager);
	}

	@Override
	public void onResponse(MessageProxy message) {
		if (m_encoder == null) {
			FyiManager.logger.err("FYI reply dropped: the engine's encoder is not ready");
			return;
		}
		String payload = FixTags.ENCODED_PAYLOAD.readFrom2(message.getParsedMessage());
		try {
			m_encoder.encode(payload == null || payload.isEmpty() ? new JSONObject() : new JSONObject(payload), m_key);
		} catch (JSONException e) {
			onError("Invalid FYI payload: " + e.getMessage());
		}
	}

	@Override
	public void onError(String error) {
		FyiManager.logger.err("FYI request failed: " + error);
	}
}
