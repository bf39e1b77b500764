package orders;

import org.json.JSONObject;

/** Receives the order defaults (the reply's JSON payload), or the error. */
public interface OrderDefaultsCallback {
	void onDefaults( JSONObject defaults );

	void onError( String error );
}
