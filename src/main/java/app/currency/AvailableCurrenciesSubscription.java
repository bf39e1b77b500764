/*
 * Receives the reply to one available-currencies request and hands it to
 * AvailableCurrenciesDataManager, which created it and keeps it in pendingRequests under its key.
 * onResponse parses the currencies and pairs. Then, under the loaded lock, it marks the request
 * loaded and lets the manager cache the result and notify waiters. The manager's requestPairs
 * takes the same lock, so a caller either joins the waiters before they are notified or reads the
 * pairs afterwards. onError marks the request loaded, and the manager fails it and drops it.
 */
package app.currency;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.message.FixParser;
import app.message.FixToken;
import app.message.MessageProxy;

import request.RequestCallback;

import app.text.tags.FixTags;

import utils.CommonUtils2;
import utils.VectorList;

public class AvailableCurrenciesSubscription extends RequestCallback {
    public final AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * Appended to the parsed pairs when non-null; the manager's shown calls always pass null.
     */
    public final List<CurrencyPair> extraPairs;
    public List<AvailableCurrenciesDataManager.PairsCallback> waiters = new CopyOnWriteArrayList<>();
    public List<String> currencies;
    public AvailableCurrenciesDataManager manager;
    public List<CurrencyPair> pairs;
    /**
     * The pendingRequests key: one currency, "BASE_CURRENCY", or a comma-joined list of
     * currencies.
     */
    public String key;

    public AvailableCurrenciesSubscription(AvailableCurrenciesDataManager manager, String key,
                                           List<CurrencyPair> extraPairs) {
        this.manager = manager;
        this.key = key;
        this.extraPairs = extraPairs;
    }

    public void addWaiter(AvailableCurrenciesDataManager.PairsCallback pending) {
        waiters.add(pending);
    }

    @Override
    public void onError(String error) {
        loaded.set(true);
        manager.handleError(this, error);
    }

    @Override
    public void onResponse(MessageProxy msg) {
        // A request already removed from pendingRequests, by reset or by an earlier error, is not
        // parsed.
        if (!manager.isPending(this)) {
            CommonUtils2.logWarning("Ignoring Available Currencies message as the command has been removed from AvailableCurrenciesDataManager.");
            return;
        }
        currencies = new ArrayList<>();
        Iterator currencyFields = FixParser.splitGroupsByTags(new int[]{FixTags.CURRENCY.getId()}, msg.getMessage(), false).iterator();
        while (currencyFields.hasNext()) {
            // Only the first token of each group, the currency field, is read.
            FixToken field = (FixToken) ((VectorList) currencyFields.next()).get(0);
            currencies.add(field.getValue());
        }

        pairs = new ArrayList<>();
        Iterator pairFields = FixParser.splitGroupsByTags(AvailableCurrenciesDataManager.currencyTags, msg.getMessage(), false).iterator();
        while (pairFields.hasNext()) {
            CurrencyPair pair = CurrencyPair.parse((VectorList) pairFields.next());
            if (pair != null) {
                pairs.add(pair);
            }
        }
        if (extraPairs != null) {
            pairs.addAll(extraPairs);
        }
        synchronized (loaded) {
            loaded.set(true);
            manager.handleResponse(this);
            // The waiters were already notified by handleResponse; clearing only drops them.
            waiters.clear();
        }
    }

    public List<CurrencyPair> getPairs() {
        return pairs;
    }

    public List<AvailableCurrenciesDataManager.PairsCallback> getWaiters() {
        return waiters;
    }

    public List<String> getCurrencies() {
        return currencies;
    }

    public String getKey() {
        return key;
    }

    public AtomicBoolean getLoaded() {
        return loaded;
    }
}
