package authtoken;

import android.text.format.DateUtils;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.XYZSessionTokenType;

import fingerprint.AuthCallback;

/**
 * State of the TST (fingerprint or PIN protected) token login of the session: the parameters of
 * the authentication in progress and who hears how the fingerprint or PIN check ended.
 */
public class TstController {
    /** How long a TST token stays valid after it was stored. */
    public static final long TOKEN_LIFETIME = 30 * DateUtils.DAY_IN_MILLIS;
    /** How many times a TST token may be renewed before the user must log in with the password. */
    public static final int maxRenewals = 3;

    private final AuthCallback m_authCallback;
    private MobileAuthParams m_authParams;

    public TstController(AuthCallback authCallback) {
        m_authCallback = authCallback;
    }

    /**
     * Copies into target the tokens of source that need no fingerprint or PIN, i.e. all but the
     * TST token, so a login can fall back to them.
     */
    public static void merge(LoadedTokenDataList source, LoadedTokenDataList target) {
        for (LoadedTokenData data : source.values()) {
            if (data.type != XYZSessionTokenType.TST_TOKEN) {
                target.add(data);
            }
        }
    }

    public AuthCallback getAuthCallback() {
        return m_authCallback;
    }

    public void setAuthParams(MobileAuthParams authParams) {
        m_authParams = authParams;
    }
}
