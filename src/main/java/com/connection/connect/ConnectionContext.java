package com.connection.connect;

import com.connection.auth2.LoadedTokenData;

/**
 * The connection as the authentication protocol sees it: the token selected for it, the names the
 * user is known by, and the means to drop it.
 */
public interface ConnectionContext {

    LoadedTokenData getSelectedToken();

    void disconnect();

    /** Whether the alternate name stands for the user instead of the name. */
    boolean useAlternateName();

    String alternateName();

    String name();

    /** The user name as it is stored on this device. */
    String storedName();
}
