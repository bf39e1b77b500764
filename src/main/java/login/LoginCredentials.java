package login;

import android.util.Base64;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import auth.AuthToken;

/**
 * What a login is made with: the user name, the password (kept protected in memory), the stored
 * tokens, whether the paper trading account is meant, and the tokens the server hands back.
 */
public class LoginCredentials {
    public static final String DEMO_USER = "demo";
    public static final String GUEST_USER = "guest";
    public static final String PAPER_PREFIX = "paper:";

    /** The shared demo user, logged in without a password of its own. */
    public static final LoginCredentials DEFAULT = new LoginCredentials(DEMO_USER, DEMO_USER, null, false);
    public static final LoginCredentials DEMO_CREDENTIALS = new LoginCredentials(DEMO_USER, DEMO_USER, null, true);
    /** A login made only to fetch a PDF contract: a guest, not a user. */
    public static final LoginCredentials PDF_REQUEST = new LoginCredentials(GUEST_USER, null, null, false);

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern CLOUD_KEY = Pattern.compile("^[0-9A-Fa-f]{32,}$");

    private static LoginCredentials s_current;

    private String m_username;
    private String m_password;
    private final LoadedTokenDataList m_tokenList;
    private final boolean m_paperTrading;
    private AuthToken m_authToken;
    private String m_sessionToken;
    private String m_tempToken;
    private boolean m_rememberUser;
    private String m_aliasUserName;
    private String m_secondaryUser;

    public LoginCredentials(String username, String password, LoadedTokenDataList tokenList, boolean paperTrading) {
        m_username = username;
        m_password = protect(password);
        m_tokenList = tokenList;
        m_paperTrading = paperTrading;
    }

    /** Credentials of a user known only by name, as a token login gives them. */
    public static LoginCredentials of(String username) {
        return new LoginCredentials(username, null, null, false);
    }

    public static LoginCredentials getCurrent() {
        return s_current;
    }

    public static void setCurrent(LoginCredentials current) {
        s_current = current;
    }

    public String getUsername() {
        return m_username;
    }

    /** The key the user's stored data is kept under: the user name, marked for the paper account. */
    public String getAccountKey() {
        return (m_paperTrading ? PAPER_PREFIX : "") + m_username;
    }

    /** Trims the user name as typed, so that one user is always stored under one name. */
    public void normalize() {
        if (m_username != null) {
            m_username = m_username.trim();
        }
    }

    public String getPassword() {
        return reveal(m_password);
    }

    /** A login with the user's own email (demo): the email is the user name, a password given with it replaces the current one. */
    public void applyCredentials(UserCredentialsForDemoEmail credentials) {
        m_username = credentials.getUsername();
        if (!isEmptyText(credentials.password)) {
            m_password = credentials.password;
        }
    }

    public void setRememberUser(boolean rememberUser) {
        m_rememberUser = rememberUser;
    }

    public LoadedTokenDataList getTokenList() {
        return m_tokenList;
    }

    public boolean hasSoftToken() {
        return m_tokenList != null && m_tokenList.hasSoftToken();
    }

    public boolean hasPermanentToken() {
        return m_tokenList != null && m_tokenList.hasPermToken();
    }

    public boolean hasTstToken() {
        return m_tokenList != null && m_tokenList.hasTstToken();
    }

    /** The stored token the login is made with when no soft token is used; null without tokens. */
    public LoadedTokenData getPreferredToken() {
        return m_tokenList == null ? null : m_tokenList.firstValue();
    }

    /** A device registered for this user: it holds the user's permanent token. */
    public boolean isSecureDevice() {
        return hasPermanentToken();
    }

    public boolean isPaperTrading() {
        return m_paperTrading;
    }

    /** The user name of the paper trading account: the user's name when the paper account is meant. */
    public String getPaperUserName() {
        return m_paperTrading ? m_username : null;
    }

    public boolean hasPaperUserName() {
        return !isEmptyText(getPaperUserName());
    }

    public AuthToken getAuthToken() {
        return m_authToken;
    }

    public void setAuthToken(AuthToken authToken) {
        m_authToken = authToken;
    }

    public String getSessionToken() {
        return m_sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        m_sessionToken = sessionToken;
    }

    public String getTempToken() {
        return m_tempToken;
    }

    public void setTempToken(String tempToken) {
        m_tempToken = tempToken;
    }

    /** The user name that an alias logged in under resolves to; none unless the login gives it. */
    public String getAliasUserName() {
        return m_aliasUserName;
    }

    /** The secondary user of the login; none unless the login gives it. */
    public String getSecondaryUser() {
        return m_secondaryUser;
    }

    /** A login again with the session token of an earlier login. */
    public boolean isRelogin() {
        return !isEmptyText(m_sessionToken);
    }

    /** A login authenticated through the mobile (soft) token. */
    public boolean isMobile() {
        return m_tokenList != null && m_tokenList.hasSoftToken();
    }

    /** A user of no production account: the demo user. */
    public boolean isTestUser() {
        return isDemo();
    }

    public boolean isDemo() {
        return DEMO_USER.equalsIgnoreCase(m_username);
    }

    /** A free (no-client) login: a user with an email as name and no stored token. */
    public boolean isFree() {
        return isValidEmail(m_username) && (m_tokenList == null || m_tokenList.isEmpty());
    }

    public static boolean isEmpty(LoginCredentials credentials) {
        return credentials == null
                || (isEmptyText(credentials.m_username) && (credentials.m_tokenList == null || credentials.m_tokenList.isEmpty()));
    }

    public static boolean isGuest(LoginCredentials credentials) {
        return credentials != null && GUEST_USER.equalsIgnoreCase(credentials.m_username);
    }

    public static boolean isDemo(LoginCredentials credentials) {
        return credentials != null && credentials.isDemo();
    }

    public static boolean isPaper(LoginCredentials credentials) {
        return credentials != null && credentials.m_paperTrading;
    }

    /** A production user who logs in to the paper trading account. */
    public static boolean isProdToPaper(LoginCredentials credentials) {
        return isPaper(credentials) && !credentials.isDemo();
    }

    /** The demo user shared by everyone, as against a demo made with one's email. */
    public static boolean isSharedDemoUser(LoginCredentials credentials) {
        return credentials != null && credentials.isDemo() && !isValidEmail(credentials.m_username);
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /** Letters, digits and the few signs a user name may hold. */
    public static boolean isAllowedChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-' || c == '@';
    }

    public static boolean isAllowedString(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!isAllowedChar(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** A key of the cloud storage: a long hexadecimal string. */
    public static boolean isCloudKey(String key) {
        return key != null && CLOUD_KEY.matcher(key).matches();
    }

    /** The user name as sent in telemetry, so that it is not readable in the message. */
    public static String encodeUserName(String userName) {
        return userName == null ? null : Base64.encodeToString(userName.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeUserName(String encoded) {
        return encoded == null ? null : new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /** Keeps a secret out of plain sight in memory; reveal gives it back. */
    public static String protect(String value) {
        return value == null ? null : Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String reveal(String protectedValue) {
        return protectedValue == null ? null : new String(Base64.decode(protectedValue, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    private static boolean isEmptyText(String text) {
        return text == null || text.isEmpty();
    }

    @Override
    public String toString() {
        return "LoginCredentials[" + (m_paperTrading ? "paper " : "") + (isDemo() ? "demo" : "user") + "]";
    }
}
