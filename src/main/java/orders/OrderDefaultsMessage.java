package orders;

import app.message.FixMessage;
import app.text.tags.FixTags;
import utils.CommonUtils2;

/**
 * Asks for the order defaults of a product or of an existing order. The reply goes to an
 * OrderDefaultsCommand.
 */
public class OrderDefaultsMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "OrderDefaults";

	public OrderDefaultsMessage() {
		super( TYPE );
	}

	public static OrderDefaultsMessage forProduct( ProductDefaultsRequest request ) {
		return create( null, request.getConidEx(), request.getAccount() );
	}

	public static OrderDefaultsMessage forOrder( OrderDefaultsRequest request ) {
		return create( request.getOrderId(), request.getConidEx(), request.getAccount() );
	}

	private static OrderDefaultsMessage create( Long orderId, String conidEx, String account ) {
		OrderDefaultsMessage message = new OrderDefaultsMessage();
		message.addNewId();
		if( orderId != null ) {
			message.addField( FixTags.ORDER_ID.create( orderId ) );
		}
		if( CommonUtils2.isNotEmpty( conidEx ) ) {
			message.addField( FixTags.CONIDEX.create( conidEx ) );
		}
		if( CommonUtils2.isNotEmpty( account ) ) {
			message.addField( FixTags.ACCOUNT.create( account ) );
		}
		return message;
	}
}
