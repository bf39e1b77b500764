package contracts;

import app.columnids.FieldBitSet;
import app.columnids.FlagSet;
import app.message.FixMessage;
import app.text.tags.FixTags;
import org.json.JSONObject;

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

	/**
	 * The rules for an order on the contract: the order's side, whether it may fill outside
	 * regular trading hours, the caller's flags (presets and options as JSON) and the fields the
	 * caller wants in the reply.
	 */
	public static RulesMessage createForOrder( String conidEx, char side, JSONObject flags, FlagSet fields, boolean outsideRth ) {
		RulesMessage message = create( conidEx, null );
		message.addField( FixTags.SIDE.create( side ) );
		message.addField( FixTags.OUTSIDE_RTH.create( outsideRth ) );
		if( flags != null ) {
			message.addField( FixTags.JSON_PAYLOAD.create( flags.toString() ) );
		}
		if( fields != null ) {
			message.addField( FixTags.REQUESTED_FIELDS.create( FieldBitSet.toBase64( FieldBitSet.fromFieldSet( fields ) ) ) );
		}
		return message;
	}
}
