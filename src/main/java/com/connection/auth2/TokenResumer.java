package com.connection.auth2;

import com.connection.connect.Connection;

/**
 * Takes loaded tokens for resuming; the boolean tells whether they were taken.
 */
public interface TokenResumer {
    boolean acceptTokens(LoadedTokenDataList tokens);

    Connection getConnection();
}
