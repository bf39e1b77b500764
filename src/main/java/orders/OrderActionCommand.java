package orders;

import app.message.MessageProxy;
import request.RequestCallback;

/** Reads the reply to an OrderActionMessage as an OrderMessage for the callback. */
public class OrderActionCommand extends RequestCallback {
	private final OrderActionCallback m_callback;

	public OrderActionCommand( OrderActionCallback callback ) {
		m_callback = callback;
	}

	@Override
	public void onResponse( MessageProxy message ) {
		m_callback.onOrderAction( new OrderMessage( message ) );
	}

	@Override
	public void onError( String error ) {
		m_callback.onError( error );
	}
}
