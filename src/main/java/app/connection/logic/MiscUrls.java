/*
 * Checks a host over a plain connection and passes the server's reply to a listener.
 * checkSslStatus maps port 4001 to 4000, stops any current check with an onClose notice, and
 * starts a CheckThread. The thread connects through the BaseRequest factory, writes a fixed
 * request and reads until end of stream. It then parses the reply as newline-separated key-value
 * pairs for onResponse. A 10-second one-shot timer ends a stalled check with onClose, and a
 * failure hands the listener an empty map. The connection field holds the current check and is
 * only swapped under lock.
 */
package app.connection.logic;

import app.keyvalue.KeyValueMap;
import app.threads.DumpableThread;
import com.connection.connect.ConnectionParams;
import com.connection.connect.MessageQueue;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import utils.CommonUtils2;
import utils.TimerThread;

public class MiscUrls {

    public interface Listener {
	public void onOpen();

	@SuppressWarnings("rawtypes")
	public void onResponse(Map aResponse);

	public void onClose();

    }

    public static MiscUrls miscUrls = new MiscUrls();

    public static MiscUrls getInstance() {
	return miscUrls;
    }

    public CheckThread connection;
    public final Object lock = new Object();

    public static void logMiscUrls(String message) {
	StringBuilder sb = new StringBuilder();
	sb.append("MiscUrls: ").append(message);
	CommonUtils2.logMessageWithFlag(sb.toString(), true);
    }

    public static void logError(String message, Throwable t) {
	CommonUtils2.logErrorWithCause(message, t);
    }

    /**
     * Notification happens only for a thread still running. The field is cleared only if it still
     * points to conn, so finishing an older check never drops a newer one.
     */
    public final void disconnect(CheckThread conn, boolean notify) {
	if (conn != null && conn.isRunning()) {
	    conn.cancelConnection();
	    final Listener listener = conn.getListener();
	    if (notify && listener != null) {
		listener.onClose();
	    }
	}
	synchronized (lock) {
	    if (connection == conn) {
		connection = null;
	    }
	}

    }

    @SuppressWarnings("rawtypes")
    public final void sendAndDisconnect(String aResponse, CheckThread conn) {
	// The reply text is split on "\n" and each line parsed with the pair parser.
	KeyValueMap response = new KeyValueMap() {
	    @Override
	    public ParserStrategy getParser() {
		return KeyValueMap.pairParser;
	    }

	    @Override
	    public String getSeparator() {
		return "\n";
	    }
	};
	response.load(aResponse);
	Listener listener = conn.getListener();
	if (listener != null) {
	    listener.onResponse(response);
	}
	// Passing false stops a second onClose after the listener has had its response.
	disconnect(conn, false);

    }

    public class CheckThread extends DumpableThread {
	public final ConnectionParams params;
	public final Listener listener;
	public TimerThread timer;

	public CheckThread(ConnectionParams boundParams, Listener listener) {
	    super("MiscUrlsConnectionThread");
	    this.params = boundParams;
	    this.listener = listener;
	}

	@Override
	public void runTarget() {
	    // Every blocking step below is followed by an isRunning check, so a check that is
	    // cancelled or timed out exits without reporting to the listener.
	    if (!isRunning()) {
		return;
	    }
	    // If the thread is still running after 10000 ms, the timer disconnects it and sends
	    // onClose.
	    this.timer = TimerThread.startOneShot("ConmanSslChecker disconnect", 10000L, new Runnable() {
		@Override
		public void run() {
		    if (isRunning()) {
			logMiscUrls("Disconnecting by timeout!");
			disconnect(CheckThread.this, true);
		    }
		}
	    });
	    BaseRequest conmanRequest = null;
	    final byte[] buf = new byte[1024];
	    InputStream dis = null;
	    OutputStream dos = null;
	    try {
		if (!isRunning()) {
		    return;
		}
		conmanRequest = BaseRequest.createInstance(this.params);
		logMiscUrls("Connecting to " + this.params);
		conmanRequest.connect();
		if (!isRunning()) {
		    return;
		}
		byte[] request = "MMMM".getBytes();
		dos = conmanRequest.getOutputStream();
		dos.write(request, 0, request.length);
		dos.flush();

		if (!isRunning()) {
		    return;
		}
		final MessageQueue response = new MessageQueue();
		dis = conmanRequest.getInputStream();
		int read = 0;
		do {
		    if (!isRunning()) {
			return;
		    }
		    // end of stream: hand the collected response over
		    if ((read = dis.read(buf, 0, 1024)) <= -1) {
			if (!isRunning()) {
			    return;
			}
			this.cancelTimeout();
			if (!isRunning()) {
			    return;
			}
			final int length = response.available();
			logMiscUrls("readed " + length + " bytes");
			String res = new String(response.buffer(), 0, length);
			logMiscUrls("readed " + res);
			MiscUrls.this.sendAndDisconnect(res, this);
			break;
		    }
		    // Only the bytes actually read are appended, so a short read adds no stale buffer
		    // content.
		    response.addData(buf, read);
		} while (true);

	    } catch (Exception e) {
		MiscUrls.logError("Exception during Misc Urls check: " + e, e);
		// An empty map reaches the listener only while the check still runs, so cancelled checks
		// report nothing.
		if (isRunning() && this.listener != null) {
		    this.listener.onResponse(new KeyValueMap());
		}
		disconnect(this, false);
	    } finally {
		// Streams and the request are closed one by one, each failure logged on its own so the
		// others still close.
		if (dis != null) {
		    try {
			dis.close();
		    } catch (IOException e) {
			MiscUrls.logError("inputStreamCloseFailed", e);
		    }
		}
		if (dos != null) {
		    try {
			dos.close();
		    } catch (IOException e1) {
			MiscUrls.logError("outputStreamCloseFailed", e1);
		    }
		}
		if (conmanRequest != null) {
		    try {
			conmanRequest.close();
		    } catch (IOException e2) {
			MiscUrls.logError("SocketCloseFailed", e2);
		    }
		}

	    }

	}

	public Listener getListener() {
	    return this.listener;
	}

	public void cancelConnection() {
	    try {
		this.interrupt();
		this.cancelTimeout();
	    } catch (Exception ex) {
		MiscUrls.logError("Failed to interrupt!", ex);

	    }
	}

	public void cancelTimeout() {
	    // The field is swapped to null before cancel, so repeated calls cancel the timer at most
	    // once.
	    final TimerThread tmp = this.timer;
	    this.timer = null;
	    if (tmp != null) {
		tmp.cancel();
	    }
	}
    }

    public void checkSslStatus(ConnectionParams connectionParams, Listener listener) {
	CommonUtils2.logDebug("checkConmanSslStatus() connectionParams=" + connectionParams);
	int sslPort = connectionParams.getPort();
	// Only 4001 is remapped: port 4001 becomes 4000, while 4002 stays 4002. The host is kept and
	// both boolean flags are false.
	int nonSslPort = sslPort == 4001 ? 4000 : sslPort;
	ConnectionParams nonSSLParams = new ConnectionParams("", connectionParams.getHost(), nonSslPort, false, false);
	CommonUtils2.logDebug(" nonSSLParams=" + nonSSLParams);
	CheckThread conn = null;
	synchronized (lock) {
	    // disconnect takes the same lock again, which Java's reentrant monitors allow; the old
	    // check is closed with notify before the new one is stored.
	    disconnect(connection, true);
	    connection = conn = new CheckThread(nonSSLParams, listener);
	}
	MiscUrls.logMiscUrls("Connect and request MiscUrls support");
	// Started outside the lock so the lock is not held while the thread begins its work.
	conn.start();
    }

}
