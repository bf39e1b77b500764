/*
 * Decodes an HTMLR reply into IDENTIFIER and HEADER_DATA fields and exposes HEADER_DATA as the
 * HTML text; HtmlReplyHandler builds it from the reply payload.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum;

import common.LoggerHolder;

import messaging.Message2;
import messaging.MessageField;
import messaging.MessageTypeKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HtmlMessage extends Message2 {

	public HtmlMessage(final JSONObject json) {
		// The version is fixed at 1 whatever the reply identifier.
		super(FYIMessageTypeEnum.HTMLR, 1);

		try {
			JSONArray array = null;
			if (json.has(FYIFields.EVENT.getName())) {
				array = json.getJSONArray(FYIFields.EVENT.getName());
			}
			// the first event entry, when present, carries the fields
			if (array != null && array.length() > 0) {
				JSONObject jo = array.getJSONObject(0);
				decodeAll(jo, parsedFields);
			} else {
				decodeAll(json, parsedFields);
			}
		} catch (JSONException e) {
			// A malformed EVENT value, such as a non-array or a non-object first entry, falls back
			// to decoding the top-level object.
			LoggerHolder.getInstance().getLogger().err("Error parsing: " + e.getMessage());
			decodeAll(json, parsedFields);
		}
	}

	/**
	 * Static, so it is initialized before any constructor runs even though it is declared after
	 * the constructor.
	 */
	public static final MessageField<?>[] parsedFields = new MessageField<?>[] { FYIFields.IDENTIFIER, FYIFields.HEADER_DATA };

	public String getHtml() {
		return getStringOrEmpty(FYIFields.HEADER_DATA);
	}

	@Override
	public MessageTypeKey getTypeKey() {
		return getType();
	}

}
