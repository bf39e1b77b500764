/*
 * Builds an outgoing mark-read message holding an identifier string and a boolean result. The
 * two-argument constructor defaults the type to MARK_READ, and the three-argument one lets a
 * caller supply another type key.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum;

import messaging.Message2;
import messaging.MessageTypeKey;

public class MarkReadMessage extends Message2 {

	public MarkReadMessage(final String identifier, final boolean result) {
		this(identifier, result, FYIMessageTypeEnum.MARK_READ);
	}
	
	public MarkReadMessage(final String identifier, final boolean result, final MessageTypeKey typeMarkread) {
		super(typeMarkread, 1, false);

		setJsonField(FYIFields.IDENTIFIER, identifier);
		putBoolean(FYIFields.RESULT, result);
	}

	@Override
	public MessageTypeKey getTypeKey() {
		return getType();
	}
}
