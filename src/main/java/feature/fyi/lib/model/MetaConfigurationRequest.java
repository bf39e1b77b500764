package feature.fyi.lib.model;

import org.json.JSONObject;

/**
 * The server's meta configuration: one responder per notification type that the server knows,
 * with its label and defaults.
 */
public class MetaConfigurationRequest
extends ResponderMessage
{
	public MetaConfigurationRequest(int type, JSONObject data)
	{
		super(type, data);
	}

	@Override
	public NotificationInfo parseResponder(JSONObject data)
	{
		return new NotificationMessage(getVersion(), data);
	}
}
