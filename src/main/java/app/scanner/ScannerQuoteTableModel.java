/*
 * Table model for one scanner's result table. It acts as the ScannerHost of the ScannerTableModel
 * helper it creates in its constructor. setScanner must be called before the helper asks for
 * getSubscriptionRequest or getQuerySymbol. An instrument scanner supplies its details and no
 * query symbol; a blob scanner supplies its payload as the query symbol and no details. onStart
 * and onStop subscribe and unsubscribe the helper.
 */
package app.scanner;

import atws.shared.ui.table.RowSelection;

import app.model.ListModel;
import app.navigation.AppPlatformHolder;
import app.store.BlobScanner;
import app.store.InstrumentScanner;
import app.store.ScannerDefinition;
import app.store.ScannerDetails;

import scanner.ScannerHost;
import scanner.ScannerTableModel;

public class ScannerQuoteTableModel extends RowSelection implements ScannerHost {
    public final ScannerTableModel helper;
    public ScannerDefinition scanner;

    public ScannerTableModel getTableModel() {
        return helper;
    }

    @Override
    public void onStart() {
        helper.subscribe();
    }

    @Override
    public void onStop() {
        super.onStop();
        helper.unsubscribe();
    }

    @Override
    public ScannerDetails getSubscriptionRequest() {
        return !scanner.isBlob() ? ((InstrumentScanner) scanner).getDetails() : null;
    }

    public ScannerQuoteTableModel(ScannerTable table) {
        super(table);
        helper = new ScannerTableModel(this);
    }

    public ScannerTableModel getHelper() {
        return helper;
    }

    public void setScanner(ScannerDefinition scanner1) {
        scanner = scanner1;
    }

    @Override
    public void onSymbolsLoaded(String[] symbolList) {
        // The loaded symbols go to the market-data model only when the subscription manager has
        // one; otherwise they are dropped.
        ScannerSubscriptionHost host = AppPlatformHolder.getSubscriptionManager().getMarketDataModel();
        if (host != null) {
            host.setSubscribedFields(symbolList);
        }
    }

    @Override
    public void onRowsChanged() {
        // Columns are refreshed only while callbacks are attached; otherwise row changes are
        // ignored here.
        if (getCallbacks() != null) {
            ((ScannerTable) getCallbacks()).refreshColumns();
        }
    }

    @Override
    public ListModel getModel() {
        return this;
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    @Override
    public String getQuerySymbol() {
        return scanner.isBlob() ? ((BlobScanner) scanner).getPayload() : null;
    }

    @Override
    public String getName() {
        return "ScannerQuoteTableModel";
    }
}
