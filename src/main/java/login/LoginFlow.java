package login;

import app.platform.ClientController;
import app.platform.LoginSubscription;

/**
 * The login in progress: the login the login subscription keeps pending (for a retry, an
 * alternate or a relogin) until the session has started.
 */
public class LoginFlow {

    /** The session has started: the login subscription no longer keeps a pending login. */
    public static void clearPendingLogin() {
        LoginSubscription subscription = ClientController.getInstance().getLoginSubscription();
        if (subscription != null) {
            subscription.pendingLogin = null;
        }
    }
}
