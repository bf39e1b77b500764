package instruments;

import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * Asks for the instrument groups of one sec type; the reply goes to an InstrumentGroupsCommand.
 */
public class InstrumentGroupsMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "InstrumentGroups";

	public InstrumentGroupsMessage( String secType ) {
		super( TYPE );
		addNewId();
		addField( FixTags.SEC_TYPE.create( secType ) );
	}
}
