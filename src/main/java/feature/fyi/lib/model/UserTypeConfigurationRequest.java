package feature.fyi.lib.model;

import org.json.JSONObject;

/**
 * The server's answer to a user type configuration request: one responder per configured
 * notification type.
 */
public class UserTypeConfigurationRequest
extends ResponderMessage
{
	public UserTypeConfigurationRequest(int type, JSONObject data)
	{
		super(type, data);
	}

	@Override
	public NotificationInfo parseResponder(JSONObject data)
	{
		return new NotificationMessage(getVersion(), data);
	}
}
