/*
 * Edits one quote page: it lists the page's symbols with checkboxes and lets the user reorder them
 * with the drag handle. Selected rows can be deleted or queued to move to one of the other pages.
 * fillAdapter builds the rows from stored items. The other page ids, their sizes and the keys
 * queued for each page arrive through the launch intent or saved state, and go back out in the
 * result intent on save. Every change to the selection or to the row list ends in notifyActivity,
 * which updates the toolbar title and tools.
 */
package atws.activity.quotes.edit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import atws.app.R;
import app.ids.ViewIds;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.ui.table.DescriptionColumn;
import atws.shared.ui.table.ExpandableHolder;
import atws.shared.util.BaseUIUtil;

import app.quotes.QuotePage;

import app.contract3.SecType;

import app.model.DisplayItem;

import app.watchlist.WatchlistItem;

import app.text.CommonUtils2;

import app.resources.AndroidResources;

import control.AllowedFeatures;

import contract.item.QuotePersistentItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UI for managing Symbols page.
 */
public class QuotesPageEditActivity extends BasePageEditActivity2<WatchlistItem> implements ConfigMenuHost {
    /**
     * Toolbar title to indicate edit mode.
     */
    private static final String EDIT_TITLE = AndroidResources.getString(R.string.EDIT);
    /**
     * Toolbar title to indicate edit mode when some rows are selected.
     */
    private static final String EDIT_SELCTED_TITLE = AndroidResources.getString(R.string.SELECTED);
    /**
     * When false, getItemViewType shows hidden or empty rows as blank, passive rows. It is static,
     * so the setting is shared by every instance.
     */
    public final static AtomicBoolean s_showHiddenRows = new AtomicBoolean();
    private QuotesEditAdapter m_adapter;
    /**
     * Are quotes list modified from its initial state.
     */
    private boolean m_dataEdited;
    /**
     * IDs of the other quote pages.
     */
    private String[] m_otherLists;
    /**
     * Sizes of quote pages given by m_otherLists.
     */
    private int[] m_otherListSizes;
    /**
     * Symbols to be moved to other quote pages given by m_otherLists.
     */
    private ArrayList<WatchlistItem>[] m_movedItemsToOtherLists;
    /**
     * Indexes into m_otherLists, one per entry shown in the move dialog.
     */
    private final List<Integer> m_moveDialogIndexes = new ArrayList<Integer>();
    private View m_deleteTool;
    private View m_moveTool;

    /**
     * Scans the given watchlist for the quote item with the given id.
     */
    private static QuotePersistentItem constructFromQuoteItemId(String id, String watchlistId) {
        // Every page stored under watchlistId is searched, and the first entry with a matching
        // generated id wins. Null means no match, which callers log and skip.
        for (QuotePagePersistentItem item : WatchlistToCcpStorageMgr.findWatchlistsById(watchlistId)) {
            for (QuotePersistentItem quoteItem : item.getEntries()) {
                if (CommonUtils2.equalStrings(quoteItem.getGeneratedId(), id)) {
                    return quoteItem;
                }
            }
        }
        return null;
    }

    private ArrayAdapter<String> createMoveDialogAdapter() {
        List<String> items = new ArrayList<String>();
        // Rebuilt on each dialog creation, so the mapping always matches the list shown.
        m_moveDialogIndexes.clear();
        int index = 0;
        // One entry per other page that resolves; a page that cannot be found is skipped, and
        // m_moveDialogIndexes maps dialog positions back to indexes into m_otherLists.
        for (final String otherListId : m_otherLists) {
            final List<QuotePagePersistentItem> quotePages = WatchlistToCcpStorageMgr.findWatchlistsById(otherListId);
            if (!CommonUtils2.isEmptyCollection(quotePages)) {
                items.add(quotePages.get(0).getSymbol());
                m_moveDialogIndexes.add(index);
            } else {
                logger().err(String.format(".createMoveDialogAdapter: failed to detect watchlist by ID=%s", otherListId));
            }
            // The index advances even for skipped pages. With pages A, B and C and B missing, the
            // dialog shows A and C, and the mapping holds 0 and 2.
            index++;
        }
        return new ArrayAdapter<String>(this, R.layout.simple_list_item_custom, items);
    }

