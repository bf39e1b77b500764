/*
 * Defines the disconnect reasons as shared constants. Each is a StatusResult that holds a numeric
 * code and a lower-case text key, with codes running from 1 to 40 and no gaps. Callers can compare
 * a reason with these constants by reference. The string form is the text key alone, so logs and
 * string joins show the key, not the code.
 */
package control;

import app.text.StatusResult;

public class DisconnectReason extends StatusResult{

    /**
     * Codes are unique within this class and run 1 to 40 in order, so a new constant takes 41.
     * Nothing here checks uniqueness, so a repeated code would not be caught by this class.
     */
    public static final DisconnectReason REGULAR = new DisconnectReason( 1, "regular"  );
    public static final DisconnectReason AUTO_LOGOUT = new DisconnectReason( 2, "auto_logout"  );
    public static final DisconnectReason AUTH_ERROR = new DisconnectReason( 3, "auth_error"  );
    public static final DisconnectReason ERROR = new DisconnectReason( 4, "error"  );
    public static final DisconnectReason COMPETITION_CANCELL = new DisconnectReason( 5, "competition_cancell"  );
    public static final DisconnectReason MESSAGE_TIMEOUT = new DisconnectReason( 6, "message_timeout"  );
    public static final DisconnectReason INTERRUPTED = new DisconnectReason( 7, "interrupted"  );
    public static final DisconnectReason SSL_SWITCH = new DisconnectReason( 8,  "ssl_switch" );
    public static final DisconnectReason PDF_NOT_ALLOWED = new DisconnectReason( 9,  "pdf_not_allowed" );
    public static final DisconnectReason TST_ST_EXPIRED = new DisconnectReason( 10,  "tst_st_expired" );

    /**
     * Codes 11 to 16 are the reasons whose names end in startup_mode, with webapp_requested placed
     * at 12 among them.
     */
    public static final DisconnectReason EMAIL_VERIFY_STARTUP_MODE = new DisconnectReason( 11,  "email_verify_startup_mode" );
    public static final DisconnectReason WEBAPP_REQUESTED = new DisconnectReason( 12,  "webapp_requested" );
    public static final DisconnectReason DEPOSIT_FUNDS_STARTUP_MODE = new DisconnectReason( 13,  "deposit_funds_startup_mode" );
    public static final DisconnectReason FINISH_APPLICATION_STARTUP_MODE = new DisconnectReason( 14,  "finish_application_startup_mode" );
    public static final DisconnectReason FINISH_OTHER_SSO_STARTUP_MODE = new DisconnectReason( 15,  "finish_other_sso_startup_mode" );
    public static final DisconnectReason OPTION_EXPIRATION_STARTUP_MODE = new DisconnectReason( 16,  "option_expiration_startup_mode" );

    /**
     * A text key need not equal the lower-cased constant name, as with code 17. Code that looks a
     * reason up by text must use the exact string passed to the constructor, not one built from
     * the name.
     */
    public static final DisconnectReason PROMOTION_NOTIFICATION = new DisconnectReason( 17,  "promotion_notofocation" );
    public static final DisconnectReason NO_LOGOFF_MESSAGE_TO_CCP = new DisconnectReason( 18,  "no_logoff_message_to_ccp" );

    /**
     * Codes 19 to 40 cover the login, logout, reset, soft-token, competition, SSL and sign-up
     * cases. This class gives them no behaviour beyond a code and a text.
     */
    public static final DisconnectReason LOGIN = new DisconnectReason( 19, "login" );
    public static final DisconnectReason LOGIN_ERROR = new DisconnectReason( 20, "login_error" );
    public static final DisconnectReason LOGIN_CANCELLED = new DisconnectReason( 21, "login_cancelled" );
    public static final DisconnectReason LOGOUT = new DisconnectReason( 22, "logout" );
    public static final DisconnectReason LOGOUT_KEEP_TOKENS = new DisconnectReason( 23, "logout_keep_tokens" );
    public static final DisconnectReason EXPLICIT_LOGOUT = new DisconnectReason( 24, "explicit_logout" );
    public static final DisconnectReason PLAIN_LOGOUT = new DisconnectReason( 25, "plain_logout" );
    public static final DisconnectReason QUIET_LOGOUT = new DisconnectReason( 26, "quiet_logout" );
    public static final DisconnectReason QUIET_RELOGIN = new DisconnectReason( 27, "quiet_relogin" );
    public static final DisconnectReason RELOGIN = new DisconnectReason( 28, "relogin" );
    public static final DisconnectReason NO_RELOGIN = new DisconnectReason( 29, "no_relogin" );
    public static final DisconnectReason RESET = new DisconnectReason( 30, "reset" );
    public static final DisconnectReason READ_ONLY_LOGOUT = new DisconnectReason( 31, "read_only_logout" );
    public static final DisconnectReason READ_ONLY_RESET = new DisconnectReason( 32, "read_only_reset" );
    public static final DisconnectReason SOFT_TOKEN_LOGOUT = new DisconnectReason( 33, "soft_token_logout" );
    public static final DisconnectReason SOFT_TOKEN_RESET = new DisconnectReason( 34, "soft_token_reset" );
    public static final DisconnectReason SOFT_TOKEN_EXPIRED = new DisconnectReason( 35, "soft_token_expired" );
    public static final DisconnectReason SOFT_TOKEN_REVOKED = new DisconnectReason( 36, "soft_token_revoked" );
    public static final DisconnectReason AUTH_FAILED = new DisconnectReason( 37, "auth_failed" );
    public static final DisconnectReason COMPETITION = new DisconnectReason( 38, "competition" );
    public static final DisconnectReason USE_SSL = new DisconnectReason( 39, "use_ssl" );
    public static final DisconnectReason SIGN_UP = new DisconnectReason( 40, "sign_up" );

    /**
     * The constructor is public, so other code can make reasons outside this list. Such an
     * instance is a different object from every constant here, even when its code matches one, so
     * a reference comparison with == fails.
     */
    public DisconnectReason( final int msgCode, final String msg ){
        super( msgCode, msg );
    }

    /**
     * Delegates to the inherited getMessage, so the numeric code does not appear in the string
     * form.
     */
    @Override
    public String toString() {
        return getMessage();
    }
}
