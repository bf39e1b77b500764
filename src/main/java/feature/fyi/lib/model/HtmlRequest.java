/*
 * Request for the HTML content of one item, which carries only its identifier and has no subtype
 * apart from its type.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType;

import messaging.Message2;
import messaging.MessageField;
import messaging.MessageTypeKey;

public class HtmlRequest extends Message2
{
	public static final MessageField<?>[] FIELDS = {FYIFields.IDENTIFIER};

	public HtmlRequest(String id)
	{
		super(FYIMessageType.FYIMessageTypeEnum.HTML, 1, false);
		setJsonField(FYIFields.IDENTIFIER, id);
	}
	
	@Override
	public MessageTypeKey getSubtype()
	{
		// The subtype is the type itself, so this message has no separate subtype.
		return getType();
	}
}
