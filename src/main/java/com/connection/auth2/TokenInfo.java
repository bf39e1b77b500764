package com.connection.auth2;

/**
 * What the server tells about the tokens of the login: the text it sent, as it came.
 */
public class TokenInfo {
    private final String m_text;

    public TokenInfo(String text) {
        m_text = text;
    }

    @Override
    public String toString() {
        return m_text;
    }
}
