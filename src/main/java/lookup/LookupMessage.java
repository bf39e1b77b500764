package lookup;

import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * Looks up the contracts that a free text query names; the reply is a contract result list, read
 * by app.contract3.PromptResponseHandler.
 */
public class LookupMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "Lookup";

	public LookupMessage() {
		super( TYPE );
	}

	public static LookupMessage create( String query ) {
		LookupMessage message = new LookupMessage();
		message.addNewId();
		message.addField( FixTags.QUERY.create( query ) );
		return message;
	}
}
