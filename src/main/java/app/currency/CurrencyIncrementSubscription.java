/*
 * Carries one currency-increment request for CurrencyIncrementDataManager, which keeps it in
 * subscriptions by currency until it is answered. onResponse stores the increment. Then, under the
 * subscribed lock that requestIncrement also takes, it marks the request done and lets the manager
 * notify the waiters and remove the request. onError marks the request done and reports the error.
 */
package app.currency;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.message.MessageProxy;

import request.RequestCallback;

import app.text.tags.FixTags;

import utils.CommonUtils2;

public class CurrencyIncrementSubscription extends RequestCallback {
    /**
     * Set once an answer or an error arrives; requestIncrement then returns increment directly
     * instead of queueing the listener.
     */
    public final AtomicBoolean subscribed = new AtomicBoolean(false);
    public final List<CurrencyIncrementDataManager.IncrementCallback> waiters = new CopyOnWriteArrayList<>();
    public CurrencyIncrementDataManager manager;

    public String currency;
    public Integer increment;

    public CurrencyIncrementSubscription(CurrencyIncrementDataManager currencyIncrementDataManager, String currency) {
        this.manager = currencyIncrementDataManager;
        this.currency = currency;
    }

    public void addWaiter(CurrencyIncrementDataManager.IncrementCallback pending) {
        waiters.add(pending);
    }

    @Override
    public void onError(String error) {
        subscribed.set(true);
        manager.handleError(this, error);
        // The manager has already notified the waiters; this only drops them.
        waiters.clear();
    }

    @Override
    public void onResponse(MessageProxy msg) {
        // Ignored once the manager no longer holds this currency, for example after clear().
        if (!manager.isSubscribed(currency)) {
            CommonUtils2.logWarning("Ignoring CurrencyIncrement message as the command has been removed from CurrencyIncrementDataManager.");
            return;
        }
        Integer increment = FixTags.INCREMENT.readValue(msg.getParsedMessage());
        this.increment = increment;
        synchronized (subscribed) {
            subscribed.set(true);
            manager.handleResponse(this);
            waiters.clear();
        }
    }

    public String getCurrency() {
        return currency;
    }

    public Integer getIncrement() {
        return increment;
    }

    public List<CurrencyIncrementDataManager.IncrementCallback> getWaiters() {
        return waiters;
    }

    public AtomicBoolean getSubscribed() {
        return subscribed;
    }
}
