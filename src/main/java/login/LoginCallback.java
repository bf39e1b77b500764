package login;

import com.connection.auth2.MobileAuthParams;
import utils.CommonUtils2;

/**
 * Handles the login exchange of one login: the server's login replies (as a LoginListener) and
 * what the app asks of the running login.
 */
public interface LoginCallback extends LoginListener {

    /** The callback of a request whose replies need no handling (the logout): it only logs them. */
    LoginCallback NONE = new LoginListenerBase() {
        @Override
        public void changeDevice() {
            CommonUtils2.logWarning("LoginCallback.NONE: no login to change the device of");
        }

        @Override
        public void resume() {
            CommonUtils2.logWarning("LoginCallback.NONE: no login to resume");
        }
    };

    /** The parameters the login was sent with. */
    void setAuthParams(MobileAuthParams params);

    /** The user asks to authenticate with another device (second factor). */
    void changeDevice();

    /** Goes on with an authentication that was put aside. */
    void resume();

    /** The server asks to start the request again; the reason is given. By default nothing is done. */
    default void onRestart(String error) {
    }

    /** How long a request on this callback may take, in milliseconds; 0: no limit. */
    default long getTimeoutMs() {
        return 0;
    }

    /** The request was cancelled. By default nothing is done. */
    default void onCancel() {
    }

    /** The read-only access request failed with this message. By default nothing is done. */
    default void onAccessError(String message) {
    }

    /** A reply came that the callback does not recognise. By default nothing is done. */
    default void onUnrecognizedMessage(String message) {
    }

    /** The time of the request; -1: none. */
    default long getTimestamp() {
        return -1;
    }
}
