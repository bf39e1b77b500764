package com.connection.auth2;

import com.connection.connect.ConnectCallbacks;

/**
 * Takes loaded tokens for resuming; the boolean tells whether they were taken.
 */
public interface TokenResumer {
    boolean resume(LoadedTokenDataList tokens);

    ConnectCallbacks getConnection();

    /**
     * The tokens this resume works with, from its connection's stored tokens: the TST token that
     * the fingerprint unlocks (primary), the permanent (PST) token to fall back to (secondary), and
     * the session key in hex; each null when missing.
     */
    default com.connection.connect.TokenParams getTokenParams() {
        ConnectCallbacks connection = getConnection();
        LoadedTokenDataList tokens = connection != null ? connection.getTokenDataList() : null;
        LoadedTokenData tst = tokens != null ? tokens.getTstToken() : null;
        LoadedTokenData pst = tokens != null ? tokens.getPermToken() : null;
        java.math.BigInteger sessionKey = AlertController.getAuthParams() != null ? AlertController.getSessionKey() : null;
        return new com.connection.connect.TokenParams(tst != null ? tst.getId() : null, pst != null ? pst.getId() : null,
                sessionKey != null ? sessionKey.toString(16) : null);
    }
}
