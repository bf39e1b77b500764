/*
 * Process-wide holder of the latest counter values from the portfolio request. The forwarder is
 * the listener given to Control.requestPortfolio: it stores each event and sends every registered
 * listener a snapshot, and it passes errors on unchanged. The static conid, when set, replaces the
 * period in every snapshot, and setConid pushes a new snapshot at once.
 */
package portfolio;

import utils.Logger;
import control.Control;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import utils.AppSession;

public class TradeLaunchpadManager {

    public static final app.text.Logger LOG = new Logger("TradeLaunchpadDataManager");

    public static TradeLaunchpadManager instance;

    public static Integer conid;

    /**
     * A copy-on-write set, so listeners can be added or removed while a snapshot is being sent.
     */
    public final Set<PortfolioListener> listeners = new CopyOnWriteArraySet<>();
    public RecentQuotesCounters.CounterValues data;
    public boolean subscribed;

    public static synchronized TradeLaunchpadManager getInstance() {
        if (instance == null) {
            instance = new TradeLaunchpadManager();
        }
        return instance;
    }

    /**
     * Only cancels: data is cleared and subscribed falls to false, so a later ensureSubscribed
     * must request again.
     */
    public void refresh() {
        unsubscribe();
    }

    public void addListener(PortfolioListener listener) {
        listeners.add(listener);
        // The new listener gets the current snapshot at once, which is null before any data
        // arrives.
        listener.onEvent(currentSnapshot());
    }

    public void removeListener(PortfolioListener listener) {
        listeners.remove(listener);
    }

    public void setConid(Integer conid) {
        TradeLaunchpadManager.conid = conid;
        RecentQuotesCounters.CounterValues snapshot = currentSnapshot();
        for (PortfolioListener listener : listeners) {
            listener.onEvent(snapshot);
        }
    }

    public void ensureSubscribed() {
        if (!subscribed) {
            subscribe();
        } else {
            LOG.warning("TradeLaunchpad already subscribed");
        }
    }

    /**
     * Drops the flag without cancelling, so the next ensureSubscribed requests again.
     */
    public void resetSubscribed() {
        subscribed = false;
    }

    public void resubscribeIfNeeded() {
        if (subscribed) {
            unsubscribe();
            subscribe();
        }
    }

    public final void subscribe() {
        Control.getInstance().requestPortfolio(forwarder, AppSession.isFlagged());
        subscribed = true;
    }

    public final void unsubscribe() {
        // Passing a null listener to requestPortfolio (the recent quotes counters) is how the subscription is cancelled.
        Control.getInstance().requestPortfolio(null, AppSession.isFlagged());
        data = null;
        subscribed = false;
    }

    /**
     * With conid 12345 and data whose period is "1d", returns a copy with period "12345"; with no
     * conid it returns data itself, and with no data it returns null.
     */
    public RecentQuotesCounters.CounterValues currentSnapshot() {
        if (conid != null && data != null) {
            return new RecentQuotesCounters.CounterValues(data.getSymbol(), data.getExchange(),
                    data.getCurrency(), data.getType(), data.isEnabled(), conid.toString(),
                    data.getValue());
        }
        return data;
    }

    public final PortfolioListener forwarder = new PortfolioListener() {

        @Override
        public void onUpdate(String error) {
            for (PortfolioListener listener : listeners) {
                listener.onUpdate(error);
            }
        }

        @Override
        public void onEvent(RecentQuotesCounters.CounterValues event) {
            data = event;
            RecentQuotesCounters.CounterValues snapshot = currentSnapshot();
            for (PortfolioListener listener : listeners) {
                listener.onEvent(snapshot);
            }
        }
    };

}
