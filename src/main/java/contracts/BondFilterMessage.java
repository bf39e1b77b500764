package contracts;

import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * Asks for the filters that the bond search of one contract offers; the reply goes to a
 * contract.BondFilteringCommand.
 */
public class BondFilterMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "BondFilter";

	public BondFilterMessage() {
		super( TYPE );
	}

	public static BondFilterMessage create( String conid ) {
		BondFilterMessage message = new BondFilterMessage();
		message.addNewId();
		message.addField( FixTags.CONIDEX.create( conid ) );
		return message;
	}
}
