/*
 * Persistent callback for the cash-positions subscription. Each reply is split into SYMBOL groups,
 * parsed into CashBalance objects keyed by name, and passed to
 * CashPositionsDataManager.handleResponse together with its full-refresh flag. Errors go to the
 * manager with the current listeners.
 */
package app.currency;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.message.FixParser;
import app.message.MessageProxy;

import command.PersistentCallback;
import request.RequestCallback;

import app.text.tags.FixTags;

import utils.CommonUtils2;
import utils.VectorList;

public class CashPositionsSubscription extends RequestCallback implements PersistentCallback {
    public List<CashPositionsDataManager.PositionsCallback> listeners = new CopyOnWriteArrayList<>();
    public CashPositionsDataManager manager;

    public CashPositionsSubscription(CashPositionsDataManager dataManager) {
        this.manager = dataManager;
    }

    public void addListener(CashPositionsDataManager.PositionsCallback listener) {
        listeners.add(listener);
    }

    public List<CashPositionsDataManager.PositionsCallback> getListeners() {
        return listeners;
    }

    @Override
    public void onError(String error) {
        manager.handleError(error, this.listeners);
        // Listeners are dropped after an error, so later replies notify none until addListener is
        // called again.
        listeners.clear();
    }

    @Override
    public void onResponse(MessageProxy msg) {
        // Replies that arrive after the manager has unsubscribed are ignored.
        if (!manager.isSubscribed()) {
            CommonUtils2.logWarning("Ignoring Cash Positions message as the command has been removed from AvailableCurrenciesDataManager.");
            return;
        }
        // True when the full-refresh tag is present; handleResponse then replaces all positions.
        boolean merge = FixTags.FULL_REFRESH.readValue(msg.getParsedMessage()) != null;
        Map<String, CashBalance> currencies = new HashMap<>();
        Iterator groups = FixParser.splitGroupsByTags(AvailableCurrenciesDataManager.currencyTags, msg.getMessage(), false).iterator();
        while (groups.hasNext()) {
            CashBalance balance = CashBalance.parse((VectorList) groups.next());
            if (balance != null) {
                // A group with a repeated currency name overwrites the earlier one; groups that
                // fail to parse are skipped.
                currencies.put(balance.getName(), balance);
            }
        }
        manager.handleResponse(currencies, merge, this);
    }
}
