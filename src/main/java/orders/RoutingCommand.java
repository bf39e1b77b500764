package orders;

import app.message.MessageProxy;
import app.text.tags.FixTags;
import request.RequestCallback;

/** Reads the route code of the reply to a RoutingMessage for the callback. */
public class RoutingCommand extends RequestCallback {
	private final RoutingCallback m_callback;

	public RoutingCommand( RoutingCallback callback ) {
		m_callback = callback;
	}

	@Override
	public void onResponse( MessageProxy message ) {
		m_callback.onRouting( FixTags.ROUTE_CODE.readFrom2( message.getParsedMessage() ) );
	}

	@Override
	public void onError( String error ) {
		m_callback.onError( error );
	}
}
