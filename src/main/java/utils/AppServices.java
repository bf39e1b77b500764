package utils;

import com.connection.auth2.EncryptionKeyPair;

import control.LoginTelemetryManager;
import control.TifItem;
import login.LoginCredentials;

/**
 * The app's services that the shared code reaches through {@link AppSession}.
 */
public interface AppServices {

    String sanitize(String value);

    CharSequence formatText(String text);

    boolean isAvailable();

    EncryptionKeyPair encrypt(String content);

    String decrypt(EncryptionKeyPair keys);

    void logAbFeatures();

    void setListener(AppServicesListener listener);

    AppServicesListener getListener();

    // partner build
    boolean isReady();

    void setAppFlag(boolean tradingEnabled);

    boolean isTradingEnabled();

    boolean isConnected();

    boolean isSessionActive();

    boolean hasTaxBasisAccess();

    LoginTelemetryManager getSession();

    TifItem getTabState();

    TifItem getPortfolioState();

    String getAccountId();

    void resetUserState();

    // impact build
    boolean isFeatureEnabled();

    // first login of the user on this device
    boolean isSessionValid(LoginCredentials loginCredentials);

    // global trader build
    boolean isLoggedIn();

    void runOnUiThread(Runnable runnable);
}
