package control;

import app.text.AuthError;

import java.util.Hashtable;

/**
 * A login error that the login screens treat apart from the plain error text: the account is not
 * supported by this app (shown with its own title and description), or SSL is required.
 */
public class LoginErrorReason extends ErrorReason {
    /** The reasons by their code; a later reason with the same code replaces the earlier one. */
    public static final Hashtable<Integer, LoginErrorReason> BY_CODE = new Hashtable<Integer, LoginErrorReason>();

    /** The user has to log in over SSL: the reason the login listener reports for it. */
    public static final AuthError USE_SSL_REQUIRED = ApiError.NSE_SSL_REQUIRED;

    /**
     * The user has to log in again: the login screen logs out and reconnects with the pending
     * login instead of showing the text. Its code (303, next to the other login codes) is a
     * placeholder until the server's is known.
     */
    public static final AuthError RELOGIN_REQUIRED = new ErrorReason(303, "Relogin required", "relogin required", false);

    private final boolean m_unsupportedAccount;
    private final String m_title;

    public LoginErrorReason(int code, String title, String description, String detail, boolean unsupportedAccount) {
        super(code, description, detail, false);
        m_title = title;
        m_unsupportedAccount = unsupportedAccount;
        BY_CODE.put(code, this);
    }

    /** The reason of this code, or null when the code has no reason of its own. */
    public static LoginErrorReason fromCode(int code) {
        return BY_CODE.get(code);
    }

    public boolean isUnsupportedAccount() {
        return m_unsupportedAccount;
    }

    public String getTitle() {
        return m_title;
    }

    public String getDescription() {
        return getMessage();
    }
}
