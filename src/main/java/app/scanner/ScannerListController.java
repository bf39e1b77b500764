/*
 * Drives the scanner list screen. bind connects a ListView to a ScannerListAdapter whose
 * ScannersListTableModel owns a ScannerListLoader; the add button and row taps then start other
 * activities for a result. onActivityResult closes the add flow: it builds an InstrumentScanner
 * from the returned extras, adds it through the loader, saves ScannerManager and opens the new
 * scanner's details. A result from the details screen only schedules a rebuild. Removal takes two
 * steps: showRemoveDialog records rowToRemove and shows dialog 24, whose confirm action runs
 * removeRow, and saveState and restoreState keep the pending index when the activity is recreated.
 */
package app.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.locale.LocalizedStrings;
import app.model.BaseRow;
import app.navigation.AppPlatformHolder;
import app.resources.AndroidResources;
import app.store.BlobScanner;
import app.store.BaseItem;
import app.store.Instrument;
import app.store.InstrumentScanner;
import app.store.PairListUtils;
import app.store.ScannerDefinition;
import app.store.ScannerDetails;
import app.store.SettingsStore;

import atws.activity.base.BaseActivityDelegate;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.RowTextProvider;
import atws.shared.ui.table.TableAdapter2;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import java.util.List;

import utils.CommonUtils2;

