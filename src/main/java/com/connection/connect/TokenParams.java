package com.connection.connect;

/**
 * The tokens a token login resumes with: the primary and the secondary token, and the session key.
 */
public class TokenParams {
    private final String m_primaryToken;
    private final String m_secondaryToken;
    private final String m_sessionKey;

    public TokenParams(String primaryToken, String secondaryToken, String sessionKey) {
        m_primaryToken = primaryToken;
        m_secondaryToken = secondaryToken;
        m_sessionKey = sessionKey;
    }

    public String getPrimaryToken() {
        return m_primaryToken;
    }

    public String getSecondaryToken() {
        return m_secondaryToken;
    }

    public String getSessionKey() {
        return m_sessionKey;
    }
}
