/*
 * Adapts the shared connect logic to this application by answering connection, login and redirect
 * questions from the Control singleton. Host replacement is forwarded to the server as a session
 * message, and the primary host is rewritten for SSL settings. Logging goes through the Log2
 * delegate that the constructor hands to the base class. Subclasses supply whatever the base logic
 * still leaves abstract.
 */
package app.connection.logic;

import app.text.Log2;
import app.text.StatusResult;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Edition;
import control.Control;
import utils.CommonUtils2;

public abstract class AbstractConnectLogic extends BaseConnectLogic {
    public AbstractConnectLogic(boolean original, boolean sslMode) {
	super(original, sslMode, Log2.getDelegate());
    }

    @Override
    public ProbedHostConfig[] getProbedHostConfigs() {
	return BaseConnectLogic.HOST_CONFIGS;
    }

    public final Control getControl() {
	return Control.getInstance();
    }

    @Override
    public boolean isConnected() {
	return getControl().isConnected();
    }

    @Override
    public boolean isLoggedIn() {
	return getControl().isLoggedIn();
    }

    @Override
    public boolean isRedirected() {
	return getControl().getAllowedFeatures().isRedirected();
    }

    @Override
    public boolean useSsl() {
	return getControl().isDebugMode();
    }

    @Override
    public boolean isVerboseLogging() {
	return Control.isVerboseLogging();
    }

    @Override
    public void replaceHost(String oldVal, String newVal) {
	// The old and new values travel as the key and value of a pre-login SessionRequest, sent
	// through Control with no reply callback.
	SessionRequest sess = SessionRequest.createSession(oldVal, newVal);
	getControl().sendMessage(sess, null);
    }

    @Override
    public Edition mapUserType(Edition ut) {
	return Edition.normalize(ut);
    }

    @Override
    public String correctHostForType(String host, Edition userType) {
	// The host is parsed and re-rendered first. If it counts as an SSL host and its parsed form
	// differs from the same value with the SSL default port applied, the result becomes
	// port.getMessage() plus ":4001" and the change is logged. Otherwise the re-rendered host is
	// returned.
	StatusResult port = parseHostPort(host);
	String newHost = hostPortToString(port);
	final boolean sslHost = isSslHost(newHost);
	if (sslHost) {
	    StatusResult defaultPort = withSslPort(port, true);
	    if (!port.equals(defaultPort)) {
		newHost = port.getMessage() + ":4001";
		CommonUtils2.logMessageWithFlag("Due SSL connection settings the Primary Host is changed from '" + host + "' to '" + newHost + "'", true);
	    }
	}
	return newHost;
    }

}
