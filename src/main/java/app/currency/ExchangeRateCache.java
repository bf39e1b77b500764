/*
 * Caches currency exchange rates for five minutes and merges concurrent requests for a pair into
 * one outgoing message. requestRate checks freshness, then joins a pending
 * ExchangeRateSubscription or creates one through createRequest, which sends it via Control.
 * onRateResponse or onRequestError then stores the rates, notifies the queued callbacks and drops
 * the pending entry. Rates are keyed by conid, and pending requests by symbol.
 */
package app.currency;

import control.Control;
import common.BaseUtils;
import utils.Callback;
import utils.CommonUtils2;
import utils.PairData;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class ExchangeRateCache {

    /**
     * An entry stamped at time T expires once the clock passes T + 300000 ms.
     */
    public static final long CACHE_TTL_MILLIS = TimeUnit.MINUTES.toMillis(5);

    public static final ExchangeRateCache INSTANCE = new ExchangeRateCache();

    /**
     * An entry exists only from createRequest until the response or error that removes it.
     */
    public final Map<String, ExchangeRateSubscription> requests = new ConcurrentHashMap<>();

    public final Map<String, RateEntry> rates = new ConcurrentHashMap<>();

    /**
     * Null rates are ignored, so a missing value never overwrites a cached one.
     */
    public final void putRate(String conid, Double rate) {
        if (rate != null) {
            rates.put(conid, new RateEntry(roundRate(rate), System.currentTimeMillis()));
        }
    }

    /**
     * Only pending requests are dropped; cached rates stay until their TTL runs out.
     */
    public void clear() {
        requests.clear();
    }

    public double getRate(CurrencyPair selectedPair, CashBalance balance) {
        RateEntry entry = rates.get(selectedPair.getConid());
        if (balance == null || entry == null) {
            return 0;
        }
        Double rate = entry.getRate();
        // If the balance is held in the quote currency the rate is inverted, e.g. a stored 1.25
        // yields 0.8.
        return BaseUtils.equalStrings(selectedPair.getQuoteCurrency(), balance.getName()) ? 1 / rate : rate;
    }

    public boolean hasRequest(String currency) {
        return requests.containsKey(currency);
    }

    public final boolean isExpired(String conid) {
        RateEntry entry = rates.get(conid);
        if (entry == null) {
            return true;
        }

        return (entry.getTimestamp() + CACHE_TTL_MILLIS) < System.currentTimeMillis();
    }

    /**
     * Request exchange rate for currency pair
     */
    public void requestRate(CurrencyPair selectedPair, CurrencyPair counterPair, RateCallback callback) {
        // When every requested pair is still fresh, no message is sent and the callback gets
        // onUnavailable instead of a value.
        if (!isExpired(selectedPair.getConid()) && (counterPair == null || !isExpired(counterPair.getConid()))) {
            callback.onUnavailable();
            return;
        }

        ExchangeRateSubscription data;
        // Locking the map makes lookup-or-create atomic, so callers asking for the same symbol
        // share one subscription.
        synchronized (requests) {
            data = requests.get(selectedPair.getSymbol());
            if (data == null) {
                data = createRequest(selectedPair, counterPair);
            }
        }

        // onRateResponse sets the flag and notifies under the same monitor, so a callback is
        // either queued before notification or sees the flag already set.
        synchronized (data.getLoaded()) {
            if (!data.getLoaded().get()) {
                if (callback != null) {
                    data.addListener(callback);
                }
                return;
            }
        }

        if (callback != null) {
            callback.onSuccess(data.getRate());
        }
    }

    /**
     * Round rate to 4 decimal places
     */
    public final double roundRate(double rate) {
        // Example: 1.234567 becomes 12345.67, rounds to 12346 and gives 1.2346.
        return Math.round(rate * 10000.0) / 10000.0;
    }

    public final ExchangeRateSubscription createRequest(CurrencyPair selectedPair, CurrencyPair counterPair) {
        ExchangeRateSubscription dataHolder = new ExchangeRateSubscription(this, selectedPair, counterPair);
        requests.put(selectedPair.getSymbol(), dataHolder);

        Control.getInstance().sendMessage(ExchangeRateRequest.forPair(
                selectedPair.getBaseCurrency(), selectedPair.getQuoteCurrency()), dataHolder);

        return dataHolder;
    }

    public void onRateResponse(ExchangeRateSubscription dataHolder) {
        Double rate = dataHolder.getRate();
        putRate(dataHolder.getPair().getConid(), rate);

        if (dataHolder.getInversePair() != null) {
            Double inverseRate = dataHolder.getInverseRate();
            putRate(dataHolder.getInversePair().getConid(), inverseRate);
        }

        synchronized (dataHolder.getLoaded()) {
            dataHolder.getLoaded().set(true);
            for (RateCallback listener : dataHolder.getListeners()) {
                listener.onSuccess(dataHolder.getRate());
            }
        }

        // Until this removal, a late requestRate still receives this rate directly; after it, a
        // stale lookup sends a new request.
        requests.remove(dataHolder.getPair().getSymbol());
    }

    /**
     * The loaded flag stays false and the entry is dropped, so a later call retries.
     */
    public void onRequestError(ExchangeRateSubscription dataHolder, String message) {
        for (RateCallback listener : dataHolder.getListeners()) {
            listener.onError(message);
        }

        requests.remove(dataHolder.getPair().getSymbol());

        CommonUtils2.logErrorMessage("Exchange Rates error response received, error: " + message);
    }

    public static abstract class RateCallback implements Callback<Double> {

        abstract public void onUnavailable();
    }

    /**
     * Rate entry keeps rate and timestamp (when it was received)
     */
    public static class RateEntry extends PairData<Double, Long> {

        public RateEntry(Double rate, Long timestamp) {
            super(rate, timestamp);
        }

        /**
         * Both getters throw NullPointerException if a null value was stored.
         */
        public Double getRate() {
            return Objects.requireNonNull(valOne);
        }

        public Long getTimestamp() {
            return Objects.requireNonNull(valTwo);
        }
    }
}
