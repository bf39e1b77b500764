package app.holders;

import app.platform.SubscriptionManager;
import app.quotes2.QuotesSubscription;

/**
 * Gives the quotes page that is current: the main screen's quotes panel, or null when none exists.
 */
public class QuotesSubscriptionHolder {

    public static QuotesSubscription current() {
        return SubscriptionManager.getPrimaryPanel();
    }
}
