/*
 * Base for FYI messages created with the SUBSCRIBE type, whose getSubtype returns that same type.
 * The JSON constructor fills the message by decoding each key that the subclass returns from
 * getFieldKeys.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIMessageType;

import messaging.Message2;
import messaging.MessageField;
import messaging.MessageTypeKey;

import org.json.JSONObject;

public abstract class BaseFYIMessage extends Message2 {

	public BaseFYIMessage(int version) {
		super(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, version);
	}

	@Override
	public MessageTypeKey getSubtype() {
		return getType();
	}

	public BaseFYIMessage(int version, JSONObject jsonObject) {
		super(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, version);
		// getFieldKeys runs inside the constructor, before subclass field initialisers have run,
		// so it must not read subclass instance fields.
		decodeAll(jsonObject, getFieldKeys());
	}

	/**
	 * @return fields decoded from the JSON object
	 */
	public abstract MessageField<?>[] getFieldKeys();
}