public class ScannerListController {
    public ScannerListAdapter adapter;
    public FragmentHost host;
    public ListView listView;
    public View view;
    public View addButton;
    /**
     * -1 means no removal is pending. removeRow sets it back to -1 after every attempt, and
     * saveState writes it only when it is not -1.
     */
    public int rowToRemove = -1;
    public final Runnable removeRunnable = new Runnable() {
        @Override
        public void run() {
            removeRow();
        }
    };
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // ScannerRow2 marks every row that is not type 0 as selected, so only plain scanner
            // rows open the details screen. Any exception while reading the row is logged and the
            // tap is ignored.
            try {
                ScannerRow2 row = (ScannerRow2) adapter.getItem(position);
                if (!row.isSelected()) {
                    editScanner(row.getScanner());
                }
            } catch (Exception ex) {
                CommonUtils2.logException(ex);
            }
        }
    };


    public ScannerListAdapter getAdapter() {
        return adapter;
    }

    public void refresh() {
        adapter.refresh();
    }

    public final View findView(int id) {
        return view.findViewById(id);
    }

    public final Activity getActivity() {
        return host.fragment().getActivity();
    }

    /**
     * Reuses the table model the subscription host already keeps, so loaded rows survive the view
     * being rebuilt. When the host has none, the model the adapter ends up with is handed back to
     * the host at the end, so the next bind finds it.
     */
    public void bind(FragmentHost host, View view) {
        this.host = host;
        this.view = view;
        SubscriptionHost subHost = host.subscription();
        ScannersListTableModel model = subHost.getQuoteModel();
        listView = (ListView) findView(ViewIds.ai);
        addButton = findView(ViewIds.Zh);
        addButton.setVisibility(View.VISIBLE);
        adapter = new ScannerListAdapter(host.fragment(), model);
        listView.setAdapter(adapter);
        adapter.invalidateRows();
        listView.setOnItemClickListener(itemClickListener);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addScanner();
            }
        });
        host.fragment().getFragment().registerForContextMenu(listView);
        BaseUIUtil.setupListEmptyView(getActivity(), listView, adapter);
        // The footer holding the message is shown until its button is pressed. Pressing the button
        // stores the seen flag, removes the footer and notifies the adapter so the list redraws
        // without it. The flag is read again on each bind, so the footer does not come back.
        if (!(UserPersistentStorage.getInstance()).isScannerMsgSeen()) {
            View footerView = LayoutInflater.from(listView.getContext()).inflate(LayoutIds2.n2, null);
            ((Button) footerView.findViewById(ViewIds.Ja)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppSettings settings = UserPersistentStorage.getInstance();
                    if (settings != null) {
                        settings.setScannerMsgSeen(true);
                    }
                    listView.removeFooterView(footerView);
                    getAdapter().notifyChange();
                }
            });
            listView.addFooterView(footerView, null, false);
        }
        if (model == null) {
            subHost.setQuoteModel((ScannersListTableModel) adapter.getModel());
        }
    }

    public ListView getListView() {
        return listView;
    }

    public final ScannerListLoader getLoader() {
        return adapter.getModel().getLoader();
    }

    public SettingsStore getScannerModel() {
        return ScannerManager.getInstance();
    }

    public static class ScannerListAdapter extends TableAdapter2 {

        public ScannerListAdapter(BaseActivityDelegate owner, ScannersListTableModel model) {
            // The table has one column whose text comes from ScannerRow2.getLabel, so header and
            // message rows are drawn the same way as scanner rows.
            super(owner, model, LayoutIds2.p2, new ScannerRow(LocalizedStrings.translate(LocalizedStrings.scannerName), new RowTextProvider() {
                @Override
                public String getText(BaseRow row) {
                    return ((ScannerRow2) row).getLabel();
                }
            }));
        }

        @Override
        public RowSelection createRowSelection(TableAdapter2 tableAdapter) {
            // Supplying a ScannersListTableModel here is what lets getModel below cast the base
            // model to that type.
            return new ScannersListTableModel(tableAdapter);
        }

        public ScannersListTableModel getModel() {
            return (ScannersListTableModel) super.getModel();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is the result of the add flow started by addScanner. The instrument is found by key
        // in ScannerManager's columns. The new ScannerDetails takes its name and location from the
        // returned filter state and its filters from the extracted parameters. addScanner on the
        // loader appends the scanner to the store and schedules a rebuild, save persists the
        // store, and editScanner then opens the details of the new scanner.
        if (requestCode == RequestCodes.j) {
            String instrumentCode = data.getStringExtra("INSTRUMENT_CODE");
            ScannerEditLogic.EditFilterState result = (ScannerEditLogic.EditFilterState) data.getParcelableExtra(ScannerEditLogic.EditFilterState.EXTRA_FILTER);
            List<BaseItem> scannerParams = ScannerManager.extractScannerParams(data);
            int index = PairListUtils.indexOfKey(getScannerModel().getColumns(), instrumentCode);
            Instrument instrument = (Instrument) getScannerModel().getColumns().get(index);
            String scannerType = data.getStringExtra("SCANNER_TYPE_CODE");
            ScannerDetails details = new ScannerDetails(instrument.getCode());
            InstrumentScanner scanner = new InstrumentScanner(details, instrument);
            details.setScannerTypeCode(scannerType);
            details.setName(result.getName());
            scanner.initialize();
            details.setLocationCode(result.getType());
            details.setFilters(scannerParams);
            getLoader().addScanner(scanner);
            getScannerModel().save();
            editScanner(scanner);
        }
        // A result from the details screen opened by editScanner only schedules a rebuild of the
        // rows.
        if (requestCode == RequestCodes.c) {
            getLoader().scheduleRefresh();
        }
    }

    public Dialog onCreateDialog(int id) {
        switch (id) {
            case 24:
                // Dialog 24 is the one showRemoveDialog requests. Its positive action is
                // removeRunnable, which calls removeRow.
                return BaseUIUtil.createDialogWithDefaults(getActivity(), AndroidResources.getString(StringIds.C0), StringIds.kj, StringIds.r2, removeRunnable, null);
            default:
                return null;
        }
    }

    public void addScanner() {
        // Nothing is started until ScannerManager has its column list, because the result handling
        // looks the chosen instrument up in that list.
        if (ScannerManager.getInstance().getColumns() != null) {
            Intent intent = new Intent(getActivity(), AppPlatformHolder.getActivityRouter().getScannerEditActivityClass());
            getActivity().startActivityForResult(intent, RequestCodes.j);
        }
    }

    public void editScanner(ScannerDefinition scannerRow) {
        Intent intent = new Intent(getActivity(), AppPlatformHolder.getActivityRouter().getScannerDetailsActivityClass());
        // An instrument scanner is passed by instrument code and name. A blob scanner is passed by
        // payload and name. So the details screen gets one of two sets of extras.
        if (!scannerRow.isBlob()) {
            InstrumentScanner scanner = (InstrumentScanner) scannerRow;
            intent.putExtra("INSTRUMENT_CODE", scanner.getInstrument().getCode());
            intent.putExtra("SCANNER_NAME", scanner.getDetails().getName());
        } else {
            BlobScanner blobScanner = (BlobScanner) scannerRow;
            intent.putExtra("BLOB", blobScanner.getPayload());
            intent.putExtra("SCANNER_NAME", blobScanner.getName());
        }
        getActivity().startActivityForResult(intent, RequestCodes.c);
    }

    public void showRemoveDialog(int row) {
        rowToRemove = row;
        host.showDialog(24);
    }

    public void restoreState(Bundle state) {
        if (state != null) {
            // The default of -1 matches saveState, which leaves out the key when no removal is
            // pending.
            rowToRemove = state.getInt("ROW_TO_REMOVE", -1);
        }
    }

    public void saveState(Bundle state) {
        if (rowToRemove > -1) {
            state.putInt("ROW_TO_REMOVE", rowToRemove);
        }
    }

    public void removeRow() {
        // The bound uses > size, so only an index within the rows gets through to itemAt.
        if (rowToRemove > -1 && adapter.getModel().getRows().size() > rowToRemove) {
            ScannerRow2 row = (ScannerRow2) adapter.getModel().getRows().itemAt(rowToRemove);
            // Only plain scanner rows holding an instrument scanner are removed and saved; blob
            // rows stay. For example, with 5 rows, a rowToRemove of 3 reads the fourth row, while
            // 5 skips straight to the reset.
            if (!row.isSelected() && !row.getScanner().isBlob()) {
                getLoader().removeScanner((InstrumentScanner) row.getScanner());
                getScannerModel().save();
            }
        }
        // The index is reset whether or not a row was removed, so a later dialog cannot act on an
        // old index.
        rowToRemove = -1;
    }

    public void onStop() {
        adapter.getModel().onStop();
    }
}
