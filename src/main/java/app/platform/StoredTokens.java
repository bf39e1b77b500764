package app.platform;

import atws.shared.app.BaseClient;

import com.connection.auth2.TokenMask;

/**
 * The tokens the client keeps for its logins: the soft, permanent (read-only), SST and TST tokens,
 * loaded in the session and stored on the device. A full logout wipes them all.
 */
public class StoredTokens {
    private final BaseClient m_client;

    public StoredTokens(BaseClient client) {
        m_client = client;
    }

    /** Drops every kind of token from the session and from the device's storage. */
    public void clear() {
        TokenMask[] masks = {TokenMask.maskSoft, TokenMask.maskPermanent, TokenMask.maskSst, TokenMask.maskTst};
        for (TokenMask mask : masks) {
            m_client.clearAvailableTokens(mask, true);
        }
    }
}
