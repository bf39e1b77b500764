package app.currency;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import control.Control;

import utils.Callback;
import utils.CommonUtils2;

/**
 * Data manager for CurrencyIncrement data.
 */
public class CurrencyIncrementDataManager {
    public static final CurrencyIncrementDataManager INSTANCE = new CurrencyIncrementDataManager();
    public Map<String, CurrencyIncrementSubscription> subscriptions = new ConcurrentHashMap<>();

    public void clear() {
        subscriptions.clear();
    }

    /**
     * Method that will check whether a request for a given currency is pending.
     *
     * @param currency the currency to check increments for
     * @return true if a request for the currency is pending, false otherwise
     */
    public boolean isSubscribed(String currency) {
        return subscriptions.containsKey(currency);
    }

    /**
     * Method that on an error response from the CurrencyIncrementRequest, will notify interested listeners of this error, remove
     * the waiting request and log an error.
     *
     * @param subscription the subscription for which we got an error.
     * @param error the error message that has been returned.
     */
    public void handleError(CurrencyIncrementSubscription subscription, String error) {
        for (IncrementCallback waiter : subscription.getWaiters()) {
            waiter.onError(error);
        }
        subscriptions.remove(subscription.getCurrency());
        CommonUtils2.logErrorMessage("Currency Increment error response received, error: " + error);
    }

    /**
     * Method that will handle updating this class on a valid CurrencyIncrementRequest response.
     *
     * @param subscription the subscription that has a response.
     */
    public void handleResponse(CurrencyIncrementSubscription subscription) {
        for (IncrementCallback waiter : subscription.getWaiters()) {
            waiter.onSuccess(subscription.getIncrement());
        }
        // The entry is removed once answered, so the increment is not cached: the next request
        // goes to the server again.
        subscriptions.remove(subscription.getCurrency());
    }

    /**
     * Callback used by increment requestors, so they are informed of the request results
     */
    public static abstract class IncrementCallback implements Callback<Integer> {

    }

    /**
     * Method that given a currency and a listener, will send out a CurrencyIncrementRequest unless one is already
     * pending. On completion, the given listener will be notified.
     *
     * @param currency the currency to request the increment for
     * @param listener the listener to receive request results
     */
    public void requestIncrement(String currency, IncrementCallback listener) {
        CurrencyIncrementSubscription sub;
        synchronized (subscriptions) {
            sub = subscriptions.get(currency);
            if (sub == null) {
                sub = createRequest(currency);
            }
        }
        // This lock pairs with the flag set in the response path, so a listener is either queued
        // or answered directly.
        synchronized (sub.getSubscribed()) {
            if (!sub.getSubscribed().get()) {
                if (listener != null) {
                    sub.addWaiter(listener);
                }
                return;
            }
        }
        if (listener != null) {
            listener.onSuccess(sub.getIncrement());
        }
    }

    public final CurrencyIncrementSubscription createRequest(String currency) {
        CurrencyIncrementSubscription subscription = new CurrencyIncrementSubscription(this, currency);
        subscriptions.put(currency, subscription);
        Control.getInstance().sendMessage(CurrencyIncrementRequest.forIncrement(currency), subscription);
        return subscription;
    }
}
