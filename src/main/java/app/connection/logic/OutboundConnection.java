/*
 * Outbound message writer that records ping latency per server from replies and silences its own
 * debug output.
 */
package app.connection.logic;

import app.text.Log2;
import com.connection.connect.Connection;
import com.connection.connect.MessageWriter;
import com.connection.connect.Message2;
import control.Control;
import utils.CommonUtils2;

public class OutboundConnection extends MessageWriter {
    public OutboundConnection(String name, Connection owner) {
	super(name, owner, Log2.getDelegate());
    }

    @Override
    public void handleReply(Message2 pm) {
	    long latency = pm.getLatency();
	    String h = pm.getServer();
	    // Records only when the reply names a server, latency is not -1, and
	    // CommonUtils2.isZeroOrMaxLong rejects it.
	    if (utils.CommonUtils2.isNotEmpty(h) && !CommonUtils2.isZeroOrMaxLong(latency) && latency != -1) {
		Control.getInstance().recordPingLatency(h, latency);
	    }
    }
    
    
    @Override
    public void debug(final String message) {
	// debug output is suppressed for this writer
    }    
}
