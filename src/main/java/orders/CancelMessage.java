package orders;

import app.message.FixMessage;
import app.text.tags.FixTags;

/** Cancels the order that the server knows by its own order id (FIX OrderID, tag 37). */
public class CancelMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "Cancel";

	public CancelMessage() {
		super( TYPE );
	}

	public static CancelMessage forExternalId( String externalId ) {
		CancelMessage message = new CancelMessage();
		message.addNewId();
		message.addField( FixTags.CCP_ORDER_ID.create( externalId ) );
		return message;
	}
}
