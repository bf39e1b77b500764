/*
 * Heartbeat messages of FIX type "u", marked PreLoginMessage, whose MSG_TYPE field carries the
 * heartbeat kind.
 */
package app.connection.logic;

import app.message.FixMessage;
import app.text.tags.FixTags;
import com.connection.connect.PreLoginMessage;
import utils.ApplicationState;
import utils.Defaults;

public class HeartbeatMessage extends FixMessage implements PreLoginMessage {
    public HeartbeatMessage(String type) {
	super("u");
	this.addField(FixTags.MSG_TYPE.create(type));
    }

    public static HeartbeatMessage createHeartbeat() {
	// A client heartbeat has kind "H" and a fresh id.
	HeartbeatMessage message = new HeartbeatMessage("H");
	message.addNewId();
	return message;
    }

    public static HeartbeatMessage createHeartbeatFor(String reqId) {
	return createHeartbeatWith(reqId, "h");
    }
  
    /**
     * A non-empty reqId is echoed back in REQUEST_TYPE so the reply matches the server's request;
     * with no reqId, a fresh id is added.
     */
    public static HeartbeatMessage createHeartbeatWith(String reqId, String type) {
	HeartbeatMessage message = new HeartbeatMessage(type);
	if (utils.CommonUtils2.isNotEmpty(reqId)) {
	    message.addField(FixTags.REQUEST_TYPE.create(reqId));
	} else {
	    message.addNewId();
	}
	return message;
    }

    /**
     * Returns true only when the message has a type other than "O" and the default application
     * state is not both ready and active; an "O" reply or a missing type never needs one.
     */
    public boolean needsTransition() {
	final String msgType = FixTags.MSG_TYPE.getFrom(this);
	if (msgType != null && !"O".equals(msgType)) {
	    ApplicationState as = Defaults.defaultState;
	    if (!(as.isReady() && as.isActive())) {
		return true;
	    }
	}
	return false;
    }
}
