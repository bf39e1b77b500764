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
}
