/*
 * Keeps market-data records for recently visited symbols and passes their updates and
 * selected-position events to the bound fragment. Records are read from RecentVisitedStore, and
 * expired ones are dropped. recordListener is subscribed to each record, and updates and
 * expirations come back through it. Listener callbacks do their work in tasks posted via
 * BaseTwsPlatform.post. The bound fragment must be a RecurringPortfolioFragment: it supplies the
 * counter callback and receives TorviTec refreshes.
 */
package atws.activity.portfolio;

import atws.activity.base.BaseActivityDelegate;
import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.torvitec.RecurringInvListener;
import atws.shared.torvitec.TorviTecManager;

import control.Control;
import control.Record;
import control.RecordSource;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import portfolio.PortfolioListener;
import portfolio.RecentQuotesCounters;
import portfolio.TradeLaunchpadManager;

import app.recent.RecentVisitedStore;

import app.db.RecentSymbol;

import app.records.RecordUpdater;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public abstract class PortfolioDataSubscription extends StateDialogSubscription {
    /**
     * The current open records. refreshRecords replaces the whole list when it changes, and an
     * expired record is removed from it.
     */
    public final List<Record> records = new ArrayList<>();
    /**
     * The last position event from TradeLaunchpadManager. notifyWithSelected replays it to a newly
     * bound fragment, and onUnsubscribe clears it.
     */
    public RecentQuotesCounters.CounterValues selectedPosition;

    public final RecurringInvListener torviTecListener = () -> runCheckStates();

    public final RecordSource recordListener = new RecordSource() {
        @Override
        public FlagSet getContract() {
            // Builds a new set from createColumnSet on each call.
            return createColumnSet();
        }

        @Override
        public void onRecordChanged(Record record) {
            RecordSource.super.onRecordChanged(record);
            // Handling runs in a posted task, after the default onRecordChanged.
            BaseTwsPlatform.post(() -> handleRecord(record));
        }

        private void handleRecord(Record record) {
            // An expired record leaves the list and the table is updated. A live record goes to
            // the fragment only if the fragment is a RecordUpdater.
            if (record.isExpired()) {
                if (record.unsubscribeWithFlag(PortfolioDataSubscription.this.recordListener, true)) {
                    applyRecordChanges(Collections.singletonList(record));
                }
                records.remove(record);
                updateTable();
            } else {
                BaseActivityDelegate fragment2 = getFragment();
                if (fragment2 instanceof RecordUpdater) {
                    ((RecordUpdater) fragment2).updateFromRecord(record);
                }
            }
        }
    };

    public final PortfolioListener portfolioListener = new PortfolioListener() {
        @Override
        public void onUpdate(String conid) {
            // Any position update sends null to the counter callback, but selectedPosition keeps
            // its value for later replays.
            BaseTwsPlatform.post(() -> clearSelection());
        }

        @Override
        public void onEvent(RecentQuotesCounters.CounterValues selectedPosition) {
            BaseTwsPlatform.post(() -> selectPosition(selectedPosition));
        }

        private void clearSelection() {
            notifyCounterCallback(null);
        }

        private void selectPosition(RecentQuotesCounters.CounterValues selectedPosition) {
            notifyCounterCallback(selectedPosition);
            // The callback is notified before the value is stored.
            PortfolioDataSubscription.this.selectedPosition = selectedPosition;
        }
    };
    /**
     * Opened with the application context. loadRecords cleans it up and closes it after each read.
     */
    public final RecentVisitedStore recordIdStore = new RecentVisitedStore(TwsApp.getInstance().getApplicationContext());
    public CounterCallback counterCallback;

    private void runCheckStates() {
        BaseTwsPlatform.post(() -> updateRecurringData());
    }

    private void updateRecurringData() {
        // The cast throws unless the bound delegate is a RecurringPortfolioFragment; a null
        // fragment skips the update.
        RecurringPortfolioFragment fragment = (RecurringPortfolioFragment) getFragment();
        if (fragment != null) {
            fragment.updateTorviTecData();
        }
    }

    public PortfolioDataSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    private void refreshRecords() {
        List<Record> newRecords = loadRecords();
        // Only a changed list runs sendMatchingRecords on the old records before they are
        // replaced. Subscriptions are then applied and the table updated in either case.
        if (!CommonUtils2.equalObjects(records, newRecords)) {
            sendMatchingRecords();
            records.clear();
            records.addAll(newRecords);
        }
        filterRecordUpdates();
        updateTable();
    }

    private boolean isRecordSubscribed(Record record) {
        // Used as a stream filter, so testing a record also unsubscribes recordListener from it.
        return record.unsubscribeWithFlag(recordListener, true);
    }

    public abstract void updateTable();

    @Override
    public void onUnbindSubscription(BaseActivityDelegate fragment) {
        super.onUnbindSubscription(fragment);
        // Cleared so that later selection events reach no unbound fragment.
        counterCallback = null;
    }

    @Override
    public void onSubscribe() {
        // Records load in a posted task, while both listeners are added right away.
        scheduleRecordRefresh();
        TradeLaunchpadManager.getInstance().addListener(portfolioListener);
        TorviTecManager.getInstance().addListener(torviTecListener);
    }

    @Override
    public void onUnsubscribe() {
        // Because sendMatchingRecords is posted, it runs after this method returns and after both
        // listeners are removed.
        BaseTwsPlatform.post(this::sendMatchingRecords);
        TradeLaunchpadManager.getInstance().removeListener(portfolioListener);
        TorviTecManager.getInstance().removeListener(torviTecListener);
        selectedPosition = null;
    }

    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate fragment) {
        super.beforeSubscriptionBind(fragment);
        scheduleRecordRefresh();
        // The cast throws unless the fragment is a RecurringPortfolioFragment. The stored
        // selection is replayed to the new callback right after.
        counterCallback = ((RecurringPortfolioFragment) fragment).getCounterCallback();
        notifyWithSelected();
    }

    public final void scheduleRecordRefresh() {
        BaseTwsPlatform.post(this::refreshRecords);
    }

    public static Record toRecord(RecentSymbol symbol) {
        Control control = Control.getInstance();
        // Each recent symbol maps to the record for a combo contract built from its conidEx.
        return control.getRecord(new app.contract3.ComboContract(symbol.getConidEx()));
    }

    public FlagSet createColumnSet() {
        return new FlagSet(
                MarketField.SYMBOL,
                MarketField.COMPANY_NAME,
                MarketField.CONTRACT_DESCRIPTION,
                MarketField.SEC_TYPE,
                MarketField.CHANGE,
                MarketField.CHANGE_PERCENT,
                MarketField.CONTRACT_CLARIFICATION,
                MarketField.CLOSE_PRICE,
                MarketField.MARKET_DATA_AVAILABILITY);
    }


    public List<Record> loadRecords() {
        List<Record> records = recordIdStore
                .readSymbols()
                .stream()
                .map(PortfolioDataSubscription::toRecord)
                .filter(PortfolioDataSubscription::isOpenRecord)
                .collect(Collectors.toList());
        // The store is cleaned up and closed after every read, before the records are returned.
        recordIdStore.cleanup();
        recordIdStore.close();
        return records;
    }

    public void notifyWithSelected() {
        notifyCounterCallback(selectedPosition);
    }

    public final void notifyCounterCallback(RecentQuotesCounters.CounterValues selectedPosition) {
        // Without a bound callback, notifications are dropped.
        if (counterCallback != null) {
            counterCallback.onSelected(selectedPosition);
        }
    }

    public static boolean isOpenRecord(Record record) {
        return !record.isExpired();
    }

    public List<Record> getRecords() {
        return records;
    }

    public void applyRecordChanges(List<Record> records) {
        // An empty list sends no market data request.
        if (!records.isEmpty()) {
            Control.getInstance().requestMarketDataFor(records);
        }
    }

    public final void filterRecordUpdates() {
        if (records.isEmpty()) {
            return;
        }
        List<Record> flatRecords = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--) {
            Record record = records.get(i);
            if (record.subscribeWithFlag(recordListener, true)) {
                flatRecords.add(record);
            }
            applyRecordChanges(flatRecords);
        }
    }

    public final void sendMatchingRecords() {
        // Only records that unsubscribing succeeded for are passed on to applyRecordChanges.
        applyRecordChanges(records
                .stream()
                .filter(this::isRecordSubscribed)
                .collect(Collectors.toList()));
    }

    public interface CounterCallback {
        void onSelected(RecentQuotesCounters.CounterValues selected);
    }
}
