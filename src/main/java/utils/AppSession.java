/*
 * Static facade that forwards every call to the one AppServices instance held in the shared
 * delegate field, so setDelegate must run before any other method here. The facade's method names
 * do not match the delegate methods they call (isTrading forwards to isLoggedIn, isServer to
 * hasTaxBasisAccess), so go by the forwarding line, not the facade name. The only logic of its own
 * is getBrandName, which combines three delegate flags into one label.
 */
package utils;

import com.connection.auth2.EncryptionKeyPair;
import control.TifItem;
import control.LoginTelemetryManager;
import login.LoginCredentials;

public class AppSession {

    public static boolean ready;
    public static AppServices delegate;

    public static boolean isPrimary() {
        return delegate.isAvailable();
    }

    public static boolean isOnline() {
        return delegate.isConnected();
    }

    /**
     * Precedence traced: the partner flag wins whenever it is true, giving "Partner Brokerage".
     * With partner false, the trading flag gives "GLOBAL". With trading and partner both false,
     * the impact flag gives "IMPACT". With all three false the result is "Example Trader". So
     * impact=true together with trading=true yields "GLOBAL", not "IMPACT".
     */
    public static String getBrandName() {
        boolean isImpactBrand = isImpact();
        boolean isTradingBrand = isTrading();
        boolean isPartnerBrand = isPartner();

        if (isImpactBrand && !isTradingBrand && !isPartnerBrand) {
            return "IMPACT";
        }
        if (isTradingBrand && !isPartnerBrand) {
            return "GLOBAL";
        }
        return isPartnerBrand ? "Partner Brokerage" : "Example Trader";
    }

    public static AppServicesListener getCurrentItem() {
        return delegate.getListener();
    }

    public static void setCurrentItem(AppServicesListener newItem) {
        delegate.setListener(newItem);
    }

    public static String formatItem(EncryptionKeyPair item) {
        return delegate.decrypt(item);
    }

    public static EncryptionKeyPair findByName(String name) {
        return delegate.encrypt(name);
    }

    public static CharSequence getDisplay(String info) {
        return delegate.formatText(info);
    }

    public static void runLater(Runnable action) {
        delegate.runOnUiThread(action);
    }

    public static boolean isTrading() {
        return delegate.isLoggedIn();
    }

    public static boolean isPartner() {
        return delegate.isReady();
    }

    public static boolean isImpact() {
        return delegate.isFeatureEnabled();
    }

    public static boolean isAllowed(LoginCredentials credentials) {
        return delegate.isSessionValid(credentials);
    }

    public static void reset() {
        delegate.resetUserState();
    }

    public static LoginTelemetryManager getConfig() {
        return delegate.getSession();
    }

    public static TifItem getPrimaryAccount() {
        return delegate.getPortfolioState();
    }

    public static TifItem getSecondaryAccount() {
        return delegate.getTabState();
    }

    public static String getAccountName(String someName) {
        return delegate.sanitize(someName);
    }

    public static boolean isFlagged() {
        return delegate.isTradingEnabled();
    }

    public static void refresh() {
        delegate.logAbFeatures();
    }

    /**
     * Replaces the shared delegate for all callers. Every other method reads the field at call
     * time, so until this runs the field is null and any call throws NullPointerException.
     */
    public static void setDelegate(AppServices input) {
        delegate = input;
    }

    public static boolean isDemo() {
        return delegate.isSessionActive();
    }

    public static void setReady(boolean state) {
        delegate.setAppFlag(state);
    }

    public static boolean isServer() {
        return delegate.hasTaxBasisAccess();
    }

    public static String getServerName() {
        return delegate.getAccountId();
    }
}
