package app.connection.logic;

import app.message.FixMessage;
import app.protocol.ProtocolMessage;

public class DefaultProtocolRequest extends ProtocolRequest {
    /**
     * One id is taken once at class load and shared by every instance.
     */
    public static final String defaultType = FixMessage.nextId();

    public DefaultProtocolRequest(ProtocolMessage pm) {
	super(pm, defaultType);
    }

}
