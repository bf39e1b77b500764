package utils;

import com.connection.auth2.EncryptionKeyPair;
import control.Account;
import control.LoginTelemetryManager;
import login.LoginCredentials;

/**
 * Static front for AppServices; setDelegate must run before any other call or they throw
 * NullPointerException.
 */
public class AppSession {

    /**
     * This field is never read or written here; setReady forwards to the delegate.
     */
    public static boolean ready;
    public static AppServices delegate;

    public static boolean isPrimary() {
        return delegate.isPrimary();
    }

    public static boolean isOnline() {
        return delegate.isOnline();
    }

    /**
     * Partner wins over trading, and trading over impact; with no flag set the default name is
     * returned.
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

    public static AlertHost getCurrentItem() {
        return delegate.getCurrentItem();
    }

    public static void setCurrentItem(AlertHost newItem) {
        delegate.setCurrentItem(newItem);
    }

    public static String formatItem(EncryptionKeyPair item) {
        return delegate.formatItem(item);
    }

    public static EncryptionKeyPair findByName(String name) {
        return delegate.findByName(name);
    }

    public static CharSequence getDisplay(String info) {
        return delegate.getDisplay(info);
    }

    public static void runLater(Runnable action) {
        delegate.runLater(action);
    }

    public static boolean isTrading() {
        return delegate.isTrading();
    }

    public static boolean isPartner() {
        return delegate.isPartner();
    }

    public static boolean isImpact() {
        return delegate.isImpact();
    }

    public static boolean isAllowed(LoginCredentials credentials) {
        return delegate.isAllowed(credentials);
    }

    public static void reset() {
        delegate.reset();
    }

    public static LoginTelemetryManager getConfig() {
        return delegate.getConfig();
    }

    public static Account getPrimaryAccount() {
        return delegate.getPrimaryAccount();
    }

    public static Account getSecondaryAccount() {
        return delegate.getSecondaryAccount();
    }

    public static String getAccountName(String someName) {
        return delegate.getAccountName(someName);
    }

    public static boolean isFlagged() {
        return delegate.isFlagged();
    }

    public static void refresh() {
        delegate.refresh();
    }

    public static void setDelegate(AppServices input) {
        delegate = input;
    }

    public static boolean isDemo() {
        return delegate.isDemo();
    }

    public static void setReady(boolean state) {
        delegate.setReady(state);
    }

    public static boolean isServer() {
        return delegate.isServer();
    }

    public static String getServerName() {
        return delegate.getServerName();
    }
}
