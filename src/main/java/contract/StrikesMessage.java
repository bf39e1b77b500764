package contract;

import app.contract3.SecType;
import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * Asks for the strikes of an underlying on an exchange; the reply goes to a StrikesCommand. The
 * message type "Strikes" is a placeholder until the server's is known.
 */
public class StrikesMessage extends FixMessage {
	public static final String TYPE = "Strikes";

	public StrikesMessage() {
		super( TYPE );
	}

	/** The secType and exchange are sent only when given. */
	public static StrikesMessage create( String key, SecType secType, String exchange ) {
		StrikesMessage message = new StrikesMessage();
		message.addNewId();
		message.addField( FixTags.symbol.create( key ) );
		if( secType != null ) {
			message.addField( FixTags.SEC_TYPE.create( secType.getCode() ) );
		}
		if( exchange != null ) {
			message.addField( FixTags.exchange.create( exchange ) );
		}
		return message;
	}
}
