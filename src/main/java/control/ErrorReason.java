/*
 * Describes why a login or connection failed: each instance carries a numeric code, a message
 * shown to the user (translated for the shared constants), a detail text handed to AuthError, and
 * a retry flag. The shared constants cover fixed cases, while fromAuthError maps an authentication
 * protocol error code to one of them or to a fresh instance. Whether a failure may be retried is
 * decided by isRetryable from the flag, the code and the message together.
 */
package control;

import app.text.AuthError;
import com.connection.auth2.AuthenticationProtocol;

import static app.locale.LocalizedStrings.authError;
import static app.locale.LocalizedStrings.certificateExpired;
import static app.locale.LocalizedStrings.certificateNotYetValid;
import static app.locale.LocalizedStrings.connectionLost;
import static app.locale.LocalizedStrings.disconnectedByConcurrent;
import static app.locale.LocalizedStrings.expressLoginFailed;
import static app.locale.LocalizedStrings.incorrectSecurityCode;
import static app.locale.LocalizedStrings.invalidUsrOrPwd;
import static app.locale.LocalizedStrings.loginFailed;
import static app.locale.LocalizedStrings.secureCodeCardExpired;
import static app.locale.LocalizedStrings.translate;
import static app.locale.LocalizedStrings.tstLoginFailed;
import static app.locale.LocalizedStrings.unableToEstablishSecureConnect;
import static app.locale.LocalizedStrings.unknownError;
import static app.text.CommonUtils2.isEmptyText;
import static utils.CommonUtils2.logErrorMessage;

public class ErrorReason extends AuthError {

    /**
     * Only one input to isRetryable; a true flag still yields false for code 90 or an empty
     * message.
     */
    public final boolean retryable;
    /**
     * Set only from the fifth constructor argument, so it is null for every constructor that does
     * not pass one; the detail text goes to AuthError instead.
     */
    public final String extra;

    /**
     * Codes 90 and 91 have empty messages and a false flag, so they are never retryable; every
     * constant built with three arguments has the retry flag set.
     */
    public static final ErrorReason SILENT = new ErrorReason(90, "", "silent", false);
    /** The user logged out on purpose: nothing to report, nothing to retry. */
    public static final ErrorReason LOGGED_OUT = new ErrorReason(91, "", "logged out", false);
    public static final ErrorReason UNKNOWN = new ErrorReason(100, translate(unknownError), "unknown");

    public static final ErrorReason READ_ONLY_FAILED = new ErrorReason(200, translate(expressLoginFailed), "read-only failed");
    public static final ErrorReason TST_FAILED = new ErrorReason(201, translate(tstLoginFailed), "TST failed");

    public static final ErrorReason GENERAL_LOGIN_FAILED = new ErrorReason(301, translate(loginFailed), "General Login Failed");
    public static final ErrorReason MISSING_PASSWORD = new ErrorReason(302, translate(loginFailed), "missing password");
    public static final ErrorReason INVALID_USER_OR_PWD = new ErrorReason(300, translate(invalidUsrOrPwd), "invalid username or pwd");
    public static final ErrorReason DISCONNECTED_CONCURRENT = new ErrorReason(400, translate(disconnectedByConcurrent), "disconnected by concurrent session");

    public static final ErrorReason CONNECTION_LOST = new ErrorReason(500, translate(connectionLost), "connection lost");
    public static final ErrorReason SECURE_CONNECT_FAILED = new ErrorReason(510, translate(unableToEstablishSecureConnect), "secure connect failed");
    public static final ErrorReason CERTIFICATE_NOT_VALID = new ErrorReason(520, translate(certificateNotYetValid), "certificate is not valid");
    public static final ErrorReason CERTIFICATE_EXPIRED = new ErrorReason(530, translate(certificateExpired), "certificate expired");

    /**
     * Without an AuthError it falls back to the code and detail of UNKNOWN; the message is the
     * extra text followed by the AuthError's message. For example, a null code with extra "net: "
     * gives code 100, message "net: " and detail "unknown".
     */
    public ErrorReason(AuthError code, String extra) {
        this(code != null? code.getCode() : UNKNOWN.getCode(), extra + (code != null ? code.getMessage() : ""), (code != null ? code : UNKNOWN).getDetail(), true);
    }

    /**
     * A null code throws NullPointerException at the switch. SILENT and TST_LOGIN_FAILED both give
     * the SILENT constant, not TST_FAILED; the three cases that build new instances get code 100
     * and a set retry flag; any other code is logged and gives UNKNOWN.
     */
    public static ErrorReason fromAuthError(AuthenticationProtocol.AuthenticationErrorCode code) {
        switch (code) {
            case DISCONNECTED_BY_CONCURRENT:
                return DISCONNECTED_CONCURRENT;
            case READ_ONLY_LOGIN_FAILED:
                return READ_ONLY_FAILED;
            case SILENT:
            case TST_LOGIN_FAILED:
                return SILENT;
            case INCORRECT_SECURITY_CODE:
                return new ErrorReason(translate(incorrectSecurityCode), "auth:incorrect security code");
            case SECURE_CODE_CARD_HAS_EXPIRED:
                return new ErrorReason(translate(secureCodeCardExpired), "auth:security code card hs expired");
            case INTERNAL_ERROR:
                return new ErrorReason(translate(authError), "auth:internal error");
        }
        logErrorMessage("ErrorReason: unknown error code=" + code);
        return UNKNOWN;
    }

    @Override
    public boolean isRetryable() {
        // For example, new ErrorReason("timeout") gives code 100, message "timeout" and a set
        // flag, so it is retryable; SILENT fails both the code test and the message test.
        return retryable && getCode() != SILENT.getCode() && !isEmptyText(getMessage());
    }

    @Override
    public String getExtra() {
        return extra;
    }

    public ErrorReason(String extra) {
        this(100, extra, extra, true);
    }

    public ErrorReason(String message, String extra) {
        this(100, message, extra, true);
    }

    public ErrorReason(int code, String message, String extra) {
        this(code, message, extra, true);
    }

    public ErrorReason(int code, String message, String extra, boolean retryable) {
        this(code, message, extra, retryable, null);
    }

    public ErrorReason(int code, String message, String extra, boolean retryable, String extraMessage) {
        super(code, message, extra);
        this.retryable = retryable;
        this.extra = extraMessage;
    }


}
