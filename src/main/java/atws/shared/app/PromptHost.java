package atws.shared.app;

import android.app.Activity;

import bulletins.BulletinsHolder;

import atws.shared.activity.login.LoginAuthContext;
import atws.shared.activity.login.LoginProgressView;

import login.AuthController;
import login.LoginCredentials;
import login.LoginParams;

/**
 * Links the async managers to the current activity, the login flow and the UI thread.
 */
public interface PromptHost extends AuthController {
    /** Starts the REST (OAuth DH) authentication with the auth code of the API key login. */
    void startZenithAuth(String authCode);

    void startDemoLogin(LoginCredentials credentials);

    /*
        Returns current activity
    */
    Activity activity();

    BulletinsHolder getDialogHost();
    /** The FYI counter handler of the login session. */
    FyiCounterHandler createLoginListener();
    /** The user's auto-login choice. */
    AutoLoginSettings getAutoLoginSettings();
    LoginCredentials getLoginSetup();
    void setLoginHandler(LoginCredentials setup);
    LoginProgressView getLoginPanel();
    /** The authentication context of the login flow; none by default. */
    default LoginAuthContext getAuthContext() {
        return null;
    }
    /** Option chains open in the legacy chain screen from now on (the persistent flag is set). */
    default void showLegacyOptionChains() {
        atws.shared.persistent.TwsPersistentSettings.instance.setShowLegacyOptionChains(Boolean.TRUE);
    }
    void reconnect();
    boolean isDemoMode();
    // Returns the demo mail confirmation state for the given context key.
    UserDemoMailConfirmation.State getDemoMailState(final String contextKey);
    // Sets the demo mail confirmation.
    void setDemoMailConfirmation(final UserDemoMailConfirmation userDemoMailConfirmation);
    @Deprecated
    void runOnUiThread2(Runnable runnable);
    void onB2fRoClick();

    // ---- the login flow ----
    /** The login that is being made, or null. */
    LoginParams getLogin();
    /** Logs in again with the other (secondary) edition. */
    void startAlternateLogin(LoginParams login);
    void logout(boolean keepTokens);
    void onLogoutComplete();
    void onDsaLogout();
    /** Days until the password expires; -1 when it has expired. */
    void onPasswordExpiry(long days);
    void showContactUsPin();
    boolean isFarmFeatureEnabled();
    boolean isUserEligible();
    boolean isNoDefaultTrading();
    boolean isTradingRestricted();
    /** The connection of the session is secure. */
    boolean isSessionTrusted();
}
