package events;

import app.message.FixMessage;

/** Asks for events (Control.requestEvents); its sender adds the fields. The reply goes to an EventsCommand. */
public class EventsMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "Events";

	public EventsMessage() {
		super( TYPE );
		addNewId();
	}
}
