/*
 * Keeps the app's subscriptions: BaseSubscription objects are added, removed or cleared, one
 * SubscriptionKey serves as listener, and it exposes quotes, scanner, column and option chain
 * models.
 */
package app.navigation;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.combo.OptionChainView;

import app.orders.Controller;
import app.scanner.ScannerSubscriptionHost;
import app.scanner.SubscriptionHost;
import app.quotes2.QuotesSubscription;
import uisupport.ColumnsLayout;

public interface SubscriptionManager {

    QuotesSubscription quotesSubscription();

    SubscriptionHost getQuotesModel();

    SubscriptionKey getListener();

    ScannerSubscriptionHost getMarketDataModel();

    Controller getColumnModel(int id);
    void clearAll();

    /**
     * Builds from a SubscriptionKey, while setListener and getListener hold a separate key.
     */
    BaseSubscription<?> createSubscription(SubscriptionKey APP_LISTENER);

    void connect();

    OptionChainView getSelection();

    void removeSubscription(BaseSubscription<?> subscription);

    boolean isActive();

    void addSubscription(BaseSubscription<?> subscription);

    void setListener(SubscriptionKey appListener);



    ColumnsLayout getColumnsLayout();
}
