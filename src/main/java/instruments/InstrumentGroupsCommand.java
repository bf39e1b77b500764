package instruments;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.message.MessageProxy;
import handler.JsonResponseHandler;

/**
 * Reads the "groups" array of the instrument groups reply (as settings2.InstrumentsHandler reads
 * "instruments"); a reply without it is reported as an error.
 */
public class InstrumentGroupsCommand extends JsonResponseHandler {

	/** Receives the instrument groups, or the error. */
	public interface Callback {
		void onGroups( JSONArray groups );

		void onError( String message );
	}

	public final Callback callback;

	public InstrumentGroupsCommand( Callback callback ) {
		this.callback = callback;
	}

	@Override
	public void onResponse( JSONObject object, MessageProxy message ) {
		if( object != null ) {
			try {
				callback.onGroups( object.getJSONArray( "groups" ) );
			} catch( JSONException e ) {
				onError( "Can not parse Instrument groups because, " + e.getMessage() );
			}
		} else {
			onError( "Arrived JSONObject is null" );
		}
	}

	@Override
	public void onError( String error ) {
		callback.onError( error );
	}
}
