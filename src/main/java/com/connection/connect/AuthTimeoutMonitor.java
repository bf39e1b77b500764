/*
 * Tracks how long authentication has been running and calls onTimeout once the configured limit
 * passes. activate starts the clock at a priority level that only rises. deactivateState resets
 * the clock, and pause/resume keep idle periods out of the measured time. A Timer fuse is set only
 * at the unsolicited (session-creating) level; at the connection-thread level, callers poll
 * isExpired instead. Subclasses supply the timeout setting and the timeout action.
 */
package com.connection.connect;

import app.text.Logger;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AuthTimeoutMonitor {
    public final Logger logger;

    public Timer timer;
    /**
     * Holds one of the three level constants; activate raises it, and only deactivateState lowers
     * it, always back to STATE_INITIAL.
     */
    public int state = STATE_INITIAL;
    public long timeoutMillis;
    public long startTime;
    public long pausedAt;
    /**
     * Total length of pauses that have ended; a pause still in progress is added on the fly by
     * getActiveMillis.
     */
    public long idleMillis;
    /**
     * Stays false until the first activateUnsolicited, so every later unsolicited call forces a
     * restart of the clock.
     */
    public boolean armed;

    private static final int STATE_INITIAL = 0;
    private static final int STATE_ACTIVE_CREATING_SESSION = 1;
    private static final int STATE_ACTIVE_CONNECTION_THREAD = 2;
    // a value of 0 means inactive

    public AuthTimeoutMonitor(Logger logger) {
        super();
        this.logger = logger;
    }

    public synchronized void activateConnectionThread() {
        activate(STATE_ACTIVE_CONNECTION_THREAD, false);
    }

    /**
     * Reached through the synchronized wrappers. A request whose level is not above the current
     * one is ignored unless forced: with state 2, an unforced level-1 request changes nothing.
     * Otherwise the clock restarts and a fuse for the full timeout is requested, which
     * scheduleFuse honours only at level 1.
     */
    public final void activate(int incomingState, boolean forceUpdate) {

        int timeoutSeconds = getTimeoutSettings().getAuthTimeout();

        if (timeoutSeconds <= 0) {
            logger.log("AuthTimeoutMonitor: activate skipped, no timeout specified", true);
            return;
        }

        if ((incomingState <= state) && !forceUpdate) {
            logger.log("AuthTimeoutMonitor: activate skipped, already activated", true);
            return;
        }

        cancelFuse();

        startTime = System.currentTimeMillis();
        pausedAt = 0;
        idleMillis = 0;
        if (incomingState > state)
            state = incomingState; // never lower the current priority
        // Seconds become milliseconds in long arithmetic, so 30 gives 30000.
        timeoutMillis = timeoutSeconds * 1000L;
        armed = false;
        scheduleFuse(timeoutMillis);

        logger.log("AuthTimeoutMonitor: activate with timeout=" + Integer.toString(timeoutSeconds)
                + " (incoming: " + describeState(incomingState) + ", result: " + describeState(state) + ")", true);
    }

    /**
     * The first call (armed false) starts the clock only from STATE_INITIAL. Every later call
     * passes armed true, so it restarts the clock and the fuse even at the same level.
     */
    synchronized public void activateUnsolicited() {
        activate(STATE_ACTIVE_CREATING_SESSION, armed);
        armed = true;
    }

    public abstract void onTimeout();

    public synchronized void cancelFuse() {
        if (timer != null) {
            logger.log("AuthTimeoutMonitor: cancel scheduled disconnect fuse");
            timer.cancel();
            timer = null;
        }
    }

    public void deactivate() {
        deactivateState(STATE_INITIAL);
    }

    /**
     * A nonzero level clears the monitor only if it equals the current state, so clearing the
     * unsolicited level leaves a connection-thread activation running.
     */
    public final synchronized void deactivateState(int incomingState) {
        // STATE_INITIAL forces deactivation regardless of the current state

        if ((incomingState != STATE_INITIAL) && (state != incomingState)) {
            logger.log("AuthTimeoutMonitor: deactivate skipped", true);
            return;
        }

        startTime = 0;
        pausedAt = 0;
        idleMillis = 0;
        state = STATE_INITIAL;
        cancelFuse();
        logger.log("AuthTimeoutMonitor: deactivate " + describeState(incomingState), true);
    }

    public void deactivateConnectionThread() {
        deactivateState(STATE_ACTIVE_CONNECTION_THREAD);
    }

    public void deactivateUnsolicited() {
        deactivateState(STATE_ACTIVE_CREATING_SESSION);
    }

    /**
     * Example: started at 1000, paused at 4000, no earlier idle time, now 6000 → idle 2000 →
     * active 6000 - 1000 - 2000 = 3000.
     */
    public final synchronized long getActiveMillis() {
        long now = System.currentTimeMillis();
        long idle = idleMillis + (pausedAt > 0 ? (now - pausedAt) : 0);
        return now - startTime - idle;
    }

    synchronized public boolean isExpired() {
        // startTime is 0 before activation and after deactivation, so an inactive monitor never
        // reports expiry.
        return startTime > 0 && (getActiveMillis() > timeoutMillis);
    }

    synchronized public void pause() {
        // Repeated pauses keep the first timestamp, so the whole pause is counted from the first
        // call.
        if (pausedAt == 0) {
            pausedAt = System.currentTimeMillis();
        }
        cancelFuse();
        // The result is computed only for the log; while paused, the active time stops growing.
        long remains = (timeoutMillis >= getActiveMillis()) ? (timeoutMillis - getActiveMillis()) : 0;
        logger.log("AuthTimeoutMonitor: pause (remaining " + remains + ")", true);
    }

    synchronized public void resume() {
        if (pausedAt == 0)
            return; // pause() hasn't been called yet
        // Example: timeout 10000 and active 3000 after the pause is folded in → a new fuse in
        // 7000. An overdue timeout gives 0, so the fuse fires at once.
        idleMillis += (System.currentTimeMillis() - pausedAt);
        pausedAt = 0;
        long remains = timeoutMillis >= getActiveMillis() ?
                (timeoutMillis - getActiveMillis()) : 0;
        scheduleFuse(remains);
        logger.log("AuthTimeoutMonitor: resume (idle " + idleMillis + ", remaining " + remains + ")", true);
    }

    public final void scheduleFuse(long timeout) {
        // At the connection-thread level, no fuse is set; that level relies on polling isExpired.
        if (state != STATE_ACTIVE_CREATING_SESSION)
            return;

        cancelFuse();
        logger.log("AuthTimeoutMonitor: schedule disconnect fuse in " + timeout);
        // Each fuse gets a fresh Timer thread, and onTimeout runs on it without holding this
        // object's monitor.
        timer = new Timer("AuthTimeout");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimeout();
            }
        }, timeout);
    }

    abstract public ConnectionLogic getTimeoutSettings();

    /**
     * STATE_INITIAL and unknown values map to an empty string in log lines.
     */
    public final String describeState(int state) {
        if (state == STATE_ACTIVE_CONNECTION_THREAD)
            return "ConnectionThread";
        else if (state == STATE_ACTIVE_CREATING_SESSION)
            return "Unsolicited";
        else
            return "";
    }
}
