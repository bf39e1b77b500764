package orders;

import java.util.List;

import app.contract3.ComboContract;
import app.message.FixMessage;
import app.text.tags.FixTags;
import utils.CommonUtils2;

/**
 * Asks how an order for the contract would be routed among the exchanges, for a buy or a sell;
 * with direct routing the exchanges go as the directed ones. The reply goes to a RoutingCommand.
 */
public class RoutingMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "Routing";

	public RoutingMessage( ComboContract conidEx, List<String> exchanges, boolean isBuy, boolean directRouting ) {
		super( TYPE );
		addNewId();
		addField( FixTags.CONIDEX.create( conidEx.getUniqueKey() ) );
		if( CommonUtils2.isNotEmpty( exchanges ) ) {
			String list = CommonUtils2.joinList( exchanges, ";" );
			addField( ( directRouting ? FixTags.DIRECTED_EXCHANGE : FixTags.EXCHANGES ).create( list ) );
		}
		addField( FixTags.SIDE.create( isBuy ? 'B' : 'S' ) );
	}
}
