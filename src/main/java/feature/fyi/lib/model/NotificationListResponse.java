/*
 * Response listing notification responders, read from the STATUS and ITEMS fields; each item
 * becomes a NotificationMessage stamped with this response's version.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;

import messaging.MessageField;

import org.json.JSONObject;

public class NotificationListResponse
extends ResponderMessage
{
	public static final MessageField<?>[] fields = {FYIFields.STATUS, FYIFields.ITEMS};

	public NotificationListResponse(int type, JSONObject data)
	{
		super(type, data);
	}

	@Override
	public MessageField<?>[] getFieldKeys()
	{
		return fields;
	}

	@Override
	public NotificationInfo parseResponder(JSONObject data)
	{
		return new NotificationMessage(getVersion(), data);
	}

}
