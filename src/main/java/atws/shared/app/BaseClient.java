package atws.shared.app;

import android.content.Context;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.ConnectionParams;
import com.connection.connect.DisconnectReason;
import com.connection.connect.Edition;

import app.platform.LoginSubscription;
import atws.shared.util.MobileTool;
import control.LoginStartupInfo;
import login.LoginCredentials;
import ssoserver.SsoAction;

/**
 * The client of the broker's server: logs in, keeps the connection and the session's state. The
 * app's controller extends it; the one instance is reachable through getInstance().
 */
public abstract class BaseClient {
    private static BaseClient s_instance;

    protected BaseClient() {
        s_instance = this;
    }

    public static BaseClient getInstance() {
        return s_instance;
    }

    public static BaseClient instance() {
        return s_instance;
    }

    public abstract void onAppInit();

    public abstract void onLoggedOut();

    public abstract String getServerUrl();

    public abstract void redirect(String address);

    public abstract boolean isConnected();

    public abstract boolean isTypeTLogin();

    public abstract void switchToRw(LoginCredentials credentials);

    public abstract boolean switchToTokens(LoadedTokenDataList tokenDatas);

    public abstract void updateProgress(String hostName, String text, long time);

    public abstract LoginSubscription getLoginSubscription();

    public abstract boolean loginWithSso(String userName, boolean isPaper, String password, boolean custAppId, SsoAction ssoAction);

    public abstract boolean hasHomepage();

    public abstract boolean loginWithCredentials(String username, boolean isPaperTrading, String password, boolean customerAppId);

    public abstract boolean loginWithPassword(String username, boolean isPaperTrading);

    public abstract boolean loginWithSsoAndMobile(String username, boolean isPaperTrading, String password, boolean customerAppId, SsoAction ssoAction, MobileTool.ToolContext context);

    public abstract Context getAppContext();

    public abstract void logConnectionState();

    public abstract boolean isStandardSession();

    public abstract boolean hasAdvancedAccess();

    public abstract boolean hasMobileLogin();

    public abstract boolean isAutoLoginAllowed();

    public abstract boolean isFarmChanged(String realFarm);

    public abstract void onFarmChanged();

    public abstract void reconnect();

    public abstract void beginLogin(LoginCredentials currentUser, Edition connectionType);

    public abstract void startLogin();

    public abstract void onDisconnected(DisconnectReason error);

    public abstract void relogin();

    public abstract boolean isSpecialLogin();

    public abstract void runOnConnected(Runnable runnable);

    public abstract void onSessionStarted();

    public abstract boolean hasAccountDailyPnl();

    public abstract ConnectionParams getConnectionParams(Edition edition);

    public abstract ConnectionParams getActiveConnection();

    public abstract void connectAndLogin(boolean isExplicitLogin, boolean isSsoLogin, LoginStartupInfo copAvailable);
}
