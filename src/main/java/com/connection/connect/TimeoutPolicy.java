/*
 * Computes reconnect delays and socket timeouts from an attempt counter and the time the last
 * socket was opened. increaseAttempt raises the counter, resetAttempt clears it, and
 * markSocketOpen records the open time. computeWait and getRemainingTimeout take a delay that
 * grows with the attempt and subtract the time already passed since that open. A socket that
 * stayed open longer than the delay therefore gets a wait of zero. Subclasses decide only whether
 * getRemainingTimeout logs.
 */
package com.connection.connect;

import app.text.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Implements reconnection policy
 */
public abstract class TimeoutPolicy {
	public static final Random random = new Random();
	/**
	 * Shared by every instance; computeWait reuses it to format both logged times.
	 */
	public static final Calendar calendar = Calendar.getInstance();

	/**
	 * Seconds indexed by attempt; attempts 6 and above all use the last entry, 60.
	 */
	public static final int[] baseDelays = { 0, 0, 5, 15, 30, 50, 60 };
	/**
	 * In seconds
	 */
	public static final int[] socketTimeouts = { 20, 20, 30 };
	/**
	 * Index into both delay tables, clamped to their last entries.
	 */
	public int attempt;
	public long lastSocketOpen = 0;

	public final Logger log;

	public TimeoutPolicy(Logger log) {
		this.log = log;
	}

	/**
	 * @param k         divisor of the calculated delay
	 * @return timeout in millis
	 */
	public static int computeTimeout(int attempt, int k) {
		// Uses the whole random range, so this is the largest delay computeWait can give. For
		// attempt 3 and k 1: (15 + 2 + 15) * 1000 = 32000 ms. Attempt 0 or less gives 0, and k
		// must be nonzero.
		return attempt > 0 ? ((baseDelay(attempt) + 2 + randomRange(attempt)) * 1000) / k : 0;
	}

	public static int baseDelay(int attempt) {
		return baseDelays[Math.min(attempt, baseDelays.length - 1)];
	}

	public static int randomRange(int attempt) {
		// Grows 5 s per attempt and is capped at 20 s from attempt 4 on.
		return Math.min(attempt * 5, 20);
	}

	/**
	 * @return timeout in millis
	 */
	public static int socketTimeout(int attempt) {
		// Attempts 0 and 1 get 20 s; attempt 2 and later get 30 s.
		return socketTimeouts[Math.min(attempt, socketTimeouts.length - 1)] * 1000;
	}

	public abstract boolean isTimeoutEnabled();

	/**
	 * Attempt of connection
	 */
	public int getAttempt() {
		return attempt;
	}

	public String formatTime(Calendar c) {
		StringBuffer buff = new StringBuffer();
		int h = c.get(Calendar.HOUR_OF_DAY);
		if (h < 10) {
			buff.append('0');
		}
		buff.append(h);
		buff.append(':');
		int m = c.get(Calendar.MINUTE);
		if (m < 10) {
			buff.append('0');
		}
		buff.append(m);
		buff.append(':');
		int s = c.get(Calendar.SECOND);
		if (s < 10) {
			buff.append('0');
		}
		buff.append(s);
		buff.append('.');
		int ms = c.get(Calendar.MILLISECOND);
		if (ms < 10) {
			buff.append('0');
		}
		// Milliseconds get at most one leading zero, so 5 ms prints as 05.
		buff.append(ms);

		return buff.toString();
	}

	public long getRemainingTimeout(int attempt, int k) {
		long curTime = System.currentTimeMillis();

		// While lastSocketOpen is still 0, the elapsed time is the whole epoch time, so nextIn
		// comes out 0.
		long timeFormSocket = curTime - lastSocketOpen;
		long timeout = computeTimeout(attempt, k);
		long nextIn = Math.max(0, timeout - timeFormSocket);

		if (isTimeoutEnabled()) {
			log.log("MaxTimeout:attmpt=" + attempt + "(" + this.attempt + ")" + ";curTime=" + curTime + ";lastSocket=" + lastSocketOpen + ";timeFormSocket=" + timeFormSocket + ";timeout="
					+ timeout + ";k=" + k + ";nextIn=" + nextIn, true);
		}

		return nextIn;
	}

	/**
	 * @see #socketTimeout(int) wrapper
	 */
	public int getSocketTimeout() {
		return socketTimeout(attempt);
	}

	/**
	 * Delay in millis from last opened socket
	 */
	public long computeWait(int k) {
		long curTime = System.currentTimeMillis();
		long socketFormLastOpen = curTime - lastSocketOpen;

		long waitTime;
		int baseTimeout;
		int timeoutRange;
		if (attempt > 0) {
			baseTimeout = baseDelay(attempt);
			timeoutRange = randomRange(attempt);
			// Adds a random fraction of the range. For attempt 2, k 2 and random 0.5: (7000 +
			// 5000) / 2 = 6000 ms. One and a half seconds after the socket opened, that leaves a
			// wait of 4500 ms.
			waitTime = ((long) ((baseTimeout + 2) * 1000) + (long) (timeoutRange * 1000 * random.nextDouble())) / k;
		} else {
			baseTimeout = timeoutRange = 0;
			waitTime = 0;
		}
		long computedWait = Math.max(0, waitTime - socketFormLastOpen);
		long socketTimeout = getSocketTimeout();

		calendar.setTime(new Date(lastSocketOpen));
		// 0 means markSocketOpen has not run yet, so the time is shown as UNKNOWN.
		String socketTime = lastSocketOpen == 0 ? "UNKNOWN" : formatTime(calendar);
		calendar.setTime(new Date(curTime + computedWait));
		String nexConnect = formatTime(calendar);

		StringBuffer buff = new StringBuffer("Timeout: N=").append(attempt).append(";lastSocketOpen="+socketTime).append(";base=").append(baseTimeout).append(";range=").append(timeoutRange)
				.append(";timeout=").append(waitTime).append(";k=").append(k).append(";wait=").append(computedWait).append(" ms").append(" nextConnect at:"+nexConnect)
				.append(";socketTimeout=").append(socketTimeout);
		log.log(buff.toString(), true);
		return computedWait;
	}

	/**
	 * Increase timeout attempt
	 */
	public void increaseAttempt() {
		attempt++;
		log.log("Timeout attempt increased:" + attempt, true);
	}

	/**
	 * Reset timeout attempt value
	 */
	public void resetAttempt() {
		attempt = 0;
		log.log("Timeout attempt reset:" + attempt, true);
	}

	/**
	 * Remember socket creation time
	 */
	public void markSocketOpen() {
		lastSocketOpen = System.currentTimeMillis();
		log.log("Opening socket:" + lastSocketOpen, true);
	}

}
