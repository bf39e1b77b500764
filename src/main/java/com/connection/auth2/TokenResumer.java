package com.connection.auth2;

import com.connection.connect.ConnectCallbacks;

/**
 * Takes loaded tokens for resuming; the boolean tells whether they were taken.
 */
public interface TokenResumer {
    boolean resume(LoadedTokenDataList tokens);

    ConnectCallbacks getConnection();
}
