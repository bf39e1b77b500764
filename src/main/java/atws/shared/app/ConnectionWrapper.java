/*
 * Opens the socket behind each connection request and adds certificate handling on top of the base
 * request. registerFactory makes BaseRequest build this class. connect then creates a plain or SSL
 * socket, reports login telemetry around the TCP connect, tunes the socket and attaches it to the
 * request. openInputStream turns a host-name verification failure wrapped in an SSLException into
 * a question for the certificate trust store. getPeerCertificate exposes the server's leaf
 * certificate from the attached socket.
 */
package atws.shared.app;

import android.content.Context;
import android.os.PowerManager;

import app.connection.logic.BaseRequest;
import app.navigation.AppPlatformHolder;

import atws.shared.persistent.TwsPersistentSettings;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionParams;

import control.LoginTelemetryManager;

import utils.CommonUtils2;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class ConnectionWrapper extends BaseRequest {
    public boolean firstConnect = true;

    public ConnectionWrapper(ConnectionParams params) {
        super(params);
    }

    public static void registerFactory() {
        // Must run before requests are created, so that BaseRequest's factory builds this class
        // from the connection params.
        setFactory(ConnectionWrapper::new);
    }

    @Override
    public InputStream openInputStream() throws IOException {
        try {
            return super.openInputStream();
        } catch (IOException ex) {
            // Only an SSLException with a cause is inspected; every other IOException, and any
            // cause that is not a host-name failure, is rethrown unchanged.
            if (ex instanceof SSLException && ex.getCause() != null) {
                Throwable cause = ((SSLException) ex).getCause();
                CommonUtils2.logErrorWithCause(
                    "got SSLException, cause=" + cause.getClass() + "  " + cause.getMessage(), cause);
                // Check if this is the hostname verification
                if (cause instanceof HostnameVerifier.HostnameVerificationException) {
                    HostnameVerifier.HostnameVerificationException verifyException = ((HostnameVerifier.HostnameVerificationException) cause);
                    X509Certificate certificate = verifyException.getCertificate();
                    // When the trust store's listener reports true, the caller gets a
                    // FinishConnectionException wrapping the original error; otherwise the
                    // original is rethrown below.
                    if (CertificateTrustStore.notifyListener(getParams().getHost(), certificate, cause.getMessage())) {
                        throw new Connection.FinishConnectionException(ex);
                    }
                }
            }
            throw ex;
        }
    }

    @Override
    public void connect() throws IOException {
        Socket socket = null;
        try {
            final ConnectionParams cp = getParams();
            if (CommonUtils2.isExtLogEnabled()) {
                CommonUtils2.logMessage("AConnectionWrapper: opening socket for " + cp);
            }
            socket = AppConnectLogic.createConnectionSocket(cp);
            // The port comes from correctPort and can differ from cp.getPort(), which is still the
            // port reported to telemetry.
            final int sslServerPort = BaseConnectLogic.correctPort(cp);
            final InetSocketAddress socketAddress = new InetSocketAddress(cp.getHost(),
                sslServerPort);
            if (isTelemetryEnabled()) {
                // Power-save state only feeds telemetry, so any failure while reading it is logged
                // and treated as false.
                boolean isPowerSaveMode = false;
                try {
                    PowerManager pm = (PowerManager) AppPlatformHolder.getApplicationHolder().getApplication()
                        .getSystemService(Context.POWER_SERVICE);
                    if (pm != null && pm.isPowerSaveMode()) {
                        isPowerSaveMode = true;
                    }
                } catch (Throwable e) {
                    CommonUtils2.logErrorWithCause("Failed to get isPowerSaveMode", e);
                }
                LoginTelemetryManager.getInstance().startLoginAsync(cp.getHost(), cp.getPort(),
                    BaseConnectLogic.getCurrentLogic().getRetryAttempt(), BaseClient.getInstance().getAuthState(),
                    TwsPersistentSettings.instance.isPublicNetwork() ? TwsPersistentSettings.instance.getRestTelemetryUrl() :
                        null, isPowerSaveMode);
            }
            // The current logic's long timeout is cast to int for Socket.connect; the end of the
            // socket phase is sent to telemetry only after a successful connect.
            socket.connect(socketAddress, (int) BaseConnectLogic.getCurrentLogic().getSocketTimeout());
            if (isTelemetryEnabled()) {
                LoginTelemetryManager.getInstance().sendSocketEnd();
            }
            if (CommonUtils2.isExtLogEnabled()) {
                CommonUtils2.logMessage("AConnectionWrapper: socket opened: " + socket);
            }
            boolean tcpNoDelay = socket.getTcpNoDelay();
            // The receive buffer is raised to 65535 bytes only when smaller, and Nagle's algorithm
            // is turned off, before attachSocket hands the socket over.
            if (socket.getReceiveBufferSize() < 65535) {
                socket.setReceiveBufferSize(65535);
            }
            if (!tcpNoDelay) {
                socket.setTcpNoDelay(true);
            }
            attachSocket(socket);
        } catch (IOException e) {
            // On any I/O failure before attachment, the unattached socket is closed here and the
            // exception rethrown.
            if (socket != null) {
                socket.close();
            }
            throw e;
        }
    }

    public X509Certificate getPeerCertificate() {
        Socket s = getSocket();
        // Returns null for a plain socket, an empty chain, a non-X.509 first entry or an
        // unverified peer; otherwise it returns the first entry, the server's own certificate.
        if (s instanceof SSLSocket) {
            SSLSession session = ((SSLSocket) s).getSession();
            try {
                Certificate[] cchain = session.getPeerCertificates();
                if (cchain != null && cchain.length > 0) {
                    if (cchain[0] instanceof X509Certificate) {
                        return (X509Certificate) cchain[0];
                    }
                } else {
                    CommonUtils2.logErrorMessage("ERROR: no peer's Certificates");
                }
            } catch (SSLPeerUnverifiedException ex) {
                CommonUtils2.logErrorWithCause("ERROR: the peer's identity has not been verified: " + ex, ex);
            }
        }
        return null;
    }
}
