package contracts;

import app.message.FixMessage;
import app.text.tags.FixTags;
import utils.CommonUtils2;

/**
 * Asks for the order rules of a contract, on one exchange when given; the reply goes to an
 * orders.OrderRulesResponseHandler.
 */
public class RulesMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "Rules";

	public RulesMessage() {
		super( TYPE );
	}

	public static RulesMessage create( String conid, String exchange ) {
		RulesMessage message = new RulesMessage();
		message.addNewId();
		message.addField( FixTags.CONIDEX.create( conid ) );
		if( CommonUtils2.isNotEmpty( exchange ) ) {
			message.addField( FixTags.EXCHANGE.create( exchange ) );
		}
		return message;
	}
}
