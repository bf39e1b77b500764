/*
 * Adapts a fixed-column table to a shared RowSelection. invalidateRows binds the adapter as the
 * selection's table model and hideProgress unbinds it. While bound, rows come from the selection;
 * after unbinding they come from a detached copy taken at that moment. Expanding, collapsing, sort
 * rebuilds and row clicks go to expandLogic, and most paths first check ExpandLogic.isValid. UI
 * work is pushed through runOnUi, and scrolling reaches a ScrollTarget only when the host
 * implements one.
 */
package atws.shared.ui.table;

import android.widget.TextView;
import android.widget.Toast;

import app.model.BaseRow;
import app.model.RowList;

import java.util.List;

import utils.CommonUtils2;

public class FixedColumnTableModelAdapter<RowType extends BaseRow> extends BaseFixedColumnTableRowAdapter<RowType> implements TableCallbacks<RowType> {

    public final ActivityHost m_adapter;
    /**
     * Rows kept while the adapter is unbound; hideProgress refills it from the selection.
     */
    public RowList m_detachedRows = new RowList();
    public final RowSelection m_expander;
    public TextView m_titleView;
    /**
     * ScrollTarget.NONE when the host is not a ScrollTarget; selectRow checks for it by identity.
     */
    public final ScrollTarget m_scrollTarget;
    /**
     * True from invalidateRows until hideProgress.
     */
    public boolean m_bounded;

    public FixedColumnTableModelAdapter(ActivityHost adapter, RowSelection model, int headerRowId, int footerRowId, int rowId, Layout2<RowType> layout) {
        super(adapter, headerRowId, footerRowId, rowId, layout);
        m_scrollTarget = adapter instanceof ScrollTarget ? (ScrollTarget) adapter : ScrollTarget.NONE;
        m_adapter = adapter;
        // With no model given, createRowSelection builds a new selection owned by this adapter;
        // subclasses can override that factory.
        m_expander = model == null ? createRowSelection(this) : model;
    }

    public RowSelection createRowSelection(FixedColumnTableModelAdapter owner) {
        return new RowSelection<>(owner);
    }

    public ActivityHost getAdapter() {
        return m_adapter;
    }

    public RowList currentRows() {
        // isActiveOwner decides the row source: the selection's rows while bound and registered,
        // the detached copy otherwise.
        return isActiveOwner() ? m_expander.getRows() : m_detachedRows;
    }

    public boolean isActiveOwner() {
        // Both tests are needed because another adapter can take over the same selection; this
        // adapter then reads its detached rows even though m_bounded is still true.
        return m_bounded && m_expander.getCallbacks() == this;
    }

    @Override
    public void invalidateRows() {
        // m_bounded is set before the adapter registers and fires the data change.
        m_bounded = true;
        m_expander.setTableModel(this);
        m_expander.fireDataChanged();
        CommonUtils2.logMessageWithFlag("Table model bind done", true);
    }

    @Override
    public void hideProgress() {
        // The snapshot has to be taken before m_bounded is cleared. Afterwards currentRows would
        // return m_detachedRows itself, which clear() has just emptied.
        boolean owner = isActiveOwner();
        if (owner) {
            m_detachedRows.clear();
            m_detachedRows.addAllFrom(currentRows());
        }
        m_bounded = false;
        // The table model is reset only if the selection still calls back to this adapter, so an
        // adapter bound since then stays registered.
        if (m_expander.getCallbacks() == this) {
            m_expander.setTableModel(null);
        }
        CommonUtils2.logMessageWithFlag("Table model unbind done", true);
    }

    @Override
    public void onBeforeUpdate() {
        if (m_titleView != null) {
            m_titleView.setText(m_expander.getTitleText());
        }
    }

    public void setTitleView(TextView titleView) {
        // titleView must not be null; the title shows at once instead of waiting for the next
        // onBeforeUpdate.
        m_titleView = titleView;
        m_titleView.setText(m_expander.getTitleText());
    }

    @Override
    public void showMessage(String msg, int duration) {
        Toast.makeText(activity(), msg, duration).show();
    }

    @Override
    public boolean isRowSelected(int rowIdx) {
        RowType selected = getSelectedRow();
        List<RowType> rows = getSortedRows();
        // Compares by identity in the sorted rows. A null selection, rowIdx -1 or rowIdx equal to
        // the list size all give false.
        return selected != null && rowIdx >= 0 && rowIdx < rows.size() && rows.get(rowIdx) == selected;
    }

    @Override
    public RowSelection getSelection() {
        return m_expander;
    }

    @Override
    public void refresh() {
    }

    public void postSelectionTask(Runnable r) {
        m_expander.post(r);
    }

    @Override
    public List<RowType> getRows() {
        return currentRows();
    }

    @Override
    public void setVisibleColumns(int[] positions) {
        // Each position goes to scrollToRow, which redraws that row of the sorted list; a position
        // outside the list makes List.get throw.
        for (int position : positions) {
            scrollToRow(position);
        }
    }

    @Override
    public void requestRelayout() {
        super.notifyChange();
    }

    @Override
    public void scrollToRow(int position) {
        // Does not scroll: it only notifies the single row at this sorted index.
        notifySingleRow((RowType) getSortedRows().get(position));
    }

    @Override
    public void runDelayed(final boolean uiAction, final int delay, final Runnable r) {
        // Switches to the UI thread and then calls onDelayed with uiAction, delay and r unchanged;
        // onDelayed does nothing here.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                dispatchDelayed(uiAction, delay, r);
            }
        });
    }

    public void onDelayed(final boolean uiAction, final int delay, final Runnable r) {
    }

    @Override
    public void rebuildSort(String message) {
        if (ExpandLogic.isValid(expandLogic)) {
            expandLogic.rebuildSort(message, currentRows());
        }
    }

    private void dispatchDelayed(final boolean uiAction, final int delay, final Runnable r) {
        onDelayed(uiAction, delay, r);
    }

    @Override
    public void clearSelection() {
        // When runOnUi returns false, a warning is logged and no rows are collapsed; with no valid
        // expandLogic nothing happens.
        if (ExpandLogic.isValid(expandLogic) && !runOnUi(new Runnable() {
            @Override
            public void run() {
                fireExpandedKeyDeleted();
            }
        })) {
            CommonUtils2.logWarning("BaseFixedColumnTableModelAdapter.fireExpandedKeyDeleted() runOnUiThread failed. on " + this);
        }
    }

    @Override
    public void selectRow(final int position) {
        // Without a ScrollTarget it returns before posting anything to the UI thread.
        if (m_scrollTarget == ScrollTarget.NONE) {
            return;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                scrollToPosition(position);
            }
        });
    }

    @Override
    public void toggleRow(int position) {
        // The table is redrawn only when onRowClick reports that something changed.
        if (ExpandLogic.isValid(expandLogic) && expandLogic.onRowClick(position, getSortedRows())) {
            notifyChange();
        }
    }

    @Override
    public void setRowListener(ExpanderRowData clickedRow) {
        expandLogic.applyModel(clickedRow, getSortedRows(), m_adapter);
    }

    /** Shows the row: a row the rows do not hold yet is added to them. */
    @Override
    public void addRow(RowType row) {
        RowList rows = currentRows();
        // Duplicates are skipped, but notifyChange runs in both cases. While unbound, the row goes
        // into the detached copy.
        if (!rows.contains(row)) {
            rows.add(row);
        }
        notifyChange();
    }

    private void fireExpandedKeyDeleted() {
        expandLogic.collapseRows(currentRows());
    }

    private void scrollToPosition(int position) {
        m_scrollTarget.scrollTo(position);
    }
}
