/*
 * Waits for one exchange-rate reply on behalf of ExchangeRateCache. onResponse reads the rate tag,
 * marks the subscription loaded and calls the cache's onRateResponse. onError marks it loaded and
 * calls onRequestError. Both then clear the listeners.
 */
package app.currency;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.message.MessageProxy;

import request.RequestCallback;

import app.text.tags.FixTags;

import utils.CommonUtils2;

public class ExchangeRateSubscription extends RequestCallback {
    public final AtomicBoolean loaded = new AtomicBoolean(false);
    public final List<ExchangeRateCache.RateCallback> listeners = new CopyOnWriteArrayList<>();
    public ExchangeRateCache manager;
    public Double rate;
    /**
     * The requested pair; its symbol is what hasRequest is checked against.
     */
    public CurrencyPair pair;
    public CurrencyPair inversePair;

    public ExchangeRateSubscription(ExchangeRateCache cache, CurrencyPair pair, CurrencyPair inversePair) {
        this.manager = cache;
        this.pair = pair;
        this.inversePair = inversePair;
    }

    public void addListener(ExchangeRateCache.RateCallback listener) {
        listeners.add(listener);
    }

    public Double getRate() {
        return rate;
    }

    public List<ExchangeRateCache.RateCallback> getListeners() {
        return listeners;
    }

    public Double getInverseRate() {
        // The reciprocal of the received rate, so 1.25 gives 0.8; it has a value only after a
        // response has set rate.
        return 1 / this.rate;
    }

    public CurrencyPair getInversePair() {
        return inversePair;
    }

    public CurrencyPair getPair() {
        return pair;
    }

    public AtomicBoolean getLoaded() {
        return loaded;
    }

    @Override
    public void onError(String error) {
        loaded.set(true);
        manager.onRequestError(this, error);
        listeners.clear();
    }

    @Override
    public void onResponse(MessageProxy msg) {
        // Replies for a symbol the cache no longer tracks are dropped.
        if (!manager.hasRequest(pair.getSymbol())) {
            CommonUtils2.logWarning("Ignoring Exchange Rates message as the command has been removed from AvailableCurrenciesDataManager.");
            return;
        }
        Double rate = FixTags.EXCHANGE_RATE.readValue(msg.getParsedMessage());
        this.rate = rate;
        loaded.set(true);
        manager.onRateResponse(this);
        // The listeners are cleared after the cache call, so the cache still sees them during
        // onRateResponse.
        listeners.clear();
    }

}
