/*
 * Binds the base Connection to the application. It names inbound dispatchers and outbound writers
 * after the connection id and builds the socket-level state through the BaseRequest factory with
 * this connection's SSL flag. It answers auth, flush and reconnect questions from Control and
 * AppConfig. Connection progress and backoff are reported as localized status texts with a
 * deadline, and outgoing FIX messages get a server-name field. Per-connection order statuses and
 * the read-only login state are kept in two nested holders.
 */
package app.connection.logic;

import app.locale.LocalizedStrings;
import app.message.FixMessage;
import app.text.Log2;
import app.text.tags.FixTags;
import com.connection.connect.AuthTimeoutMonitor;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Connection;
import com.connection.connect.DisconnectReason;
import com.connection.connect.ConnectionLogic;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionState;
import com.connection.connect.Message2;
import com.connection.connect.MessageQueue;
import com.connection.connect.MessageWriter;

import control.Control;
import utils.AppConfig;
import utils.CommonUtils2;
import utils.StringUtils;

public class AppConnection extends Connection {

    /**
     * These localized texts are resolved once, when the class loads, and serve as the address,
     * peer name and connection status strings below.
     */
    public static final String typeName = LocalizedStrings.translate(LocalizedStrings.connectionErrorMsg);
    public static final String prefixKey = LocalizedStrings.translate(LocalizedStrings.connecting);
    public static final String suffixKey = LocalizedStrings.translate(LocalizedStrings.connectingSeconds);
    public static final String finishKey = LocalizedStrings.translate(LocalizedStrings.nextReconnectIn);
    public static final String typeLabel = LocalizedStrings.translate(LocalizedStrings.noCoverageMsg);
    public static final String noneValue = LocalizedStrings.translate(LocalizedStrings.initialReconnect);
    public static final String defaultHost = LocalizedStrings.translate(LocalizedStrings.server);

    public static Control getControlInstance() {
	return Control.getInstance();
    }

    /**
     * Every error built here carries typeName, the same localized text that getAddress returns.
     */
    public static DisconnectReason createError(ConnectionParams params, String message, int code) {
	return DisconnectReason.create(params, message, code, typeName);
    }

    /**
     * Fixed at construction and copied onto each connection state made by createConnectionWrapper.
     */
    public final boolean sslEnabled;
    /** The context of the login sent on this connection (Control.login). */
    public String context;

    public AppConnection(ConnectionParams params, AppConnection previous, boolean sslEnabled) {
	super(params, previous, Log2.getDelegate());
	this.sslEnabled = sslEnabled;
    }

    public void setContext(String context) {
	this.context = context;
    }

    /** The orders known on this connection's session; each login on it starts them afresh. */
    public final ConnectionOrders orders = new ConnectionOrders();

    public ConnectionOrders getOrders() {
	return orders;
    }

    /** Order id to the last status known on the connection. */
    public static class ConnectionOrders {
	/**
	 * A concurrent map, so status updates and reset may come from different threads without extra
	 * locking.
	 */
	private final java.util.Map<Long, String> m_statuses = new java.util.concurrent.ConcurrentHashMap<Long, String>();

	/** Forgets the orders of the previous login. */
	public void reset() {
	    m_statuses.clear();
	}
    }

    /** The login sent on this connection; each connection starts with a full-access login. */
    public final ConnectionLogin login = new ConnectionLogin();

    public ConnectionLogin loginHandler() {
	return login;
    }

    /** Whether the login on this connection went on with read-only access. */
    public static class ConnectionLogin {
	private volatile boolean m_readOnly;

	/**
	 * The user chose read-only access in place of the second factor: the login on this
	 * connection goes on read-only.
	 */
	public void enterReadOnly() {
	    m_readOnly = true;
	}

	public boolean isReadOnly() {
	    return m_readOnly;
	}
    }

    @Override
    public String getAddress() {
	return typeName;
    }

    @Override
    public FixDispatcher getActiveDispatcher() {
	// Narrows the base dispatcher type; this holds because newDispatcher only ever creates
	// FixDispatcher instances.
	return (FixDispatcher) super.getActiveDispatcher();
    }

