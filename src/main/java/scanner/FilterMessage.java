package scanner;

import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * Asks for the scanner filters: the full list when all is set. The reply goes to a FilterCommand.
 */
public class FilterMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "Filter";

	public FilterMessage() {
		super( TYPE );
	}

	public static FilterMessage create( boolean all ) {
		FilterMessage message = new FilterMessage();
		message.addNewId();
		message.addField( FixTags.FULL_REFRESH.create( all ) );
		return message;
	}
}
