package orders;

import app.message.FixMessage;

/**
 * An action on an order (Control.sendOrderAction); its sender adds the action's fields. The reply
 * goes to an OrderActionCommand.
 */
public class OrderActionMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "OrderAction";

	public OrderActionMessage() {
		super( TYPE );
		addNewId();
	}
}
