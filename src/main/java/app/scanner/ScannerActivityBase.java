/*
 * Shared logic for a scanner screen: it resolves which scanner to show from the launching intent,
 * binds a list adapter and quote subscription, and applies edits returned by the parameters
 * screen. A subclass supplies the adapter, the click listener and the no-scanner and loaded hooks.
 * The host supplies the activity, intent, list view and any existing subscription. init must run
 * first, since onScannerResult and hideEmptyMessage use the host, adapter and subscription it
 * sets.
 */
package app.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ids.ViewIds;
import app.store.BaseItem;
import app.store.BlobScanner;
import app.store.InstrumentScanner;
import app.store.PairListUtils;
import app.store.ScannerDefinition;
import app.store.ScannerDetails;
import app.store.SettingsStore;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import java.util.List;

import utils.CommonUtils2;

public abstract class ScannerActivityBase<T extends ScannerTable> {
    public T adapter;
    public ScannerDefinition scanner;
    public ScannerHost host;
    public View view;
    public ScannerSubscriptionHost quoteSubscription;

    /**
     * Builds details from an edit result. The filter extra must be present, since its name and
     * location type are read without a check; absent instrument or scanner type codes pass through
     * as null.
     */
    public static ScannerDetails scannerParamsFromIntent(Intent intent) {
        String instrumentCode = intent.getStringExtra("INSTRUMENT_CODE");
        ScannerEditLogic.EditFilterState extraParams = (ScannerEditLogic.EditFilterState) intent.getParcelableExtra(ScannerEditLogic.EditFilterState.EXTRA_FILTER);
        List<BaseItem> extractScannerParams = ScannerManager.extractScannerParams(intent);
        String stringExtra = intent.getStringExtra("SCANNER_TYPE_CODE");
        return new ScannerDetails(extraParams.getName(), instrumentCode, stringExtra, extraParams.getType(), extractScannerParams);
    }

    public static SettingsStore getScannerManager() {
        return ScannerManager.getInstance();
    }

    public T getAdapter() {
        return this.adapter;
    }

    public Activity getActivity() {
        return this.host.getActivity();
    }

    public abstract T createAdapter(ScannerQuoteTableModel scannerQuoteTableModel);

    public abstract AdapterView.OnItemClickListener createItemClickListener();

    public void init(ScannerHost scannerHost, View view) {
        this.host = scannerHost;
        this.view = view;
        Bundle extras = scannerHost.getIntent().getExtras();
        String string = extras.getString("INSTRUMENT_CODE");
        String string2 = extras.getString("BLOB");
        String string3 = extras.getString("SCANNER_NAME");
        List<ScannerDefinition> listItems = getScannerManager().getListItems();
        // A BLOB extra takes precedence: the scanner is built straight from it and the saved list
        // is not searched. Otherwise the saved scanner is found by name and instrument code, and
        // an empty list or a miss logs, calls onNoScanners and returns before any adapter or
        // subscription is set.
        if (string2 != null) {
            this.scanner = new BlobScanner(string3, string2);
        } else {
            int indexOfEntry = listItems.size() > 0 ? PairListUtils.indexOfEntry(listItems, string3, string) : -1;
            if (listItems.size() == 0 || indexOfEntry < 0) {
                CommonUtils2.logErrorMessage(listItems.size() == 0 ? "Scanners model is empty." : "Open scanner not found! name=" + string3 + " instrument=" + string);
                onNoScanners();
                return;
            }
            this.scanner = listItems.get(indexOfEntry);
        }
        onScannerLoaded();
        ScannerQuoteTableModel scannerQuoteTableModel;
        // When the host already holds a subscription, its model is handed to a newly created
        // adapter; otherwise createAdapter receives null.
        ScannerSubscriptionHost locateScannerQuoteSubscription = scannerHost.locateScannerQuoteSubscription();
        if (locateScannerQuoteSubscription == null) {
            scannerQuoteTableModel = null;
        } else {
            scannerQuoteTableModel = locateScannerQuoteSubscription.getScannerModel();
        }
        ListView listView = scannerHost.getListView();
        // The adapter is created only once, so a repeated init keeps the first adapter and its
        // model.
        if (this.adapter == null) {
            this.adapter = createAdapter(scannerQuoteTableModel);
        }
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(createItemClickListener());
        BaseUIUtil.setupEmptyView(view.findViewById(ViewIds.EMPTY_MESSAGE), listView, this.adapter);
        // The scanner is set on the adapter's own model, and that same model is passed to a newly
        // created subscription, so rows and subscription share it.
        ScannerQuoteTableModel scannerQuoteTableModel2 = this.adapter.getScannerRowModel();
        scannerQuoteTableModel2.setScanner(this.scanner);
        if (locateScannerQuoteSubscription == null) {
            locateScannerQuoteSubscription = scannerHost.createScannerQuoteSubscription(scannerQuoteTableModel2);
        }
        this.quoteSubscription = locateScannerQuoteSubscription;
    }

    /**
     * Only the scanner-parameters request code is handled. The edited entry is found again by
     * filter name and instrument code and must exist as an InstrumentScanner. Its location code
     * and filters are overwritten, the list is saved, and the subscription reloads with the
     * updated scanner.
     */
    public void onScannerResult(int i, Intent intent) {
        if (i == RequestCodes.SCANNER_PARAMS) {
            String stringExtra = intent.getStringExtra("INSTRUMENT_CODE");
            ScannerEditLogic.EditFilterState extraParams = (ScannerEditLogic.EditFilterState) intent.getParcelableExtra(ScannerEditLogic.EditFilterState.EXTRA_FILTER);
            List<BaseItem> extractScannerParams = ScannerManager.extractScannerParams(intent);
            int index = PairListUtils.indexOfEntry(getScannerManager().getListItems(), extraParams.getName(), stringExtra);
            InstrumentScanner instrumentScanner = (InstrumentScanner) getScannerManager().getListItems().get(index);
            ScannerDetails details = instrumentScanner.getDetails();
            details.setLocationCode(extraParams.getType());
            details.setFilters(extractScannerParams);
            getScannerManager().save();
            this.scanner = instrumentScanner;
            this.adapter.getScannerRowModel().setScanner(this.scanner);
            this.quoteSubscription.reloadData();
        }
    }

    public abstract void onNoScanners();

    public abstract void onScannerLoaded();

    /**
     * Hides the empty-message view on the UI thread, so callers on any thread can use it; 8 is
     * View.GONE, so the view also takes no layout space.
     */
    public void hideEmptyMessage(String[] strArr) {
        this.host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.findViewById(ViewIds.EMPTY_MESSAGE).setVisibility(8);
            }
        });
    }

    public ScannerDefinition getScanner() {
        return this.scanner;
    }

    public ScannerSubscriptionHost getQuoteSubscription() {
        return this.quoteSubscription;
    }
}
