package app.connection.logic;

import app.message.FixMessage;
import messaging.Message2;

public class DefaultProtocolRequest extends ProtocolRequest {
    /**
     * One id is taken once at class load and shared by every instance.
     */
    public static final String defaultType = FixMessage.nextId();

    public DefaultProtocolRequest(Message2 pm) {
	super(pm, defaultType);
    }

}
