package control;

import app.message.FixMessage;

/**
 * Asks the server for the session's status, as the AB features' load does once it is done. The
 * request's type "Status" is a placeholder until the server's is known; nothing in the code reads
 * a reply, so none is awaited.
 */
public class StatusRequester {
	/** The request's message type; a placeholder until the server's is known. */
	public static final String TYPE = "Status";

	private final Control m_control;

	public StatusRequester( Control control ) {
		m_control = control;
	}

	public void requestStatus() {
		FixMessage message = new FixMessage( TYPE );
		message.addNewId();
		m_control.sendMessage( message, null );
	}
}
