/*
 * Lets the user reorder, select and remove watchlist tabs and, when the watchlist library feature
 * is on, open the library to add more. Page keys (conid, else symbol) arrive in intent extras or
 * saved state, fillAdapter turns them back into WatchlistSection rows by looking each up in
 * WatchlistManager, and PageEditAdapter shows them with a trailing placeholder row while the
 * library is enabled. Selection changes go through notifyActivity to the toolbar title and delete
 * tool, and deleting keeps only the unselected rows. Every exit passes through navigateAway, which
 * offers a save-or-discard dialog when isChanged. saveWatchlists writes the new order back to
 * WatchlistManager and keeps the current tab where it can.
 */
package atws.activity.quotes.edit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import atws.activity.base.BaseActivityLogic;
import atws.activity.base.Describable;
import atws.activity.base.CollapseManager;
import atws.activity.fenlemex.WatchlistLibraryWebAppActivity;
import atws.activity.fenlemex.WatchlistLibraryWebAppSubscription;
import atws.app.R;
import atws.shared.activity.base.ActivityVisibilityListener;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.ui.table.ExpandableHolder;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import app.platform.SubscriptionManager;
import app.quotes2.QuotesSubscription;
import app.resources.AndroidResources;
import utils.StringUtils;
import utils.CommonUtils2;
import app.watchlist.WatchlistSection;
import app.watchlist.sync.WatchlistManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import control.AllowedFeatures;
import control.Control;

import debug.ping.NavigationListener;

import java.util.ArrayList;
import java.util.List;

public class QuoteTabEditActivity extends BasePageEditActivity2<WatchlistSection> implements NavigationListener, ConfigMenuHost {

    /**
     * Replaced by a new instance on every fillAdapter call, so code must reach the live adapter
     * through this field or adapter() rather than keep its own reference.
     */
    private PageEditAdapter m_adapter;
    private View m_deleteTool;
    /**
     * Set when a delete drops at least one row, restored from saved state or extras, and cleared
     * by saveWatchlists; isChanged combines it with isOrderChanged.
     */
    private boolean m_dataEdited;

    private static final String TITLE = AndroidResources.getString(R.string.MANAGE_TABS);
    private static final String SELECTED_TITLE = AndroidResources.getString(R.string.SELECTED);
    /**
     * Array carried under the quotesPageContentModified key: restored in onCreateGuarded,
     * refreshed by setResultIntentOnSave, returned as the RESULT_OK payload on back and forwarded
     * to the library screen.
     */
    private String[] m_resultData;

    @Override
    public String loggerName() {
        return "QuoteTabEditActivity";
    }

