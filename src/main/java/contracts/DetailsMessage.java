package contracts;

import app.message.FixMessage;
import app.text.tags.FixTags;
import utils.CommonUtils2;

/**
 * Asks for the details of one contract; the fields, when given, are the base64 field bit set of
 * the values wanted.
 */
public class DetailsMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "Details";

	public DetailsMessage() {
		super( TYPE );
	}

	public static DetailsMessage create( String conidEx, String fields ) {
		DetailsMessage message = new DetailsMessage();
		message.addNewId();
		message.addField( FixTags.CONIDEX.create( conidEx ) );
		if( CommonUtils2.isNotEmpty( fields ) ) {
			message.addField( FixTags.FIELDS.create( fields ) );
		}
		return message;
	}
}
