package app.connection.logic;

import app.message.FixMessage;
import messaging.Message2;
import app.text.tags.FixTags;
import feature.fyi.lib.model.IJSONMessage;

public class ProtocolRequest extends FixMessage {
    /**
     * reqId is the request's id, which the reply carries back; the payload is the message JSON-encoded as text.
     */
    public ProtocolRequest(Message2 pm, String reqId) {
	super("JP");
	this.addField(FixTags.ID_TAG.create(reqId));
	this.addField(FixTags.VERSION.create(pm.getVersion()));
	this.addField(FixTags.ENCODED_PAYLOAD.create(pm.encodeToString(IJSONMessage.EncodeTypeValue.JSON_ENCODING)));
    }
}
