/*
 * Answers heartbeat traffic started by the server. An "R" message sets the interval and tolerance
 * and restarts timing. An "O" probe is answered with "O" when on time or "D" when late, and "L"
 * clears timing and answers with "L". lastTimeMs of 0 means there is no reference time yet.
 */
package app.connection.logic;

import app.message.MessageProxy;
import app.text.tags.FixTags;
import control.Control;
import utils.CommonUtils2;

public class HeartbeatMonitor {
    public int intervalMs;
    public int toleranceMs;
    public long lastTimeMs;

    public void sendLeave(String reqId) {
	this.lastTimeMs = 0L;
	this.sendMessage(reqId, "L");
    }

    public void sendHeartbeat(String reqId) {
	final long now = System.currentTimeMillis();
	boolean ok = true;
	// Right after sendLeave, lastTimeMs is 0, so the next probe sends nothing and only starts
	// timing again.
	if (this.lastTimeMs != 0L) {
	    // With interval 30000 and tolerance 5000, a probe 36000 ms after the last one fails 36000
	    // < 35000, so "D" is sent.
	    ok = now - this.lastTimeMs < intervalMs + toleranceMs;
	    if (!ok) {
		CommonUtils2.logErrorMessage("Heartbeat delayed send");
	    }
	    String tp = (ok ? "O" : "D");
	    this.sendMessage(reqId, tp);
	}
	this.lastTimeMs = now;
    }

    public void setIntervals(int intervalMs, int toleranceMs) {
	this.intervalMs = intervalMs;
	this.toleranceMs = toleranceMs;
	this.lastTimeMs = System.currentTimeMillis();
    }

    public void handleMessage(MessageProxy msg, String type, String reqId) {
	if (app.text.CommonUtils2.equalStrings("R", type)) {
	    // Both values come from the parsed "R" message; setIntervals also makes now the reference
	    // time.
	    setIntervals(FixTags.HEARTBEAT_INTERVAL.readIntValue(msg.getParsedMessage()), FixTags.HEARTBEAT_TOLERANCE.readIntValue(msg.getParsedMessage()));
	} else if (app.text.CommonUtils2.equalStrings("O", type)) {
	    this.sendHeartbeat(reqId);
	} else if (app.text.CommonUtils2.equalStrings("L", type)) {
	    this.sendLeave(reqId);
	} else {
	    CommonUtils2.logErrorMessage("Unknown heartbeat: " + type);
	}
    }

    public final void sendMessage(String reqId, String type) {
	HeartbeatMessage msg = HeartbeatMessage.createHeartbeatWith(reqId, type);
	Control.getInstance().sendMessage(msg, null);
    }

}
