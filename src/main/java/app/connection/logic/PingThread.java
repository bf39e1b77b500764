/*
 * Keeps a connection alive from the client side. The thread wakes every pingIntervalMs and, if
 * Control's last login time is at least one interval old, arms a one-shot pong timer and sends a
 * heartbeat. A reply through HeartbeatCallback cancels the timer. Expiry instead interrupts this
 * thread and reports a missed ping to Control unless the stream reader has stopped. pongTimer is
 * shared by the loop, callback and timer threads and is read and replaced only under lock.
 */
package app.connection.logic;

import commands.Command;
import app.message.MessageProxy;
import app.threads.DumpableThread;
import com.connection.connect.StreamReader;
import control.Control;
import utils.CommonUtils2;
import utils.StringUtils;
import utils.TimerThread;

public class PingThread extends DumpableThread {
    public class HeartbeatCallback implements Command {
	public HeartbeatCallback() {
	}

	@Override
	public void onMessage(MessageProxy message) {
	    CommonUtils2.logWarning("heartbeat response: " + message);
	    interruptPongTimer();
	}
    }

    public final long pingIntervalMs;

    public final long pongTimeoutMs;

    public TimerThread pongTimer;

    public final Object lock = new Object();

    public PingThread(long pingIntervalMs, long pongTimeoutMs, final String connId) {
	super(connId);
	this.pingIntervalMs = pingIntervalMs;
	this.pongTimeoutMs = pongTimeoutMs;
    }

    /**
     * Does nothing if this thread has already ended; otherwise the timer field is cleared before
     * the thread is interrupted, so a later interruptPongTimer finds nothing to cancel.
     */
    private void onPongTimeout(long timeoutMs) {
	if (!this.isAlive()) {
	    CommonUtils2.logWarning("pongTimer is not alive");
	    return;
	}
	synchronized (lock) {
	    pongTimer = null;
	}

	CommonUtils2.logErrorMessage(StringUtils.concat3("no ping response received from server in ",
		Long.toString(timeoutMs), " ms. Dropping connection..."));
	this.interrupt();
	if (!StreamReader.isStopped()) {
	    Control.getInstance().onPingMissed();
	}
    }

    public void destroy() {
	CommonUtils2.logWarning("destroying PingThread");
	if (this.isAlive()) {
	    interrupt();
	} else {
	    CommonUtils2.logWarning(" pingThread is not alive");
	}
	interruptPongTimer();
    }

    @Override
    public void runTarget() {
	if (CommonUtils2.isExtLogEnabled()) {
	    CommonUtils2.logMessage("PingThread Started");
	}
	long waitPeriod = pingIntervalMs;
	while (this.isAlive() && isRunning()) {
	    if (!sleepInterval(waitPeriod))
		break;
	    long currentTime = System.currentTimeMillis();
	    final long lastLoginMin = Control.getInstance().getLastLoginTime();
	    long diff = currentTime - lastLoginMin;
	    // Example: with interval 30000 and a difference of 12000, the loop sleeps 18000 and then
	    // checks again instead of pinging early.
	    if (diff < pingIntervalMs) { 
		waitPeriod = pingIntervalMs - diff;
		continue;
	    }
	    CommonUtils2.logWarning(StringUtils.concat3("PingThread  last message was received ",
		    Long.toString(diff), "ms ago, - sending ping"));
	    waitPeriod = pingIntervalMs;
	    // The timer is armed before the send, so a reply cannot arrive before there is a timer to
	    // cancel.
	    schedulePongTimeout(pongTimeoutMs);
	    sendHeartbeatRequest();

	}
	if (CommonUtils2.isExtLogEnabled()) {
	    CommonUtils2.logMessage("PingThread Terminated");
	}

    }

    /**
     * Any running timer is cancelled first, so at most one pong timer is live for this thread.
     */
    public final void schedulePongTimeout(long timeoutMs) {
	this.interruptPongTimer();
	PingThread that = this;
	synchronized (lock) {
	    pongTimer = TimerThread.startOneShot("pong waiter", timeoutMs, ()-> {
		that.onPongTimeout(timeoutMs);
	    });
	}
    }

    public final void sendHeartbeatRequest() {
	HeartbeatMessage req = HeartbeatMessage.createHeartbeat();
	Control.getInstance().sendMessage(req, new HeartbeatCallback());
    }

    /**
     * Thread.sleep clears the interrupt flag, so it is set again here; returning false ends the
     * run loop.
     */
    public boolean sleepInterval(long millis) {
	try {
	    Thread.sleep(millis);
	    return true;
	} catch (InterruptedException ex) {
	    if (CommonUtils2.isExtLogEnabled()) {
		CommonUtils2.logMessage("PingThread Interrupted");
	    }
	    this.interrupt();
	    return false;
	}
    }

    /**
     * Sends only when no pong timer is live, so manual pings never stack on a pending one.
     */
    public void pingIfIdle() {
	boolean idle;
	synchronized (lock) {
	    idle = pongTimer == null || !pongTimer.isAlive();
	}
	if (idle) {
	    schedulePongTimeout(pongTimeoutMs);
	    sendHeartbeatRequest();
	}

    }

    /**
     * The timer is taken out under lock but interrupted outside it, so the interrupt never runs
     * while the lock is held.
     */
    public final void interruptPongTimer() {
	TimerThread timerToCancel = null;
	synchronized (lock) {
	    if (pongTimer != null && pongTimer.isAlive()) {
		timerToCancel = pongTimer;
		pongTimer = null;
	    }
	}

	if (timerToCancel != null) {
	    try {
		timerToCancel.interrupt();
		CommonUtils2.logWarning(" interrupted pongTimer");
	    } catch (Throwable e) {
		CommonUtils2.logErrorWithCause("Error:", e);
	    }
	}
    }

}
