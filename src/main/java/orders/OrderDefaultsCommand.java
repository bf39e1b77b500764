package orders;

import app.message.MessageProxy;
import handler.JsonResponseHandler;

import org.json.JSONObject;

/** Hands the JSON payload of the reply to an OrderDefaultsMessage to the callback. */
public class OrderDefaultsCommand extends JsonResponseHandler {
	private final OrderDefaultsCallback m_callback;

	public OrderDefaultsCommand( OrderDefaultsCallback callback ) {
		m_callback = callback;
	}

	@Override
	public void onResponse( JSONObject response, MessageProxy responseProxy ) {
		m_callback.onDefaults( response );
	}

	@Override
	public void onError( String error ) {
		m_callback.onError( error );
	}
}
