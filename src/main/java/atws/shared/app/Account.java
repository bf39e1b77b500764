package atws.shared.app;

import atws.shared.persistent.TwsPersistentSettings;

import authtoken.PaidLoginCallback;

import control.Record;

import login.LoginCredentials;

/**
 * The user's account at login: routes the credentials typed on the login screen, with the user's
 * stored tokens, to the login.
 */
public class Account {
    private static final Account s_instance = new Account();

    public static Account getInstance() {
        return s_instance;
    }

    /**
     * Whether the chart trader may place orders for the record's account: not in a read-only
     * session, where no order can be sent.
     */
    public static boolean isAccountAllowed(Record record) {
        BaseClient client = BaseClient.getInstance();
        return record != null && (client == null || !client.isReadOnly());
    }

    /** Hands the typed credentials and the stored tokens on to the callback as the login credentials. */
    public void routeTokenRequest(PaidLoginCallback callback) {
        callback.onLogin(new LoginCredentials(callback.getUsername(), callback.getPassword(), callback.getUserTokens(),
                TwsPersistentSettings.instance.isPaperTrading()));
    }
}
