package instruments;

import org.json.JSONArray;
import org.json.JSONException;

import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * Asks for the instruments of one sec type within the given groups; the group ids go as a JSON
 * array. The reply goes to a settings2.InstrumentsHandler.
 */
public class InstrumentsMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "Instruments";

	public InstrumentsMessage( String secType, String[] groupIds ) throws JSONException {
		super( TYPE );
		addNewId();
		addField( FixTags.SEC_TYPE.create( secType ) );
		addField( FixTags.GROUP.create( new JSONArray( groupIds ).toString() ) );
	}
}
