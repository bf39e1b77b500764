package atws.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import amc.table.ListState;
import app.ids.StringIds;
import app.model.BaseRow;
import app.model.DataModel;
import app.model.ListModel;
import app.model.RowList;
import app.resources.AndroidResources;

/**
 * The rows of a table and the table (owner) that shows them. The rows outlive the adapter: an
 * adapter attaches itself as owner and detaches again, and changes made while no owner is
 * attached are shown once one is. Row changes are posted to the UI thread.
 */
public class RowSelection<RowType extends BaseRow> extends ListModel {
    private final RowList m_rows;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private TableCallbacks<RowType> m_owner;
    private ListState m_listState;
    private String m_listMessage;
    private boolean m_subscribed;

    public RowSelection(TableCallbacks<RowType> owner) {
        this(owner, new RowList());
    }

    private RowSelection(TableCallbacks<RowType> owner, RowList rows) {
        super(rowSource(rows));
        m_rows = rows;
        m_owner = owner;
    }

    /** The list model's items are these same rows. */
    private static DataModel rowSource(final RowList rows) {
        return new DataModel() {
            @Override
            public RowList getRows() {
                return rows;
            }
        };
    }

    @Override
    public String getTag() {
        return getName();
    }

    @Override
    public String getEmptyText() {
        return AndroidResources.getString(StringIds.emptyListMessage);
    }

    @Override
    public String getErrorText() {
        return AndroidResources.getString(StringIds.DEFAULT_ERROR);
    }

    @Override
    public String getLoadingText() {
        return AndroidResources.getString(StringIds.loading);
    }

    /** Any change of the list shows the table again, its rows sorted and filtered anew. */
    @Override
    public void notifyChange(int event, int index) {
        refresh();
    }

    @Override
    public void notifyChanges(int[] rows) {
        refreshRows(rows);
    }

    public TableCallbacks<RowType> getCallbacks() {
        return m_owner;
    }

    public void setTableModel(TableCallbacks callbacks) {
        m_owner = callbacks;
    }

    public void setAdapter(TableCallbacks callbacks) {
        setTableModel(callbacks);
    }

    public RowList getRows() {
        return m_rows;
    }

    public void clearRows() {
        m_rows.clear();
    }

    /** The context of the owner's activity; null while no owner is attached. */
    public Context getContext() {
        TableCallbacks<RowType> owner = m_owner;
        return owner == null ? null : owner.activity();
    }

    /** The screen of the table starts: the rows are subscribed. */
    public void onStart() {
        subscribe();
    }

    /** The screen of the table stops: the rows are unsubscribed. */
    public void onStop() {
        unsubscribe();
    }

    /** The table is gone for good: its subscription ends, its rows and owner are dropped. */
    public void onDestroy() {
        unsubscribe();
        clearRows();
        m_owner = null;
    }

    /** Starts over: the rows are dropped and shown again when they come anew. */
    public void onReset() {
        clearRows();
        fireDataChanged();
    }

    public boolean isSubscribed() {
        return m_subscribed;
    }

    /** Subscribes once; repeated calls while subscribed do nothing. */
    public void subscribe() {
        if (!m_subscribed) {
            onSubscribe();
        }
    }

    public void unsubscribe() {
        if (m_subscribed) {
            onUnsubscribe();
        }
    }

    /** Subclasses request their rows here after calling super. */
    public void onSubscribe() {
        m_subscribed = true;
    }

    /** Subclasses drop their requests here after calling super. */
    public void onUnsubscribe() {
        m_subscribed = false;
    }

    /** The given rows changed; by default the whole table is shown again. */
    public void refreshRows(int[] rows) {
        fireDataChanged();
    }

    /** Marks the row at rowIdx selected and shows it again. */
    public void selectRow(int rowIdx) {
        ((BaseRow) m_rows.get(rowIdx)).setSelected(true);
        refreshRows(new int[]{rowIdx});
    }

    /** Marks the row at rowIdx not selected and shows it again. */
    public void deselectRow(int rowIdx) {
        ((BaseRow) m_rows.get(rowIdx)).setSelected(false);
        refreshRows(new int[]{rowIdx});
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    /** Runs r on the UI thread: through the owner's activity when there is one. */
    public void post(Runnable r) {
        TableCallbacks<RowType> owner = m_owner;
        Activity activity = owner == null ? null : owner.activity();
        if (activity != null) {
            activity.runOnUiThread(r);
        } else {
            m_handler.post(r);
        }
    }

    public void fireDataChanged() {
        TableCallbacks<RowType> owner = m_owner;
        if (owner != null) {
            owner.notifyDataSetChanged();
        }
    }

    public void refresh() {
        TableCallbacks<RowType> owner = m_owner;
        if (owner != null) {
            owner.refresh();
        }
    }

    /** Shows the rows again; tables that load their rows from a subscription request them anew. */
    public void refreshData() {
        fireDataChanged();
    }

    public ListState getListState() {
        return m_listState;
    }

    public void setListState(ListState state, String message) {
        m_listState = state;
        m_listMessage = message;
        fireDataChanged();
    }

    /** The message shown when the table has no rows; null for none. */
    public String emptyMessage() {
        return m_listMessage;
    }

    /** The text of the table title: the list message while the table shows no rows. */
    public String getTitleText() {
        return m_rows.isEmpty() ? emptyMessage() : null;
    }
}