    private Dialog getMoveDialog() {
        final DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int position) {
                dlg.dismiss();
                // Converts the tapped dialog position to an index into m_otherLists; in the
                // example above, position 1 becomes 2.
                handleMoveToWatchlist(m_moveDialogIndexes.get(position));
            }
        };
        Dialog d = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setAdapter(createMoveDialogAdapter(), dlgListener)
                .setTitle(getResources().getString(R.string.MOVE_TO_WATCHLIST))
                .create();
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    /**
     * Returns the keys of the items to be moved, grouped by target quote page.
     */
    private String[][] getMovedList() {
        // The result is null when there is no move state. Otherwise it has one entry per other
        // page, in m_otherLists order, and a page with nothing queued gives an empty array.
        if (null != m_movedItemsToOtherLists) {
            final String[][] res = new String[m_movedItemsToOtherLists.length][];
            int i = 0;
            for (final ArrayList<WatchlistItem> subList : m_movedItemsToOtherLists) {
                res[i] = new String[subList != null ? subList.size() : 0];
                int j = 0;
                if (subList != null) {
                    for (final WatchlistItem si : subList) {
                        if (si != null) {
                            res[i][j] = si.getKey();
                            j++;
                        }
                    }
                }
                i++;
            }
            return res;
        }
        return null;
    }

    /**
     * Counts the rows whose selected flag is set. notifyActivity uses it for the toolbar, and it
     * gates delete.
     */
    private int getSelectedRowCount() {
        int selected = 0;
        for (ExpandableHolder r : m_adapter.getRows()) {
            if (r.isSelected()) {
                selected++;
            }
        }
        return selected;
    }

    private void handleDeleteClick() {
        // Does nothing when no row is selected. Otherwise the unselected rows are kept in order
        // and the selected ones are dropped.
        if (getSelectedRowCount() > 0) {
            ArrayList<WatchlistItem> rows = m_adapter.getRows();
            ArrayList<WatchlistItem> newList = new ArrayList<>();

            for (int i = 0; i < rows.size(); i++) {
                WatchlistItem row = rows.get(i);
                if (!row.isSelected()) {
                    newList.add(row);
                } else {
                    m_dataEdited = true;
                }
            }
            notifyWithRows(newList);
        }
    }

    private void handleMoveToWatchlist(int id) {
        // An index past either array is ignored. The move is refused with a toast when the target
        // page's size plus what is already queued for it leaves no free row. Otherwise the
        // selected rows are queued in list order.
        if (id < m_movedItemsToOtherLists.length && id < m_otherListSizes.length) {
            final int size = m_otherListSizes[id];
            ArrayList<WatchlistItem> moveList = m_movedItemsToOtherLists[id];
            if (moveList == null) {
                moveList = new ArrayList<>();
                m_movedItemsToOtherLists[id] = moveList;
            }
            if (moveList.size() + size < QuotePage.MAX_ROWS) {
                ArrayList<WatchlistItem> rows = m_adapter.getRows();
                ArrayList<WatchlistItem> newList = new ArrayList<>();
                boolean quotesOrderFull = false;
                for (int i = 0; i < rows.size(); i++) {
                    WatchlistItem row = rows.get(i);
                    if (row.isSelected()) {
                        // Checked again for each row. If the target holds MAX_ROWS - 2 rows and
                        // nothing is queued, the first two of three selected rows are queued. The
                        // third stays in the list and triggers the toast below.
                        if (moveList.size() + size < QuotePage.MAX_ROWS) {
                            moveList.add(row);
                        } else {
                            quotesOrderFull = true;
                            newList.add(row);
                        }
                    } else {
                        newList.add(row);
                    }
                }
                if (quotesOrderFull) {
                    Toast.makeText(this, AndroidResources.getFormattedString(R.string.PAGE_MOVE_ALL_QUOTES_FAILED, Integer.toString(QuotePage.MAX_ROWS)), Toast.LENGTH_LONG).show();
                }
                // Rows queued earlier for this page also count, so once anything is queued for it
                // the flag is set.
                m_dataEdited = m_dataEdited || moveList.size() > 0;
                notifyWithRows(newList);
            } else {
                Toast.makeText(this, AndroidResources.getFormattedString(R.string.PAGE_SIZE_FULL_TO_MOVE, Integer.toString(QuotePage.MAX_ROWS)), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void notifyWithRows(ArrayList<WatchlistItem> newList) {
        // Refills the adapter's own list in place, because the adapter holds that reference.
        // newList must be a separate list, since the old contents are cleared first.
        m_adapter.getRows().clear();
        m_adapter.getRows().addAll(newList);
        // A full refresh is used because rows may have been removed anywhere in the list.
        m_adapter.notifyDataSetChanged();
        notifyActivity();
    }

    /**
     * Rebuilds the queued rows from the saved keys, one list per saved entry, in m_otherLists
     * order.
     */
    private void restoreMovedList(Object[] movedListSerColl, String listId) {
        if (null != m_movedItemsToOtherLists && null != movedListSerColl) {
            int i = 0;
            for (Object o : movedListSerColl) {
                String[] subList = (String[]) o;
                final ArrayList<WatchlistItem> items = new ArrayList<>();
                if (subList != null && subList.length > 0) {
                    for (int j = 0; j < subList.length; j++) {
                        if (subList[j] != null && subList[j].length() > 0) {
                            // Keys are looked up in the page given by listId. A key that is found
                            // becomes a row and marks the data as edited; one not found is logged
                            // and dropped.
                            final QuotePersistentItem item = constructFromQuoteItemId(subList[j], listId);
                            if (null != item) {
                                items.add(new WatchlistItem(item, true));
                                m_dataEdited = true;
                            } else {
                                logger().err(String.format(".fillAdapter: failed to find row with ID=%s in watchlist=%s", subList[j], listId));
                            }
                        }
                    }
                }
                // Saved entries line up with m_movedItemsToOtherLists, which was sized from
                // m_otherLists; getMovedList writes one entry per page.
                m_movedItemsToOtherLists[i] = items;
                i++;
            }
        }
    }

    @Override
    public BaseEditAdapter adapter() {
        return m_adapter;
    }

    @Override
    public boolean configItemsPresent() {
        return AllowedFeatures.isNotWhiteLabelOrCesRating();
    }

    @Override
    public void fillAdapter(Bundle savedInstanceState, String id, String[] listOfIds, boolean[] readOnlyList) {
        ArrayList<WatchlistItem> rows;
        // Ids are resolved in order, and null or unresolved ids are skipped. When readOnlyList is
        // given, it is read at the same index as the id. A null id list gives an empty page.
        if (listOfIds != null) {
            rows = new ArrayList<>(listOfIds.length);
            for (int i = 0; i < listOfIds.length; i++) {
                if (listOfIds[i] != null) {
                    final QuotePersistentItem item = constructFromQuoteItemId(listOfIds[i], id);
                    if (null != item) {
                        rows.add(new WatchlistItem(item, readOnlyList == null ? false : readOnlyList[i]));
                    } else {
                        logger().err(String.format(".fillAdapter: failed to find row with ID=%s in watchlist=%s", listOfIds[i], id));
                    }
                }
            }
        } else {
            rows = new ArrayList<>();
        }
        // The adapter takes this list as its rows, so later deletes and moves act on it through
        // notifyWithRows.
        m_adapter = new QuotesEditAdapter(rows);
    }

    @Override
    public boolean isChanged() {
        // True after a delete, a move or a restore of queued moves, or when isOrderChanged reports
        // a reorder.
        return m_dataEdited || isOrderChanged();
    }

    @Override
    public ItemTouchCallback itemMoveCallback() {
        // Uses the one-argument constructor, so swipes stay off and only handle drags reach the
        // adapter.
        return new ItemTouchCallback(adapter());
    }

    @Override
    public final void notifyActivity() {
        final int selCount = getSelectedRowCount();
        // With rows selected, the title is the count followed by the selected title, and the
        // delete and move tools show; with none selected, both tools are hidden.
        getTwsToolbar().setTitleText(selCount > 0 ? (selCount + " " + EDIT_SELCTED_TITLE) : EDIT_TITLE);
        m_deleteTool.setVisibility(selCount > 0 ? View.VISIBLE : View.GONE);
        m_moveTool.setVisibility(selCount > 0 ? View.VISIBLE : View.GONE);
        handleToolBarUIForSelection(selCount > 0);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // 116 is the id the move tool passes to showDialog.
        if (id == 116) {
            return getMoveDialog();
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        m_otherLists = null;
        if (savedInstanceState == null) {
            // With no saved state, the launch intent extras supply the same keys, so a first
            // launch and a restore share one path.
            savedInstanceState = getIntent().getExtras();
        }
        if (savedInstanceState != null) {
            m_otherLists = savedInstanceState.getStringArray("atws.form.quotes.quotesOtherPageList");
            m_otherListSizes = savedInstanceState.getIntArray("atws.form.quotes.quotesOtherPageListSize");
            String listId = savedInstanceState.getString("atws.form.quotes.id_or_name");
            // Without the other-page id list there is no move state.
            m_movedItemsToOtherLists = m_otherLists != null ? new ArrayList[m_otherLists.length] : null;
            // Restored only when it has entries; restoreMovedList writes into the array sized just
            // above.
            Object[] movedListSerColl = (Object[]) savedInstanceState.getSerializable("atws.form.quotes.quotesOtherPageListValues");
            if (movedListSerColl != null && movedListSerColl.length > 0) {
                restoreMovedList(movedListSerColl, listId);
            }
            // Restores the flag saved from isChanged, so a reorder made before a restore still
            // counts as a change.
            m_dataEdited = savedInstanceState.getBoolean("atws.form.quotes.quotesPageContentModifiedFlag", false);
        }
        final ViewGroup toolBar = getTwsToolbar();
        if (toolBar != null) {
            m_deleteTool = toolBar.findViewById(R.id.deleteTool);
            if (m_deleteTool != null) {
                m_deleteTool.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleDeleteClick();
                    }
                });
            }
            m_moveTool = toolBar.findViewById(R.id.moveTool);
            if (m_moveTool != null) {
                m_moveTool.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no other pages there is nowhere to move to, so a toast replaces the
                        // dialog.
                        if (null == m_otherLists || m_otherLists.length == 0) {
                            Toast.makeText(QuotesPageEditActivity.this, R.string.PAGE_NOT_CREATED_TO_MOVE, Toast.LENGTH_LONG).show();
                        } else {
                            showDialog(116);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onSaveAndExit(Intent upIntent) {
        if (upIntent == null) {
            upIntent = new Intent();
        }
        // Clears every row's selection before the rows go to the base save.
        final int count = adapter().rowCount();
        for (int i = 0; i < count; i++) {
            getRow(i).setSelected(false);
        }
        // Move state is sent back only when it exists. It goes with the page ids and sizes, so the
        // receiver can match each queued key list to its page.
        if (null != m_movedItemsToOtherLists) {
            final Bundle bundle = new Bundle();
            bundle.putSerializable("atws.form.quotes.quotesOtherPageListValues", getMovedList());
            upIntent.putExtras(bundle);
            upIntent.putExtra("atws.form.quotes.quotesOtherPageList", m_otherLists);
            upIntent.putExtra("atws.form.quotes.quotesOtherPageListSize", m_otherListSizes);
        }
        super.onSaveAndExit(upIntent);
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // The same keys are read back in onCreateGuarded, so the move state and page list survive
        // a restore.
        outState.putStringArray("atws.form.quotes.quotesOtherPageList", m_otherLists);
        outState.putIntArray("atws.form.quotes.quotesOtherPageListSize", m_otherListSizes);
        if (m_movedItemsToOtherLists != null) {
            outState.putSerializable("atws.form.quotes.quotesOtherPageListValues", getMovedList());
        }
        // isChanged is saved rather than m_dataEdited, so a pending reorder still counts as an
        // edit after a restore.
        outState.putBoolean("atws.form.quotes.quotesPageContentModifiedFlag", isChanged());
    }

    @Override
    public int contentRes() {
        return R.layout.quote_page_edit;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_quote_edit_tools;
    }

    @Override
    public String loggerName() {
        return "QuotesPageEditActivity";
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    public class QuotesEditAdapter extends BaseEditAdapter<WatchlistItem> {
        /**
         * The two view types: full quote rows, and blank rows that cannot be tapped or dragged.
         */
        public final int viewTypeRow = 0;
        public final int viewTypeBlank = 1;

        public QuotesEditAdapter(ArrayList<WatchlistItem> rows) {
            super(rows, QuotesPageEditActivity.this);
        }

        @Override
        public BaseEditAdapter.RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == viewTypeRow) {
                View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.quote_edit_row_layout, parent, false);
                // Row holders get the activity as host through getHost, so taps and drags report
                // back here.
                return new QuoteRowViewHolder(rowView, getHost());
            } else {
                View blankRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.quote_blank_row_layout, parent, false);
                return new PassiveRowViewHolder(blankRow, getHost());
            }
        }

        @Override
        public int getItemViewType(int position) {
            WatchlistItem item = getRow2(position);
            // A hidden or empty row is shown as blank only while s_showHiddenRows is false;
            // otherwise it is shown as a full row.
            if (item.isHiddenOrEmpty() && !s_showHiddenRows.get()) {
                return viewTypeBlank;
            }
            return viewTypeRow;
        }

        @Override
        public void onBindViewHolder(BaseEditAdapter.RowViewHolder holder, int position) {
            holder.bindRow(getRow2(position));
        }

        @Override
        public void onRowSwiped(int position, BaseEditAdapter.RowViewHolder holder) {
            // Swipe is disabled for this list.
        }

        public class QuoteRowViewHolder extends BaseEditAdapter<WatchlistItem>.RowViewHolder {
            public final DescriptionColumn.DescriptionHolder rowContent;
            public CheckBox checkBox;

            public QuoteRowViewHolder(View v, AdapterHost host) {
                super(v, host);
                rowContent = new DescriptionColumn.DescriptionHolder(v, ViewIds.left_column, false) {
                    @Override
                    public CharSequence buildDescription(DisplayItem item) {
                        // Appends the security-type label after the description, except for SMART
                        // labels, forex, index and restricted items.
                        CharSequence description;
                        description = super.buildDescription(item);
                        final String secType = item.getSource().getSecTypeLabel();
                        final String code = item.getSource().getSecType();
                        final String addonCode = "SMART".equals(secType) || SecType.FOREX.getCode().equals(code) || SecType.INDEX.getCode().equals(code)
                                || item.isRestricted() ? "" : secType;
                        return BaseUIUtil.formatPriceWithScale(description + " " + addonCode, description.toString(), getContext());
                    }
                };
                // May be null when the layout lacks the checkbox; bindRow checks for that.
                checkBox = (CheckBox) v.findViewById(R.id.check_id);
            }

            @Override
            public void bindRow(WatchlistItem i) {
                super.bindRow(i);
                rowContent.bindRow(i);
                if (checkBox != null) {
                    // Rebinding sets the box straight from the model, so a recycled holder never
                    // shows a stale check.
                    checkBox.setChecked(i.isSelected());
                }
            }

            @Override
            public void toggleSelection(WatchlistItem row) {
                super.toggleSelection(row);
                // Flips the box to mirror the model flip done in super, so a tap updates the
                // checkbox without a rebind.
                checkBox.setChecked(!checkBox.isChecked());
            }
        }
    }

}
