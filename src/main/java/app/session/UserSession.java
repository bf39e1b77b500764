package app.session;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.Edition;

import login.LoginCredentials;
import login.LoginParams;

import utils.CommonUtils2;

import utils.StringUtils;

/**
 * Object representing a state of user login for a particular account
 */
public class UserSession {
    /** credentials used for the current login */
    public LoginCredentials loginUser;
    /** creation time, also shown as the id */
    public long timestamp;
    /** whether user has chosen to compete for the current login */
    public boolean compete;
    /** which farm we connect to */
    public String farm;
    /** which edition we connect to */
    public Edition connection;
    /** whether user is logged in for the current login */
    public boolean connected = false;
    /** whether user is connected in Read-Only mode */
    public boolean readOnly;

    public UserSession(LoginCredentials loginUser, boolean compete, Edition connection, boolean wasConnected, boolean readOnly) {
        this(loginUser, System.currentTimeMillis(), compete, connection, wasConnected, readOnly);
    }

    public void setCompete(boolean compete) {
        this.compete = compete;
    }

    public boolean isCompete() {
        return compete;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getFarm() {
        return farm;
    }

    public void setFarm(String farm) {
        this.farm = farm;
    }

    /**
     * Returns a copy with the same user name and paper flag but token-based credentials and no
     * password; this session is unchanged.
     */
    public UserSession switchToTokens(LoadedTokenDataList tokens) {
        UserSession result = new UserSession(this);
        result.loginUser = new LoginCredentials(loginUser.getUsername(), null, tokens, loginUser.isPaperTrading());

        CommonUtils2.logMessageWithFlag("localSwitchToTokens:" + result, true);

        return result;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * A connected session is never left in compete mode.
     */
    public void markConnected() {
        connected = true;
        compete = false;
    }

    public void touch() {
        timestamp = System.currentTimeMillis();
    }

    public void markDisconnected() {
        connected = false;
    }

    public LoginCredentials getLoginUser() {
        return loginUser;
    }

    /** The login of this session: its user and the tokens it goes on with. */
    public LoginParams getLogin() {
        return new LoginParams(loginUser.getUsername(), loginUser.getTokenList());
    }

    public Edition getConnection() {
        return connection;
    }

    /**
     * Connected is true only for the exact DEFAULT credentials instance (reference comparison)
     * that was connected before; other credentials always start disconnected.
     */
    public UserSession(LoginCredentials loginUser, long timestamp, boolean compete, Edition connection, boolean wasConnected, final boolean readOnly) {
        this.loginUser = loginUser;
        this.timestamp = timestamp;
        this.compete = compete;
        this.connection = connection;
        // the connected state is kept only for the default credentials
        connected = loginUser == LoginCredentials.DEFAULT && wasConnected;
        this.readOnly = readOnly;
    }

    /**
     * Shallow copy: the credentials and edition objects are shared with the original.
     */
    public UserSession(UserSession copyOf) {
        loginUser = copyOf.loginUser;
        timestamp = copyOf.timestamp;
        compete = copyOf.compete;
        connection = copyOf.connection;
        farm = copyOf.farm;
        connected = copyOf.connected;
        readOnly = copyOf.readOnly;
    }

    @Override
    public String toString() {
        // User names are passed through encryptConditionally before logging, but the token is
        // appended as is.
        return new StringBuilder().
                append(CommonUtils2.isNotEmpty(farm) ? "farm=" + farm + ";" : "").
                append("user[trading mode=").
                append(loginUser.isPaperTrading() ? "PAPER;" : "LIVE;").
                append(StringUtils.encryptConditionally(loginUser.getUsername())).
                append(LoginCredentials.isProdToPaper(loginUser) ? " paperUser=" + StringUtils.encryptConditionally(loginUser.getPaperUserName()) + "(simulated trading)" : "").
                append(CommonUtils2.isNotEmpty(loginUser.getAliasUserName()) ? " user name from alias=" + StringUtils.encryptConditionally(loginUser.getAliasUserName()) : "").
                append(" id=").append(timestamp).
                append(" type=").append(connection).
                append(" token=").append(loginUser.getAuthToken()).
                append(connected ? " connected" : "").
                append(compete ? " compete" : "").
                append("]").toString();
    }

}
