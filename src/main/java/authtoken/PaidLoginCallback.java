package authtoken;

import androidx.fragment.app.FragmentActivity;

import com.connection.auth2.LoadedTokenDataList;

import login.LoginCredentials;
import login.LoginParams;

/**
 * Carries a paid (non-demo) login attempt: the user's stored tokens, what the login screen typed,
 * and the tokens the fingerprint step resumes with. A callback made from another one reports to
 * it unless it overrides the report.
 */
public class PaidLoginCallback {
    private final LoadedTokenDataList m_userTokens;
    private final FragmentActivity m_activity;
    private final PaidLoginCallback m_delegate;
    private String m_username;
    private String m_password;
    private boolean m_remember;
    private String m_primaryToken;
    private String m_secondaryToken;
    private String m_sessionKey;

    public PaidLoginCallback(LoadedTokenDataList userTokens, FragmentActivity activity) {
        m_userTokens = userTokens;
        m_activity = activity;
        m_delegate = null;
    }

    public PaidLoginCallback(PaidLoginCallback delegate) {
        m_userTokens = delegate.getUserTokens();
        m_activity = delegate.getActivity();
        m_delegate = delegate;
    }

    /** The credentials are read and checked: the login may start with them. */
    public void onLogin(LoginCredentials credentials) {
        if (m_delegate != null) {
            m_delegate.onLogin(credentials);
        } else {
            onPaidLogin(new LoginParams(credentials.getUsername(), credentials.getTokenList()));
        }
    }

    /** The paid login goes on with these parameters. */
    public void onPaidLogin(LoginParams login) {
        if (m_delegate != null) {
            m_delegate.onPaidLogin(login);
        }
    }

    /** The credentials were missing or refused before any login was sent. */
    public void onFailure() {
        if (m_delegate != null) {
            m_delegate.onFailure();
        }
    }

    public LoadedTokenDataList getUserTokens() {
        return m_userTokens;
    }

    public FragmentActivity getActivity() {
        return m_activity;
    }

    public String getUsername() {
        return m_username;
    }

    public void setUsername(String username) {
        m_username = username;
    }

    public String getPassword() {
        return m_password;
    }

    public void setPassword(String password) {
        m_password = password;
    }

    public void setRemember(boolean remember) {
        m_remember = remember;
    }

    public String getPrimaryToken() {
        return m_primaryToken;
    }

    public void setPrimaryToken(String primaryToken) {
        m_primaryToken = primaryToken;
    }

    public String getSecondaryToken() {
        return m_secondaryToken;
    }

    public void setSecondaryToken(String secondaryToken) {
        m_secondaryToken = secondaryToken;
    }

    public String getSessionKey() {
        return m_sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        m_sessionKey = sessionKey;
    }
}
