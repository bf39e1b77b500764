package orders;

/** Receives the route code of the reply to a RoutingMessage, or the error. */
public interface RoutingCallback {
	void onRouting( String routeCode );

	void onError( String error );
}