    @Override
    public FixDispatcher newDispatcher(long connectionId, long intakeOrder, MessageQueue messages, ConnectionParams params) {
	// Builds the dispatcher name from the connection id and intake order, e.g. connection 7 with
	// intake order 3 gives "IN-7-3".
	StringBuilder bld = new StringBuilder();
	bld.append("IN-");
	bld.append(Long.toString(connectionId)).append("-").append(intakeOrder);
	FixDispatcher intakeHandler = new FixDispatcher(bld.toString(), messages, params);
	return intakeHandler;
    }

    @Override
    public String getPeerName() {
	return defaultHost;
    }

    @Override
    public ConnectionLogic getReconnectState() {
	return BaseConnectLogic.getCurrentLogic();
    }

    @Override
    public AuthTimeoutMonitor createAuthMonitor() {
	// The monitor takes its timeout settings from the current reconnect logic rather than from
	// fixed values.
	return new AuthTimeoutMonitor(Log2.getDelegate()) {
	    @Override
	    public ConnectionLogic getTimeoutSettings() {
		return AppConnection.this.getReconnectState();
	    }

	    @Override
	    public void onTimeout() {
		Control ctrl = Control.getInstance();
		Connection active = ctrl.getConnection();
		long ourCid = AppConnection.this.getConnectionId();
		// It disconnects only while this object is still Control's active connection; a timer
		// firing for a replaced connection only logs an error.
		if (active == AppConnection.this) {
		    CommonUtils2.logWarning("Connection.AuthTimeoutMonitor.disconnect by timer connection ID=" + ourCid);
		    active.disconnectWithMessage("Auth not finished in allowed time");
		} else {
		    CommonUtils2.logErrorMessage("Connection.AuthTimeoutMonitor.disconnect: attempt to disconnect by timer from none-active connection ID=" + ourCid);
		}

	    }
	};
    }

    @Override
    public ConnectionState createConnectionWrapper() {
	// Requires BaseRequest.setFactory to have run beforehand; the SSL flag is set on the new state
	// before it is returned.
	BaseRequest icreq = BaseRequest.createInstance(getSettings());
	icreq.setEnabled(this.sslEnabled);
	return icreq;
    }

    @Override
    public MessageWriter createMessageWriter() {
	String name = StringUtils.concat2("OUT-", Long.toString(getConnectionId()));
	return new OutboundConnection(name, this);
    }

    @Override
    public boolean shouldReconnect() {
	// Reconnecting is allowed only while AppConfig reports itself enabled.
	return AppConfig.getInstance().isEnabled();
    }

    @Override
    public boolean isAuthFinished() {
	return getControlInstance().isLoggedIn();
    }

    @Override
    public boolean isFlushPending() {
	Control ctrl = getControlInstance();
	return ctrl.isLogoutPending();
    }

    @Override
    public void onConnecting(ConnectionLogic logic) {
	// On the first attempt the status shows typeLabel in place of the host and also passes the
	// text as the second argument. From the second attempt on, e.g. attempts = 2, it shows the
	// configured host and passes null. The deadline is now plus the socket timeout.
	int attempts = logic.getAttempts();
	String host = (attempts > 1 ? getSettings().getHost() : typeLabel);
	String initText = LocalizedStrings.replacePlaceholder(prefixKey, host);
	long eta = System.currentTimeMillis() + logic.getSocketTimeout();
	logic.onConnectionStatus(initText + noneValue, (attempts > 1 ? null : initText), eta);
    }

    @Override
    public void onBackoff(int attempts, ConnectionLogic logic, long delayMs) {
	// Reports the wait before the next attempt, with a deadline of now plus delayMs.
	logic.onConnectionStatus(finishKey, suffixKey, System.currentTimeMillis() + delayMs);
    }

    @Override
    public void writeMessage(Message2 message) {
	if (!Control.serverTagDisabled && message instanceof FixMessage) {
	    String host = getHost();
	    String value = app.text.CommonUtils2.isEmptyText(host) ? "iserver" : host;
	    ((FixMessage) message).addField(FixTags.SERVER_NAME.create(value));
	}
    }

    @Override
    public void onSocketOpened(ConnectionState icr) {
	// Copies the secondary and tertiary accounts that the opened socket state reports into
	// Control.
	Control ctrl = getControlInstance();
	ctrl.setSecondaryAccount(icr.getSecondaryAccount());
	ctrl.setTertiaryAccount(icr.getTertiaryAccount());
    }

}
