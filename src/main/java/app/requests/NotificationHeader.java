/*
 * Reads a notify header's sequence and active flag from a parsed message. A missing sequence
 * becomes -1, and a missing active flag reads as false.
 */
package app.requests;

import app.message.MessageProxy;
import app.text.tags.FixTags;
import utils.CommonUtils2;

public class NotificationHeader {

	public final Boolean active;
	public int sequence;

	public NotificationHeader(MessageProxy message) {
		this.sequence = CommonUtils2.intOrDefault(FixTags.SEQUENCE.readValue(message.getParsedMessage()), -1);
		this.active = FixTags.ACTIVE.readValue(message.getParsedMessage());
	}

	public int getSequence() {
		return sequence;
	}

	public boolean isActive() {
		return active == null ? false : active.booleanValue();
	}

}
