package events;

import app.message.MessageProxy;
import handler.JsonResponseHandler;

import org.json.JSONObject;

/** Hands the JSON payload of the reply to an EventsMessage to the callback. */
public class EventsCommand extends JsonResponseHandler {
	private final EventsCallback m_callback;

	public EventsCommand( EventsCallback callback ) {
		m_callback = callback;
	}

	@Override
	public void onResponse( JSONObject response, MessageProxy responseProxy ) {
		m_callback.onEvents( response );
	}

	@Override
	public void onError( String error ) {
		m_callback.onError( error );
	}
}
