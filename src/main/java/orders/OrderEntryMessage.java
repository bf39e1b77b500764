package orders;

import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * Tells the server that order entry for a contract starts or stops; no reply is expected.
 */
public class OrderEntryMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "OrderEntry";

	public OrderEntryMessage() {
		super( TYPE );
	}

	public static OrderEntryMessage create( String conidEx, boolean stop ) {
		OrderEntryMessage message = new OrderEntryMessage();
		message.addField( FixTags.CONIDEX.create( conidEx ) );
		message.addField( FixTags.UNSUBSCRIBE_FLAG.create( stop ) );
		return message;
	}
}
