package orders;

/** Receives the server's reply to an order action, or the error. */
public interface OrderActionCallback {
	void onOrderAction( OrderMessage reply );

	void onError( String error );
}
