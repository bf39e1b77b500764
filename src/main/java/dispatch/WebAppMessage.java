package dispatch;

import app.message.FixMessage;

/**
 * Asks the server to open the web app session; the request carries only its id, and the replies
 * go to a melneno.WebDrivenCommand.
 */
public class WebAppMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "WebApp";

	public WebAppMessage() {
		super(TYPE);
	}

	public static WebAppMessage create() {
		WebAppMessage message = new WebAppMessage();
		message.addNewId();
		return message;
	}
}
