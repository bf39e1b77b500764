package orders;

import java.util.List;

import app.contract3.ComboContract;
import app.message.FixMessage;
import app.text.tags.FixTags;
import utils.CommonUtils2;

/**
 * Asks for the algo strategies of a contract (all of them, or the listed ones), with their
 * descriptions and parameters when asked. The reply goes to an OrdersCallback.
 */
public class OrderParamsMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "OrderParams";

	public OrderParamsMessage() {
		super( TYPE );
	}

	/** Without algos, the contract's whole list is asked. */
	public static OrderParamsMessage create( ComboContract contract, List<String> algos, boolean addDescription, boolean addParams ) {
		OrderParamsMessage message = new OrderParamsMessage();
		message.addNewId();
		message.addField( FixTags.CONIDEX.create( contract != null ? contract.getUniqueKey() : null ) );
		if( !CommonUtils2.isEmptyCollection( algos ) ) {
			message.addField( FixTags.INCLUDE_ALGOS.create( CommonUtils2.joinList( algos, OrderMessage.LIST_SEPARATOR ) ) );
		}
		message.addField( FixTags.ADD_DESCRIPTION.create( addDescription ) );
		message.addField( FixTags.ADD_PARAMS.create( addParams ) );
		return message;
	}
}
