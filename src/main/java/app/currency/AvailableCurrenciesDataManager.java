package app.currency;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import control.Control;

import app.text.tags.FixTags;

import utils.Callback;
import utils.CommonUtils2;

/**
 * AvailableCurrenciesDataManager contains all available currency pairs that will be requested
 * via AvailableCurrenciesRequest. On a response this class will cache this information to give access to pairs
 * without repeated requests.
 *
 * This class will also keep track of currently pending message requests, so using requestPairs/requestPairsFor will
 * send requests out and keep track of them to cache on response. Only pairs that are not cached will
 * be requested and their callbacks will be notified when their responses all come back.
 */
public class AvailableCurrenciesDataManager {
    public static final AvailableCurrenciesDataManager INSTANCE = new AvailableCurrenciesDataManager();
    public static final AvailableCurrenciesDataManager instance = INSTANCE;
    public static final int[] currencyTags = new int[]{FixTags.SYMBOL.getId()};
    public final Map<String, List<CurrencyPair>> pairsByCurrency = new ConcurrentHashMap<>();
    public final Map<String, AvailableCurrenciesSubscription> pendingRequests = new ConcurrentHashMap<>();

    public String baseCurrency;

    /**
     * Returns the live map, and callers' changes affect the cache.
     */
    public Map<String, List<CurrencyPair>> getPairsByCurrency() {
        return pairsByCurrency;
    }

    public String getBaseCurrency() {
        return baseCurrency;
    }

    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    /**
     * Cached pairs survive a reset; only pending requests and the base currency are dropped.
     */
    public void reset() {
        pendingRequests.clear();
        this.baseCurrency = null;
    }

    public void requestPairs(String currency, PairsCallback callback) {
        List<CurrencyPair> pairs;
        // "BASE_CURRENCY" is a placeholder key. It hits the cache only once a base currency is
        // known, and still requests under the placeholder key otherwise.
        if (CommonUtils2.equalStrings("BASE_CURRENCY", currency)) {
            pairs =  CommonUtils2.isNotEmpty(baseCurrency) ? pairsByCurrency.get(baseCurrency) : null;
        } else {
            pairs = pairsByCurrency.get(currency);
        }
        if (pairs != null) {
            callback.onSuccess(pairs);
            return;
        }
        AvailableCurrenciesSubscription pending;
        synchronized (pendingRequests) {
            pending = pendingRequests.get(currency);
            if (pending == null) {
                pending = createRequest(currency, null);
            }
        }
        // Locking on loaded pairs with the set in the response path. A callback either queues
        // before completion or sees the finished result, never neither.
        synchronized (pending.getLoaded()) {
            if (!pending.getLoaded().get()) {
                pending.addWaiter(callback);
                return;
            }
        }
        // Reached only when the request already finished. On error that result is null, so the
        // callback gets null pairs.
        callback.onSuccess(pending.getPairs());
    }

    public void requestBaseCurrencyPairs(PairsCallback callback) {
        requestPairs("BASE_CURRENCY", callback);
    }

    public boolean hasBaseCurrency() {
        return CommonUtils2.isNotEmpty(baseCurrency);
    }

    public boolean isPending(AvailableCurrenciesSubscription pending) {
        return pendingRequests.containsKey(pending.getKey());
    }

    public void handleError(AvailableCurrenciesSubscription pending, String error) {
        for (PairsCallback waiter : pending.getWaiters()) {
            waiter.onError(error);
        }
        pending.getWaiters().clear();
        pendingRequests.remove(pending.getKey());
        CommonUtils2.logErrorMessage("Available Currencies error response received, error: " + error);
    }

    public void handleResponse(AvailableCurrenciesSubscription pending) {
        // a base currency request answered with a single currency names the base currency
        List<String> currencies = pending.getCurrencies();
        // The base currency is learned only when the placeholder request returns exactly one
        // currency. For example, a single returned "USD" makes "USD" the base.
        if (CommonUtils2.equalStrings(pending.getKey(), "BASE_CURRENCY") && currencies.size() == 1) {
            baseCurrency = currencies.get(0);
        }
        // Go through each currency.
		for (String currency : pending.getCurrencies()) {
            // Collect pairs for currency.
			List<CurrencyPair> currencyPairs = new ArrayList<>();
			// A pair is stored under each currency it contains. For example, "EUR.USD" lands under
			// both EUR and USD when both were returned.
			for (CurrencyPair pair : pending.getPairs()) {
				// Check if pair is valid for this currency and store if it does.
                if (pair.matchesCurrency(currency)) {
                    currencyPairs.add(pair);
				}
			}
			getPairsByCurrency().put(currency, currencyPairs);
		}
        for (PairsCallback pending1 : pending.getWaiters()) {
            pending1.onSuccess(pending.getPairs());
        }
        pendingRequests.remove(pending.getKey());
    }

    /**
     * The caller's list is changed: cached currencies are removed from it, and iterating backwards
     * keeps the indexes valid while removing.
     */
    public void requestPairsFor(ArrayList<String> currencies, PairsCallback callback) {
        List<CurrencyPair> pairs = new ArrayList<>();
        for (int i = currencies.size() - 1; i >= 0; i--) {
            String currency = currencies.get(i);
            if (pairsByCurrency.containsKey(currency)) {
                pairs.addAll(pairsByCurrency.get(currency));
                currencies.remove(i);
            }
        }
        if (currencies.isEmpty()) {
            callback.onSuccess(pairs);
            return;
        }
        // Uncached currencies are joined into one key, for example ["GBP","JPY"] gives "GBP,JPY".
        // A different order makes a separate request.
        String key = CommonUtils2.joinList(currencies, ",");
        // Callers whose cached currencies differ may share the request, so each caller's own
        // cached pairs are added to the fetched ones.
        PairsCallback withCached = new PairsCallback() {
            @Override
            public void onSuccess(List<CurrencyPair> fetched) {
                List<CurrencyPair> all = new ArrayList<>(fetched);
                all.addAll(pairs);
                callback.onSuccess(all);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        };
        AvailableCurrenciesSubscription pending;
        synchronized (pendingRequests) {
            pending = pendingRequests.get(key);
            if (pending == null) {
                pending = createRequest(key, null);
            }
        }
        synchronized (pending.getLoaded()) {
            if (!pending.getLoaded().get()) {
                if (callback != null) {
                    pending.addWaiter(withCached);
                }
                return;
            }
        }
        if (callback != null) {
            withCached.onSuccess(pending.getPairs());
        }
    }

    /**
     * The request is registered before sending, so a fast response passes the isPending check.
     */
    public final AvailableCurrenciesSubscription createRequest(String key, List<CurrencyPair> pairs) {
        AvailableCurrenciesSubscription request = new AvailableCurrenciesSubscription(this, key, pairs);
        pendingRequests.put(key, request);
        Control.getInstance().sendMessage(AvailableCurrenciesRequest.forCurrency(key), request);
        return request;
    }

    public static abstract class PairsCallback implements Callback<List<CurrencyPair>> {

    }
}
