package login;

import com.connection.auth2.LoadedTokenDataList;

/**
 * What a paid login goes on with: the user and the tokens that stand in for a typed password.
 */
public class LoginParams {
    private final String m_username;
    private final LoadedTokenDataList m_tokens;
    private String m_sessionUserName;
    private boolean m_silent;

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

    /** The user name of a session-token login; none unless the login gives it. */
    public String getSessionUserName() {
        return m_sessionUserName;
    }

    /** A silent login shows no error screens. */
    public boolean isSilent() {
        return m_silent;
    }
}
