/*
 * Edits the saved list of scanners. Each row is keyed by a scanner's name and instrument code
 * joined with FIELD_SEPARATOR. On first creation the rows are seeded from ScannerManager; the user
 * can then select and delete rows with the toolbar tool or reorder them by dragging. Save and Exit
 * maps each remaining key back to its ScannerDefinition and rewrites the store in row order. The
 * edited flag, together with the base order check, decides isChanged and survives recreation
 * through the saved bundle.
 */
package atws.activity.scanners;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import atws.activity.quotes.edit.BaseEditAdapter;
import atws.activity.quotes.edit.BasePageEditActivity2;
import atws.activity.quotes.edit.ItemTouchCallback;
import atws.app.R;
import atws.shared.ui.table.ExpandableHolder;

import app.model.SimpleRow;
import app.resources.AndroidResources;
import app.tablekeys.KeyedRow;
import app.scanner.ScannerManager;
import app.store.InstrumentScanner;
import app.store.PairListUtils;
import app.store.ScannerDefinition;
import app.store.ScannerDetails;
import app.store.SettingsStore;
import app.text.DelimitedTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScannerListEditActivity extends BasePageEditActivity2<ScannerListEditActivity.ScannerRow> {

    /**
     * Key separator U+FFFC, the object replacement character, which puts a scanner's name and
     * instrument code into one key string.
     */
    public static String FIELD_SEPARATOR = "\uFFFC";
    /**
     * Set once a delete removes at least one row, and restored from the saved bundle in
     * onCreateGuarded.
     */
    private boolean m_dataEdited;
    private ScannerListAdapter m_adapter;

    private View m_deleteTool;

    @Override
    public BaseEditAdapter<ScannerRow> adapter() {
        return m_adapter;
    }

    /**
     * Splits the key into name then code, matching the order used in onCreateGuarded, and finds
     * that pair in the current store list. Callers treat a negative result as not found; for
     * example, name "Top" with code "STK" looks up ("Top", "STK").
     */
    private static int getScannerPos(String pairId) {
        DelimitedTokenizer tokenizer = new DelimitedTokenizer(pairId, FIELD_SEPARATOR);
        return PairListUtils.indexOfEntry(scanners(), tokenizer.nextToken(), tokenizer.nextToken());
    }

    private int getSelectedRowCount() {
        int ret = 0;
        for (ExpandableHolder holder : m_adapter.getRows()) {
            if (holder.isSelected()) ret++;
        }
        return ret;
    }

    @Override
    public void fillAdapter(Bundle savedInstanceState, final String itemsKey, String[] allItemsList, boolean[] itemsStates) {
        ArrayList<ScannerRow> rows = new ArrayList<>();
        if (allItemsList != null) {
            // Null entries are skipped. itemsStates is read by the same index, so it must line up
            // with allItemsList; when it is null, every row starts unchecked.
            for (int i = 0; i < allItemsList.length; i++) {
                if (allItemsList[i] != null) {
                    rows.add(new ScannerRow(allItemsList[i], itemsStates != null ? itemsStates[i] : false));
                }
            }
        }
        m_adapter = new ScannerListAdapter(rows, this);
    }

    @Override
    public boolean isChanged() {
        // Order changes count too, so dragging rows alone marks the list as changed.
        return m_dataEdited || isOrderChanged();
    }

    @Override
    public ItemTouchCallback itemMoveCallback() {
        return new ItemTouchCallback(m_adapter);
    }

    @Override
    public final void notifyActivity() {
        int selectedRows = getSelectedRowCount();
        String titleText;
        // With 3 rows selected, the title becomes "3 " followed by the SELECTED string; with none
        // selected, it shows the page title and the delete tool is hidden.
        if (selectedRows > 0) {
            String selected = AndroidResources.getString(R.string.SELECTED);
            titleText = selectedRows + " " + selected;
        } else {
            titleText = AndroidResources.getString(titleResId());
        }
        getTwsToolbar().setTitleText(titleText);
        m_deleteTool.setVisibility(selectedRows > 0 ? View.VISIBLE : View.GONE);
        handleToolBarUIForSelection(selectedRows > 0);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // On first launch, a bundle is built with the store's keys under the content key the base
        // class reads, and every store item is cast to InstrumentScanner.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
            String[] scanners = new String[scanners().size()];
            for (int i = 0; i < scanners.length; i++) {
                InstrumentScanner instrumentScanner = (InstrumentScanner) scanners().get(i);
                ScannerDetails details = instrumentScanner.getDetails();
                scanners[i] = details.getName() + FIELD_SEPARATOR + details.getInstrumentCode();
            }
            savedInstanceState.putStringArray("atws.form.quotes.quotesPageContent", scanners);
        }
        super.onCreateGuarded(savedInstanceState);
        ViewGroup twsToolbar = getTwsToolbar();
        if (twsToolbar != null) {
            m_deleteTool = twsToolbar.findViewById(R.id.deleteTool);
            if (m_deleteTool != null) {
                m_deleteTool.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleDeleteClick();
                    }
                });
            }
        }
        Bundle extras = savedInstanceState;
        // On first launch this reads the bundle built above, which has no flag, so it starts
        // false.
        m_dataEdited = extras.getBoolean("atws.form.quotes.quotesPageContentModifiedFlag", false);
    }

    private void handleDeleteClick() {
        // Unselected rows are kept in their order, and deleting any selected row marks the data as
        // edited.
        if (getSelectedRowCount() > 0) {
            ArrayList<ScannerRow> rows = m_adapter.getRows();
            ArrayList<ScannerRow> undeletedRows = new ArrayList<ScannerRow>();
            for (int i = 0; i < rows.size(); i++) {
                ScannerRow row = rows.get(i);
                if (!row.isSelected()) {
                    undeletedRows.add(row);
                } else {
                    m_dataEdited = true;
                }
            }
            notifyWithRows(undeletedRows);
        }
    }

    private void notifyWithRows(ArrayList<ScannerRow> undeletedRows) {
        // The adapter's own list is refilled in place, followed by a full refresh and a title and
        // delete-tool update.
        m_adapter.getRows().clear();
        m_adapter.getRows().addAll(undeletedRows);
        m_adapter.notifyDataSetChanged();
        notifyActivity();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        notifyActivity();
    }

    @Override
    public void onSaveAndExit(Intent intent) {
        int nrows = adapter().getItemCount();
        // Every row is deselected first, so the !isSelected check below passes for all rows, and
        // each row whose key still resolves is saved.
        for (int i = 0; i < nrows; i++) {
            getRow(i).setSelected(false);
        }
        CopyOnWriteArrayList<ScannerDefinition> newScanners = new CopyOnWriteArrayList<ScannerDefinition>();
        for (int i = 0; i < nrows; i++) {
            KeyedRow row = getRow(i);
            if (!row.isSelected()) {
                String pairId = row.getKey();
                int pairIndex = getScannerPos(pairId);
                // A key that no longer matches a store entry is dropped from the saved list.
                if (pairIndex >= 0) {
                    newScanners.add(scanners().get(pairIndex));
                }
            }
        }
        // The definitions are collected before clearAll because getScannerPos and scanners() read
        // the same store that is being cleared.
        mgr().clearAll();
        for (int i = 0; i < newScanners.size(); i++) {
            final ScannerDefinition scanner = newScanners.get(i);
            // Inserting at index i makes the store order follow the row order.
            mgr().insertItem((InstrumentScanner) scanner, i);
        }
        mgr().save();
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private static SettingsStore mgr() {
        return ScannerManager.getInstance();
    }

    private static List<ScannerDefinition> scanners() {
        return mgr().getListItems();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // isChanged includes order changes, so after recreation m_dataEdited comes back true even
        // if rows were only reordered.
        outState.putBoolean("atws.form.quotes.quotesPageContentModifiedFlag",isChanged());
    }

    @Override
    public int contentRes() {
        return R.layout.quote_page_edit;
    }

    @Override
    public int titleResId() {
        return R.string.MANAGE_SCANNERS;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_scanner_edit_tools;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public String loggerName() {
        return "ScannerListEditActivity";
    }

    public static class ScannerRow extends SimpleRow implements KeyedRow {

        /**
         * A row's key is its scanner's name and code. Its display name is looked up once at
         * construction and is empty when the key is not found in the store.
         */
        final public String key;
        public final String displayName;
        public boolean checked;

        public ScannerRow(String aKey, boolean isChecked) {
            checked = isChecked;

            key = aKey;
            int pairIndex = getScannerPos(key);

            displayName = pairIndex >= 0 ? scanners().get(pairIndex).getDisplayName() : "";
        }

        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public boolean isSelected() {
            return checked;
        }

        @Override
        public void setSelected(boolean checked) {
            this.checked = checked;
        }

        /**
         * The expanded state of the row is its flag.
         */
        @Override
        public boolean isExpanded() {
            return isFlagged();
        }

        @Override
        public void setExpanded(boolean value) {
            setFlagged(value);
        }
    }

    public static class ScannerListAdapter extends BaseEditAdapter<ScannerRow> {

        public ScannerListAdapter(ArrayList<ScannerRow> list, AdapterHost host) {
            super(list, host);
        }

        @Override
        public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View v = LayoutInflater.from(context).inflate(R.layout.scanner_edit_row_layout, parent, false);
            return new ScannerRowViewHolder(v, getHost());
        }

        @Override
        public void onRowSwiped(int originPosition, BaseEditAdapter.RowViewHolder viewHolder) {

        }

        @Override
        public void onBindViewHolder(BaseEditAdapter.RowViewHolder holder, final int position) {
            final ScannerRow row = getRow2(position);
            holder.bindRow(row);
        }

        public class ScannerRowViewHolder extends RowViewHolder {

            public TextView captionView;
            public CheckBox checkBox;

            public ScannerRowViewHolder(View itemView, AdapterHost host) {
                super(itemView, host);

                captionView = (TextView) itemView.findViewById(R.id.caption);
                checkBox = (CheckBox) itemView.findViewById(R.id.check_id);
            }

            @Override
            public void bindRow(ScannerRow row) {
                super.bindRow(row);

                captionView.setText(row.getDisplayName());
                checkBox.setChecked(row.isSelected());
            }

            @Override
            public void toggleSelection(ScannerRow row) {
                super.toggleSelection(row);
                // The checkbox is inverted in place instead of rebinding the row.
                checkBox.setChecked(!checkBox.isChecked());
            }
        }
    }
}
