/*
 * Background task that moves bytes from a connection's input stream into that connection's message
 * queue until the task stops or the stream ends. The first data read fires the incoming callback
 * once. The static stopped flag makes the loop read but discard data, and every new reader clears
 * it. On end of stream the reader first waits on the queue while data is still queued or being
 * dispatched, and then disconnects. Read errors and other errors also disconnect, unless the task
 * is no longer alive or running.
 */
package com.connection.connect;

import app.text.CommonUtils2;
import app.text.Log2;
import app.text.Logger;
import app.threads.ListenedTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * StreamReader read data from stream and notifies listener.
 */
public
class StreamReader extends ListenedTask
{
	/**
	 * Static, so stopReading affects every reader and each reader's constructor clears it for all
	 * of them.
	 */
	public static volatile boolean    stopped        = false;
	public final InputStream		  input;
    public final byte[]               buffer         = new byte[16 * 1024];
	public volatile boolean           callbackNotified = false;
	public Connection.Callback        listener2;

	public final Connection connection;
	public final Logger log;


	public StreamReader(String name, Connection connection, InputStream input, Connection.Callback incomingCallback, Logger log) {
		super(name);

		this.input = input;
		this.listener2 = incomingCallback;
		stopped = false;
		this.log = log;
		this.connection = connection;
	}

	public static boolean isStopped() {
		return stopped;
	}

	public static void stopReading() {
		StreamReader.stopped = true;
	}

	@Override
    public void doWork() {
	    log.log("StreamReader.started", true);
		long start = System.currentTimeMillis();
		try {
	        MessageQueue queue = connection.getMessageQueue();
			while (isAlive() && isRunning()) {
		        int available = input.available();
				int toRead;
				if (available > 0) {
					 toRead = Math.min(available, buffer.length);
				} else {
					Thread.yield();
					// With nothing buffered, asking for one byte makes read block until data
					// arrives or the stream ends.
					toRead = 1;
				}
		        long start2 = System.currentTimeMillis();
				int count = input.read(buffer, 0, toRead);
				long stop2 = System.currentTimeMillis();
				// While stopped, any bytes just read are dropped, but the loop keeps going until
				// the task ends.
				if (stopped) {
					// discard data
				} else if (count > 0) {
					// The flag makes the callback run only on the first data this reader receives.
					if (!callbackNotified && isAlive() && isRunning()) {
						if (log.extLogEnabled()) {
							log.log("StreamReader: readed = " + Integer.toString(count) + "; available = " + Integer.toString(available) + "; notifying callback");
						}
						listener2.run();
						callbackNotified = true;
					}
					// After a one-byte read with more input already waiting, the buffer goes to
					// addByte; otherwise the bytes read are queued with their count.
					if (toRead == 1) {
						if (input.available() > 0) {
							queue.addByte(buffer);
						} else {
							queue.addData(buffer, count);
							Thread.yield();
						}
					} else {
						queue.addData(buffer, count);
						Thread.yield();
					}
		        } else if(count < 0 && isAlive() && isRunning()) {
					// end of stream reached
					if (connection.isFlushPending()) {
						log.log("StreamReader got EOF after logout", true);
					} else {
						// Holding the queue's lock makes the check and the wait one step.
						// setPending flags the waiting reader, and wait releases the lock until
						// another thread notifies the queue.
						synchronized (queue) {
							int dataLength = queue.available();
							boolean dispatching = queue.isBusy();
							log.warning("    isDispatching=" + dispatching + "; data.length=" + dataLength);
							if (dataLength > 0 || dispatching) {
								queue.setPending(true);
								log.warning("     waiting till all data dispatched...");
								queue.wait();
								log.warning("     waiting till all data dispatched done");
							}
						}
						connection.disconnectWithMessage("EOF");
					}
	                // Any end of stream ends the loop, whichever branch handled it.
	                break;
		        }
			}
		} catch (IOException e) {
			// Errors raised once the task is no longer alive or running are dropped without a
			// disconnect.
			if (isAlive() && isRunning()) {
				String message = Log2.describeError(e);
				log.err("StreamReader.read error: " + message);
	            long stop = System.currentTimeMillis();
				long duration = (stop - start);
	            log.log("StreamReader  uptime was: " + Long.toString(duration) + "ms = " + CommonUtils2.formatDuration(duration), true);
				connection.disconnectWithMessage(message);
			}
		} catch (Exception e) {
			// any other error
			if (isAlive() && isRunning()) {
				String message = Log2.describeError(e);
				log.err("StreamReader.error: " + message);
				connection.disconnectWithMessage(message);
			}
		}
		log.log("StreamReader.finished", true);
    }
}
