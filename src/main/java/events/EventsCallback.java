package events;

import org.json.JSONObject;

/** Receives the events (the reply's JSON payload), or the error. */
public interface EventsCallback {
	void onEvents( JSONObject events );

	void onError( String error );
}
