/*
 * Builds the scanner list rows from a SettingsStore and keeps them in step with it. startListening
 * passes listener to the store's load. Its callbacks either set the model's loaded or error state,
 * or post refreshTask to the host, and refreshTask runs rebuild, which replaces every row. Adds
 * and removes go to the store first and then schedule a rebuild, so the rows are never edited one
 * by one. refreshPending is set by the change callbacks and cleared only by startListening;
 * ScannersListTableModel reads it when data changes.
 */
package app.scanner;

import amc.table.ListState;

import app.locale.LocalizedStrings;
import app.model.ListModel;
import app.model.RowList;
import app.store.BlobScanner;
import app.store.InstrumentScanner;
import app.store.ScannerDefinition;
import app.store.SettingsStore;

import java.util.List;

import scanner.ScannerSink;

import utils.VectorList;

public class ScannerListLoader {
    public final ScannerSink host;
    public final ListModel model;
    public boolean refreshPending;
    public final SettingsStore scannerManager;
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            rebuild();
        }
    };
    public SettingsStore.LoadCallback listener = new SettingsStore.LoadCallback() {
        @Override
        public void onSymbolChanged(String symbol) {
            refreshPending = true;
            host.onSymbolChanged(symbol);
        }

        @Override
        public void onChanged() {
            refreshPending = true;
            host.post(refreshTask);
        }

        @Override
        public void onLoaded() {
            model.setState(ListState.LOADED, null);
            scheduleRefresh();
        }

        @Override
        public void onError(String message) {
            model.setState(ListState.ERROR, message);
        }
    };

    public ScannerListLoader(ScannerSink host2) {
        host = host2;
        model = host2.getModel();
        // The model is in the loading state from construction until the store reports it has
        // loaded or failed.
        model.setState(ListState.LOADING, LocalizedStrings.translate(LocalizedStrings.loadingDotted));
        scannerManager = host2.getSubscriptionKey();
    }

    public final void addBlobItems(List<BlobScanner> defaultItems) {
        VectorList items = model.getItems();
        // A type-2 row comes first, followed by one type-0 row for each blob scanner.
        items.add(new ScannerRow2(null, 2));
        for (BlobScanner scanner : defaultItems) {
            items.add(new ScannerRow2(scanner, 0));
        }
    }

    public void addScanner(InstrumentScanner scanner) {
        // Appending means inserting at the current size: with 3 saved scanners, the new one goes
        // to index 3.
        insertScanner(scanner, scannerManager.getListItems().size());
    }

    public void insertScanner(InstrumentScanner scanner, int index) {
        scannerManager.insertItem(scanner, index);
        scheduleRefresh();
    }

    /**
     * Rows come out in a fixed order: one type-1 row, then one type-0 row per stored scanner,
     * then, when scanners are available, either the default blob section or a type-2 row followed
     * by type 3 (store not available) or type 4. For example, 2 stored scanners and 3 defaults
     * give 1 + 2 + 1 + 3 = 7 rows.
     */
    public final void rebuild() {
        RowList items = model.getItems();
        items.removeAllElements();
        List<ScannerDefinition> listItems = scannerManager.getListItems();
        int size = listItems.size();
        items.add(new ScannerRow2(null, 1));
        for (int i = 0; i < size; i++) {
            items.add(new ScannerRow2(listItems.get(i), 0));
        }
        if (ScannerManager.isScannerAvailable()) {
            List<BlobScanner> items2 = scannerManager.getDefaultItems();
            if (items2 != null) {
                addBlobItems(items2);
            } else if (!scannerManager.isAvailable()) {
                items.add(new ScannerRow2(null, 2));
                items.add(new ScannerRow2(null, 3));
            } else if (!items.isEmpty()) {
                items.add(new ScannerRow2(null, 2));
                items.add(new ScannerRow2(null, 4));
            } else {
                model.setState(ListState.EMPTY, null);
            }
        }
        // Runs after every path, so the list is told its size on each rebuild.
        model.notifySizeChanged();
    }

    public void scheduleRefresh() {
        host.post(refreshTask);
    }

    public void removeScanner(InstrumentScanner scanner) {
        scannerManager.removeItem(scanner);
        scheduleRefresh();
    }

    public void startListening() {
        refreshPending = false;
        scannerManager.load(listener);
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }
}
