package atws.shared.activity.login;

import android.content.Context;

import login.UserCredentialsForDemoEmail;

/**
 * Supplies what demo login needs from its UI host.
 */
public interface DemoLoginHost {
    /**
     @return a context for this host object.
     */
    Context context();

    /**
     Used to try a demo login.
     @return true if login can proceed.
     */
    boolean tryDemoLogin(final UserCredentialsForDemoEmail _userCredsDemoLogin, final DemoLoginLogic.UiProvider _demoLoginLsnr);

}
