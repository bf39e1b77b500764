package login;

import com.connection.auth2.LoadedTokenDataList;

/**
 * What a paid login goes on with: the user and the tokens that stand in for a typed password.
 */
public class LoginParams {
    private final String m_username;
    private final LoadedTokenDataList m_tokens;

    public LoginParams(String username, LoadedTokenDataList tokens) {
        m_username = username;
        m_tokens = tokens;
    }

    /** True when there are no parameters or they carry no tokens at all. */
    public static boolean isTokenless(LoginParams params) {
        return params == null || params.m_tokens == null;
    }

    public String getUsername() {
        return m_username;
    }

    public LoadedTokenDataList getTokens() {
        return m_tokens;
    }
}
