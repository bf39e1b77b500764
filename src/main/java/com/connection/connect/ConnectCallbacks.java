package com.connection.connect;

import auth.AuthToken;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;

/**
 * What the authentication asks of its connection's owner: the stored tokens and the one selected,
 * the user's credentials and device, and whether the session is read-only.
 */
public interface ConnectCallbacks extends ConnectionContext {
    LoadedTokenDataList getTokenDataList();

    void resetTokens();

    void selectToken(String token);

    LoadedTokenData getSelectedToken();

    boolean isTokenSelected();

    boolean isTokenExpired();

    /** The authentication method used last. */
    AuthToken getAuthToken();

    String getUserName();

    /** The demo user that the server mapped the user to. */
    void setDemoUser(String demoUser);

    /** The paper trading user that the server mapped the user to. */
    void setPaperUser(String paperUser);

    String getPassword();

    String getDeviceName();

    String getChallenge();

    boolean isReadOnly();

    void logMessage(String msg);
}
