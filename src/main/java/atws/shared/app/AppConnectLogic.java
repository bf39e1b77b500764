/*
 * Supplies the app's answers to the shared connect logic. Redirects, last-login host and time, SSL
 * choices and hot-backup timing are read from and written to TwsPersistentSettings. Host
 * switching, credential saving and user checks go to the session controller. startConnectLogic
 * builds an instance and installs it as the current BaseConnectLogic, so it must run before
 * anything asks for the current logic. The static helpers create plain or SSL sockets for the
 * connection code and parse comma-separated key=value text.
 */
package atws.shared.app;

import app.connection.logic.AbstractConnectLogic;
import app.navigation.AppPlatformHolder;
import app.text.StatusResult;

import atws.shared.persistent.TwsPersistentSettings;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ConnectionParams;

import control.AllowedFeatures;
import control.Control;

import utils.AppConfig;
import utils.CommonUtils2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class AppConnectLogic extends AbstractConnectLogic {

    /**
     * The second super argument is the app-wide SSL preference, read once at construction.
     */
    public AppConnectLogic(boolean supportHotBackup) {
        super(supportHotBackup, AppConfig.getInstance().isSslPreferred());
    }

    // Plain socket unless the connection params ask for SSL
    public static Socket createConnectionSocket(ConnectionParams params) throws IOException {
        if (!params.isSsl()) {
            if (CommonUtils2.isExtLogEnabled()) {
                CommonUtils2.logMessageWithFlag("using plain socket", true);
            }
            // The socket is returned unconnected; callers such as isHostAvailable and
            // ConnectionWrapper.connect supply the address and timeout.
            return new Socket();
        } else {
            // SSL sockets come from a factory built for the target host name; createSocketFactory
            // falls back to the default factory if that fails.
            return createSocketFactory(params.getHost()).createSocket();
        }
    }

    public static void startConnectLogic() {
        // The feature is registered in Control before the logic is installed, and the same flag
        // goes to the constructor, so both agree.
        boolean supportHotBackup = TwsPersistentSettings.instance.isAllowHotbackup();
        if (supportHotBackup) {
            Control.getInstance().getAllowedFeatures().addFeature(AllowedFeatures.HOT_BACKUP);
        }
        BaseConnectLogic.setCurrentLogic(new AppConnectLogic(supportHotBackup));
    }

    @Override
    public String getRedirectedHost(String serverAddress) {
        // Returns null when no redirect is stored for this address.
        return TwsPersistentSettings.instance.getServerSettingOrNull(serverAddress);
    }

    @Override
    public void switchToHost(String anotherHost) {
        AppPlatformHolder.getSessionController().notifyError(anotherHost);
    }

    @Override
    public boolean isSslEnabled() {
        // The persisted secure-connect setting is consulted only when the base logic is not
        // already using SSL; otherwise this reports false.
        return !useSsl() ? TwsPersistentSettings.instance.isUseNSSecureConnect() : false;
    }

    @Override
    public String getLastLoginHost() {
        return TwsPersistentSettings.instance.getLastLoginHost();
    }

    @Override
    public boolean isSslHost(String host) {
        return TwsPersistentSettings.instance.shouldUseSsl(host);
    }

    @Override
    public void persistLastHost(String host) {
        TwsPersistentSettings.instance.setLastLoginHost(host);
    }

    @Override
    public boolean isHostSwitchable(String host) {
        return AppPlatformHolder.getSessionController().isUserAllowed(host);
    }

    @Override
    public long getLastConnectTime() {
        return TwsPersistentSettings.instance.getLastLoginTime();
    }

    @Override
    public boolean isHotBackupEnabled() {
        return AppPlatformHolder.getSessionController().hasPendingRequest();
    }

    @Override
    public long getLastHotBackupCheck() {
        // Paired with refreshConnection, which stores the current time as this value.
        return TwsPersistentSettings.instance.getLastPingTime();
    }

    @Override
    public void saveCredentials(String usrPwd, String dataTemplate, long validityTime) {
        AppPlatformHolder.getSessionController().saveCredentials(usrPwd, dataTemplate, validityTime);
    }

    public static SocketFactory createSocketFactory(String serverHost) {
        SocketFactory sslSocketFactory;
        try {
            // A failure to build the host-specific factory is logged and replaced by the default
            // SSLSocketFactory, so a factory is always returned.
            sslSocketFactory = HostnameVerifier.createSocketFactory(serverHost);
        } catch (IOException ex) {
            CommonUtils2.logErrorWithCause("unable to create custom sslSocketFactory (will use default SSLSocketFactory): " + ex,
                ex);
            sslSocketFactory = SSLSocketFactory.getDefault();
        }
        return sslSocketFactory;
    }

    @Override
    public boolean isHostAvailable(StatusResult bh) {
        // The status result is reused as a host/port pair: its message is the host and its code is
        // the port.
        ConnectionParams defaultCP = new ConnectionParams("PingParams", bh.getMessage(), bh.getCode(),
            Control.getInstance().isDebugMode(), false);
        Socket socket = null;
        try {
            socket = createConnectionSocket(defaultCP);
            SocketAddress sockAddr = new InetSocketAddress(defaultCP.getHost(), defaultCP.getPort());
            // The host counts as available only if a TCP connect, plain or SSL per the params,
            // finishes within 5000 ms. Any IOException, a timeout included, returns false.
            socket.connect(sockAddr, 5000); // 5 sec
        } catch (IOException e) {
            return false;
        } finally {
            // The probe socket is closed on both outcomes, and a failure to close is ignored so it
            // cannot change the result.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return true;
    }

    @Override
    public void refreshConnection() {
        TwsPersistentSettings.instance.setLastPingTime(System.currentTimeMillis());
    }

    /** Extract key-values into map */
    public static Map<String, String> parseParamMap(String data) {
        // Example: data a=1,b=x,y,"c"=2 splits into a=1, b=x, y and "c"=2. The y piece joins b,
        // giving a→1, b→x,y and c→2. Text splits at the first '=' only, so a=b=c gives a→b=c. A
        // repeated key keeps its last value, and null data throws.
        Map<String, String> result = new HashMap<String, String>();
        int pos;
        // Trailing empty pieces are dropped; a piece left without '=' is skipped.
        String[] params = data.split(",");
        for (int i = 0; i < params.length; i++) {
            String param = params[i];
            // Following pieces without '=' are merged back, keeping their commas.
            while (i < params.length - 1 && params[i + 1].indexOf("=") < 0) {
                i++;
                param += "," + params[i];
            }
            pos = param.indexOf("=");
            if (pos < 0) {
                continue;
            }
            String key = param.substring(0, pos);
            String value = param.substring(pos + 1);
            key = trimQuotes(key);
            value = trimQuotes(value);
            result.put(key, value);
        }
        return result;
    }

    public static String trimQuotes(String value) {
        // Every double quote anywhere becomes a space before trimming, so "ab" becomes ab but a"b
        // becomes a b.
        value = value.replace('"', ' ');
        value = value.trim();
        return value;
    }
}