    @Override
    public int contentRes() {
        return R.layout.tab_editor;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_quote_edit_tools;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    /**
     * While the watchlist library is enabled, one extra position is appended after the data rows
     * and inflated from fab_placeholder; it is never bound to data.
     */
    public static class PageEditAdapter extends BaseEditAdapter<WatchlistSection> {

        public PageEditAdapter(ArrayList<WatchlistSection> data, AdapterHost host) {
            super(data, host);
        }

        @Override
        public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_PLACEHOLDER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fab_placeholder, parent, false);
                return new RowViewHolder(v, getHost());
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.quote_edit_row_layout, parent, false);
                return new PageRowViewHolder(v, getHost());
            }
        }

        @Override
        public void onBindViewHolder(BaseEditAdapter.RowViewHolder holder, int position) {
            // The flag is read afresh on each call, as in getItemCount and getItemViewType, so all
            // three agree on whether the last position is the placeholder.
            boolean hasNavigate = Control.getInstance().getAllowedFeatures().isWatchlistLibraryEnabled();
            // the trailing placeholder row has no data to bind
            if (!hasNavigate || position < getItemCount() - 1) {
                holder.bindRow(getRow2(position));
            }
        }

        @Override
        public int getItemCount() {
            // With 4 rows and the library enabled this returns 5, and position 4 is the
            // placeholder.
            return Control.getInstance().getAllowedFeatures().isWatchlistLibraryEnabled() ? super.getItemCount() + 1 : super.getItemCount();
        }

        @Override
        public void onRowMoved(int fromPosition, int toPosition) {
            boolean hasNavigate = Control.getInstance().getAllowedFeatures().isWatchlistLibraryEnabled();
            // A drop onto the placeholder is redirected to the last real row: with 4 rows the
            // count is 5, so a drop at 4 becomes a move to 3.
            if (hasNavigate && toPosition == getItemCount() - 1) {
                super.onRowMoved(fromPosition, toPosition - 1);
            } else {
                super.onRowMoved(fromPosition, toPosition);
            }
        }

        @Override
        public void onRowSwiped(int position, BaseEditAdapter.RowViewHolder rowViewHolder) {

        }

        private static final int VIEW_TYPE_PLACEHOLDER = 1;

        public class PageRowViewHolder extends RowViewHolder {
            public TextView symbolText;
            public TextView descriptionText;
            public CheckBox checkBox;

            public PageRowViewHolder(View v, AdapterHost h) {
                super(v, h);
                symbolText = v.findViewById(R.id.SYMBOL);
                descriptionText = v.findViewById(R.id.DESCRIPTION);
                checkBox = v.findViewById(R.id.check_id);
            }

            @Override
            public void bindRow(WatchlistSection row) {
                super.bindRow(row);
                symbolText.setText(row.getRowName());
                descriptionText.setText(row.getDisplayName());
                checkBox.setChecked(row.isSelected());
            }

            @Override
            public void toggleSelection(WatchlistSection row) {
                // The checkbox is flipped rather than re-read from the row, so it only stays
                // correct while it matches the row's selected state set in bindRow.
                super.toggleSelection(row);
                checkBox.setChecked(!checkBox.isChecked());
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Data rows use view type 0; only the final position is the placeholder, and only with
            // the library enabled.
            if ((Control.getInstance().getAllowedFeatures()).isWatchlistLibraryEnabled() && position == getItemCount() - 1) {
                return VIEW_TYPE_PLACEHOLDER;
            } else {
                return 0;
            }
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Saved state takes priority over the launch extras, so after recreation the flag is the
        // isChanged value stored in onSaveInstanceStateGuarded.
        Bundle data = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (data != null) {
            m_dataEdited = data.getBoolean("atws.form.quotes.quotesPageContentModifiedFlag", false);
            m_resultData = data.getStringArray("atws.form.quotes.quotesPageContentModified");
        }

        ViewGroup tb = getTwsToolbar();
        if (tb != null) {
            m_deleteTool = tb.findViewById(R.id.deleteTool);
            if (m_deleteTool != null) {
                m_deleteTool.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleDeleteClick();
                    }
                });
            }
        }

        FloatingActionButton addButton = findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isMarkedToDelete is true when any row is selected.
                if (isMarkedToDelete()) {
                    // ask to confirm resetting the selection first
                    showDialog(160);
                } else {
                    navigateToWatchListLibrary();
                }
            }
        });

        BaseUIUtil.setVisible(addButton, Control.getInstance().getAllowedFeatures().isWatchlistLibraryEnabled());
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Dialog 160: on confirm, the toolbar goes back to the plain title with the delete tool
        // hidden, then the library path runs, which can still show the save dialog through
        // navigateAway.
        if (id == 160) {
            return BaseUIUtil.createDialogWithTitleRes(QuoteTabEditActivity.this,
                    R.string.TABS_SELECTION_RESET_CONFIRM, new Runnable() {
                        @Override
                        public void run() {
                            notifyActivityInt(0);
                            navigateToWatchListLibrary();
                        }
                    }, null);
        }  else if (id == 4) {
            // Dialog 4: Save stores the pages, records the result intent and then runs the pending
            // action; Discard runs m_finishNavigate directly, so the pending action still runs,
            // without saving.
            return BaseUIUtil.createDialogWithDefaults(this, AndroidResources.getString(R.string.SAVE_CHANGES),
                    R.string.SAVE, R.string.DISCARD,
                    new Runnable() {
                        @Override
                        public void run() {
                            saveWatchlists();
                            setResultIntentOnSave(new Intent());
                            m_finishNavigate.run();
                        }
                    },
                    m_finishNavigate
            );
        }

        return super.onCreateDialog(id);
    }

    private void handleDeleteClick() {
        // With nothing selected the click does nothing.
        if (getSelectedRowCount() > 0) {
            ArrayList<WatchlistSection> rows = m_adapter.getRows();
            // This list gathers the unselected rows, which become the new row set; selected rows
            // are dropped and mark the data as edited. For rows A, B, C with B selected, A and C
            // remain.
            ArrayList<WatchlistSection> sectionsToDelete = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                WatchlistSection ws = rows.get(i);
                if (!ws.isSelected()) {
                    sectionsToDelete.add(ws);
                } else {
                    m_dataEdited = true;
                }
            }
            // Replacing the rows also recounts the selection, which is now 0, so the title resets
            // and the delete tool hides.
            notifyWithRows(sectionsToDelete);
        }
    }

    /**
     * Resolves a key made by constructPageListItems back to a stored page.
     */
    private static QuotePagePersistentItem constructFromPageName(String s) {
        List<QuotePagePersistentItem> pages = WatchlistManager.getInstance().getPages();
        QuotePagePersistentItem ppi = null;
        for (QuotePagePersistentItem p : pages) {
            if (CommonUtils2.equalsIgnoreCaseNullable(p.getConid(), s)) {
                ppi = p;
                break;
            }
        }

        // The symbol pass runs only if no page matched by conid (case-insensitive); the result is
        // null when neither pass matches.
        if (ppi == null) {
            for (QuotePagePersistentItem p : pages) {
                if (StringUtils.equalStrings(p.getSymbol(), s)) {
                    ppi = p;
                    break;
                }
            }
        }

        return ppi;
    }

    public static String[] constructPageListItems() {
        return constructPageListItems(WatchlistManager.getInstance().getPages());
    }

    /**
     * Produces one key per page in the same order: the conid, or the symbol when the conid is
     * empty. An entry is null when the conid is empty and the symbol is null, and fillAdapter
     * skips such entries.
     */
    public static String[] constructPageListItems(List<QuotePagePersistentItem> pages) {
        String[] symbols = new String[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            QuotePagePersistentItem p = pages.get(i);
            String key = p.getConid();
            if (!StringUtils.isNotEmpty(key)) {
                key = p.getSymbol();
            }
            symbols[i] = key;
        }
        return symbols;
    }

    private int getSelectedRowCount() {
        ArrayList<WatchlistSection> rows = m_adapter.getRows();
        int selected = 0;
        for (ExpandableHolder row : rows) {
            if (row.isSelected()) {
                selected++;
            }
        }
        return selected;
    }

    /**
     * Launches the editor for result with the current page keys as the quotesPageContent extra;
     * the caller receives the result under REQUEST_OPEN_TAB_EDIT.
     */
    public static void openTabEditPage(Activity callerActivity) {
        Intent intent = new Intent(callerActivity, QuoteTabEditActivity.class);
        intent.putExtra("atws.form.quotes.quotesPageContent", constructPageListItems());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        callerActivity.startActivityForResult(intent, RequestCodes.REQUEST_OPEN_TAB_EDIT);
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // After the library screen returns, the list is rebuilt from WatchlistManager before the
        // result reaches the base class.
        if (requestCode == RequestCodes.REQUEST_WATCHLIST_LIBRARY) {
            reloadAdapter();
        }

        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    private void reloadAdapter() {
        // Rebuilds from stored pages with no selection, so unsaved deletions and moves in the list
        // are replaced, and originalOrder receives the reloaded keys.
        String[] symbols = constructPageListItems();
        fillAdapter(null, null, symbols, null);
        adapter().notifyDataSetChanged();

        originalOrder(symbols);
    }

    @Override
    public BaseEditAdapter adapter() {
        return m_adapter;
    }

    @Override
    public void fillAdapter(Bundle savedInstanceState, String intentKey, String[] symbols, boolean[] selected) {
        ArrayList<WatchlistSection> items = null;
        // selected is indexed by the position in symbols, not by the position in items, so a
        // skipped null key does not shift the flags. A null selected array leaves every row
        // unselected, and null symbols give an empty list.
        if (symbols != null) {
            items = new ArrayList<>(symbols.length);
            for (int i = 0; i < symbols.length; i++) {
                String s = symbols[i];
                if (s != null) {
                    items.add(new WatchlistSection(
                            constructFromPageName(symbols[i]), selected != null && selected[i])
                    );
                }
            }
        } else {
            items = new ArrayList<>();
        }
        m_adapter = new PageEditAdapter(items, this);
    }

    @Override
    public boolean isChanged() {
        return m_dataEdited || isOrderChanged();
    }

    private void notifyActivityInt(int selected) {

        // For 3 selected rows the title reads "3 " followed by the SELECTED text; for 0 it is the
        // MANAGE_TABS text.
        getTwsToolbar().setTitleText(selected > 0 ? (selected + " " + SELECTED_TITLE) : TITLE);

        if (m_deleteTool != null) {
            m_deleteTool.setVisibility(selected > 0 ? View.VISIBLE : View.GONE);
        }

        handleToolBarUIForSelection(selected > 0);
    }

    @Override
    public final void notifyActivity() {
        int selected = getSelectedRowCount();
        notifyActivityInt(selected);
    }

    private void notifyWithRows(ArrayList<WatchlistSection> rows) {
        m_adapter.getRows().clear();
        m_adapter.getRows().addAll(rows);
        m_adapter.notifyDataSetChanged();
        notifyActivity();
    }

    private Runnable m_navigateAway;

    /**
     * Runs the pending exit action once and clears it, then drops dialog 4 so the next
     * showDialog(4) builds it again through onCreateDialog.
     */
    private final Runnable m_finishNavigate = new Runnable() {
        @Override
        public void run() {
            if (m_navigateAway != null) {
                m_navigateAway.run();
                m_navigateAway = null;
            }
            removeDialog(4);
        }
    };

    @Override
    public void navigateAway(final Runnable action) {
        // Without changes, or when no confirmation is needed, the action runs at once; a null
        // action then does nothing.
        if (isChanged() && needSaveConfirmation()) {
            m_navigateAway = action;
            // ask whether to save the changes before leaving
            showDialog(4);
        } else if (action != null) {
            action.run();
        }
    }

    @Override
    public void onBackPressedSecured() {
        // The exit action attaches m_resultData, when present, as a RESULT_OK payload before
        // finishing, and it runs only after navigateAway allows it.
        Runnable action = new Runnable() {
            @Override
            public void run() {
                if (m_resultData != null) {
                    Intent data = new Intent();
                    data.putExtra("atws.form.quotes.quotesPageContentModified", m_resultData);
                    QuoteTabEditActivity.this.setResult(Activity.RESULT_OK, data);
                }
                finish();
            }
        };
        navigateAway(action);
    }

    private void saveWatchlists() {

        List<QuotePagePersistentItem> pages = new ArrayList<>();
        // Rows are turned into pages in the displayed order, and each row's selection is cleared.
        for (int i = 0, rowCount = m_adapter.rowCount(); i < rowCount; i++) {
            pages.add(m_adapter.getRow2(i).getPageData());
            getRow(i).setSelected(false);
        }

        List<QuotePagePersistentItem> oldPages = WatchlistManager.getInstance().getPages();
        int oldIndex = WatchlistManager.getInstance().getCurrentIndex();
        // Keeps the user on the same tab: old pages A, B, C with index 2 (C) saved as C, A give
        // index 0. If C was deleted, indexOf returns -1 and the index falls back to 0. An
        // out-of-range old index skips this step.
        if (oldIndex < oldPages.size()) {
            QuotePagePersistentItem current = oldPages.get(oldIndex);
            int newIndex = pages.indexOf(current);
            if (newIndex == -1) {
                newIndex = 0;
            }
            WatchlistManager.getInstance().setCurrentIndex(newIndex);
            QuotesSubscription s = SubscriptionManager.getPrimaryPanel();
            if (s != null) {
                s.reloadPages(false);
            }
        }

        // The save runs on the background worker; the primary panel reads the pages again once they are stored.
        WatchlistManager.getInstance().savePages(pages, () -> {
            QuotesSubscription panel = SubscriptionManager.getPrimaryPanel();
            if (panel != null) {
                panel.reloadPages(false);
            }
        });
        // Resetting the order baseline and the edited flag makes isChanged false until the next
        // edit.
        originalOrder(constructPageListItems(pages));
        m_dataEdited = false;
    }

    @Override
    public void onSaveAndExit(Intent data) {
        // The base class always receives a non-null intent, and saving happens before it handles
        // the exit.
        if (data == null) {
            data = new Intent();
        }
        saveWatchlists();
        super.onSaveAndExit(data);
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // isChanged is stored rather than m_dataEdited, so an order-only change comes back as the
        // edited flag after recreation.
        outState.putBoolean("atws.form.quotes.quotesPageContentModifiedFlag", isChanged());
        if (m_resultData != null) {
            outState.putStringArray("atws.form.quotes.quotesPageContentModified", m_resultData);
        }
    }

    @Override
    public void setResultIntentOnSave(Intent data) {
        super.setResultIntentOnSave(data);
        // Caches whatever the base class left in the intent under this key; an intent without the
        // extra yields null.
        m_resultData = data.getStringArrayExtra("atws.form.quotes.quotesPageContentModified");
    }

    @Override
    public ItemTouchCallback itemMoveCallback() {
        // Drag handling is bound to the adapter present when this is called.
        return new ItemTouchCallback(adapter());
    }

    @Override
    public boolean configItemsPresent() {
        return AllowedFeatures.isNotWhiteLabelOrCesRating();
    }

    private void navigateToWatchListLibrary() {
        navigateAway(new Runnable() {
            @Override
            public void run() {
                // The stack is collapsed toward the library activity; once an activity the
                // listener accepts is visible, the library is started for result in
                // FROM_MANAGE_TABS mode with m_resultData forwarded.
                CollapseManager.getInstance().collapseToActivityWithCallback(QuoteTabEditActivity.this, WatchlistLibraryWebAppActivity.class, new ActivityVisibilityListener() {

                    @Override
                    public boolean isActivityVisible(Activity a) {
                        // Library screens and any Describable activity both count as visible
                        // targets for the collapse.
                        return a instanceof WatchlistLibraryWebAppActivity || a instanceof Describable;
                    }

                    @Override
                    public void setActivityVisible(Activity a, boolean v) {
                        if (v) {
                            Intent intent = WatchlistLibraryWebAppActivity.createIntent(
                                    QuoteTabEditActivity.this, WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_MANAGE_TABS, null);
                            if (m_resultData != null) {
                                intent.putExtra("atws.form.quotes.quotesPageContentModified", m_resultData);
                            }
                            startActivityForResult(intent, RequestCodes.REQUEST_WATCHLIST_LIBRARY);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops at the first selected row; null rows are skipped.
     */
    public boolean isMarkedToDelete() {
        int rowCount = adapter().rowCount();
        for (int i = 0; i < rowCount; i++) {
            ExpandableHolder row = getRow(i);
            if (row != null && row.isSelected()) {
                return true;
            }
        }
        return false;
    }
}
