/*
 * Table model for the scanner list. It serves as the ScannerSink of the ScannerListLoader it
 * holds, giving the loader this model for its rows and ScannerManager as its store. Loader events
 * are linked to the quotes subscription host: a symbol change always resubscribes, and a data
 * change resubscribes only while a refresh is pending. The loader starts listening only when
 * onStart runs.
 */
package app.scanner;

import app.model.ListModel;
import app.navigation.AppPlatformHolder;
import app.store.SettingsStore;

import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.TableAdapter2;

import scanner.ScannerSink;

public class ScannersListTableModel extends RowSelection implements ScannerSink {
    /**
     * Created once the RowSelection superclass is set up. The loader's constructor calls back into
     * getModel and getSubscriptionKey and puts this model into the loading state.
     */
    public final ScannerListLoader loader = new ScannerListLoader(this);

    @Override
    public void fireDataChanged() {
        SubscriptionHost subscriptionHost = AppPlatformHolder.getSubscriptionManager().getQuotesModel();
        // The resubscribe happens only when the subscription manager has a quotes model and the
        // loader has flagged a pending refresh. The base change notification always follows.
        if (subscriptionHost != null && loader.isRefreshPending()) {
            subscriptionHost.resubscribe();
        }
        super.fireDataChanged();
    }

    @Override
    public void onStart() {
        SubscriptionHost subscriptionHost = AppPlatformHolder.getSubscriptionManager().getQuotesModel();
        // While ScannerManager's columns are still null, the quotes host is marked unsubscribed
        // before the loader begins listening.
        if (subscriptionHost != null && ScannerManager.getInstance().getColumns() == null) {
            subscriptionHost.setSubscribed(false);
        }
        loader.startListening();
    }

    public ScannerListLoader getLoader() {
        return loader;
    }

    @Override
    public void onSymbolChanged(String symbol) {
        SubscriptionHost subscriptionHost = AppPlatformHolder.getSubscriptionManager().getQuotesModel();
        if (subscriptionHost != null) {
            // The resubscribe comes before the symbol is set on the quotes host; nothing happens
            // when the subscription manager has no quotes model.
            subscriptionHost.resubscribe();
            subscriptionHost.setSymbol(symbol);
        }
    }

    @Override
    public SettingsStore getSubscriptionKey() {
        return ScannerManager.getInstance();
    }

    @Override
    public ListModel getModel() {
        return this;
    }

    public ScannersListTableModel(TableAdapter2 adapter) {
        super(adapter);
    }

    @Override
    public String getName() {
        return "ScannersListTableModel";
    }
}
