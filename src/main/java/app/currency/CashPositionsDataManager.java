/*
 * Holds the cash balances by currency name and the single server subscription that feeds them.
 * request() subscribes on first use and registers listeners. Each reply reaches handleResponse
 * through CashPositionsSubscription, which merges it into positions and passes the whole map to
 * every listener. A cash-type balance also sets AvailableCurrenciesDataManager's base currency.
 * reset() and refresh() both clear the map and drop the subscription.
 */
package app.currency;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import control.Control;

import utils.Callback;
import utils.CommonUtils2;

/**
 * DataManager class for cash positions.
 *
 * Contains and parses CashBalance objects.
 *
 * User should be able to find all positions within this class.
 */
public class CashPositionsDataManager {
    public static final CashPositionsDataManager INSTANCE = new CashPositionsDataManager();
    public final Map<String, CashBalance> positions = new ConcurrentHashMap<>();
    /**
     * The id returned by sendMessage; unsubscribe uses it to remove the command.
     */
    public String subscriptionId;
    public CashPositionsSubscription subscription;

    /**
     * Method that sets the relevant fields back to their original state.
     */
    public void reset() {
        unsubscribe();
        positions.clear();
    }

    public final void unsubscribe() {
        if (subscription != null) {
            Control.getInstance().removeCommand(subscriptionId);
            subscriptionId = null;
            Control.getInstance().unsetCommand(subscription);
            subscription = null;
        }
    }

    public boolean isSubscribed() {
        return subscription != null;
    }

    /**
     * With replaceAll, the map is rebuilt from positions1. Otherwise existing entries keep their
     * objects and take only the new balance, and unknown currencies are added. Example: held {USD,
     * EUR} and incoming {EUR 5, GBP 2} give EUR a balance of 5, leave USD unchanged and add GBP.
     * Matched entries are removed from positions1, so the caller's map is modified.
     */
    public final void mergePositions(Map<String, CashBalance> positions1, boolean replaceAll) {
        if (replaceAll) {
            positions.clear();
            for (Map.Entry<String, CashBalance> entry : positions1.entrySet()) {
                CashBalance balance = entry.getValue();
                resetBaseCurrencyIfCash(balance);
                positions.put(entry.getKey(), balance);
            }
        } else {
            for (Map.Entry<String, CashBalance> entry : positions.entrySet()) {
                String currency = entry.getKey();
                CashBalance parsed = positions1.get(currency);
                if (parsed != null) {
                    resetBaseCurrencyIfCash(parsed);
                    CashBalance pos = entry.getValue();
                    if (pos != null) {
                        pos.copyBalance(parsed);
                        positions1.remove(currency);
                    }
                }
            }
            if (!positions1.isEmpty()) {
                positions.putAll(positions1);
            }
        }
    }

    public void handleError(String error, List<PositionsCallback> listeners) {
        for (PositionsCallback callback : listeners) {
            callback.onError(error);
        }
        CommonUtils2.logErrorMessage("CashPositionsCommand error response received, error: " + error);
    }

    public void handleResponse(Map<String, CashBalance> positions1, boolean merge, CashPositionsSubscription subscription) {
        this.mergePositions(positions1, merge);
        for (PositionsCallback listener : subscription.getListeners()) {
            // Listeners get the live shared map, not a copy.
            listener.onSuccess(positions);
        }
    }

    public final CashPositionsSubscription subscribe(boolean shouldSubscribe) {
        CashPositionsSubscription subscription = shouldSubscribe ? new CashPositionsSubscription(this) : null;
        // Set before the request goes out: its answer can come before sendMessage returns.
        if (subscription != null) {
            this.subscription = subscription;
        }
        // With shouldSubscribe false, the message carries no new id and no callback.
        String subId = Control.getInstance().sendMessage(CashPositionsRequest.forCashPositions(shouldSubscribe), subscription);
        // A null id leaves the previous id in place.
        if (subId != null) {
            subscriptionId = subId;
        }
        return subscription;
    }


    public final void resetBaseCurrencyIfCash(CashBalance balance) {
        if (balance.isCashPosition()) {
            AvailableCurrenciesDataManager.INSTANCE.setBaseCurrency(balance.getName());
        }
    }

    /**
     * Method that given a callback for positions updates, will subscribe to the positions and process them,
     * storing them in the dataManager. On updates, the listener will be notified.
     *
     * @param listener the listener to receive updates.
     */
    public void request(PositionsCallback listener) {
        CashPositionsSubscription sub = subscription;
        if (sub == null) {
            // Only the first call subscribes; later calls reuse the stored subscription.
            subscription = sub = subscribe(true);
        }
        if (listener != null) {
            if (sub != null) {
                sub.addListener(listener);
            }
            // A late listener gets the cached positions at once instead of waiting for the next
            // reply.
            if (!positions.isEmpty()) {
                listener.onSuccess(positions);
            }
        }
    }

    public void refresh() {
        positions.clear();
        // Sends a one-off request, then drops the current subscription so that the next request()
        // subscribes anew.
        subscribe(false);
        unsubscribe();
    }

    public static abstract class PositionsCallback implements Callback<Map<String, CashBalance>> {

    }
}
