package atws.shared.ui.table;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import app.model.BaseRow;
import app.model.RowList;
import atws.activity.base.BaseActivityDelegate;

/**
 * List adapter of a table whose rows live in a RowSelection. While bound (invalidateRows) the
 * adapter is the owner of the selection and shows its rows; after hideProgress it keeps showing a
 * snapshot of them, so another adapter can take the selection meanwhile.
 */
public class TableAdapter2<RowType extends BaseRow> extends BaseTableAdapter<RowType> implements TableCallbacks<RowType> {
    private final RowSelection<RowType> m_model;
    private final RowList m_detachedRows = new RowList();
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private boolean m_bounded;

    public TableAdapter2(Activity activity, RowSelection<RowType> model, int rowLayoutId, TableColumn... columns) {
        this(activity, model, rowLayoutId, new Layout2<RowType>((List) Arrays.asList(columns)));
    }

    public TableAdapter2(BaseActivityDelegate delegate, RowSelection<RowType> model, int rowLayoutId, TableColumn... columns) {
        this(delegate, model, rowLayoutId, new Layout2<RowType>((List) Arrays.asList(columns)));
    }

    public TableAdapter2(Activity activity, RowSelection<RowType> model, int rowLayoutId, Layout2<RowType> layout) {
        super(activity, rowLayoutId, layout);
        m_model = model == null ? createRowSelection(this) : model;
    }

    public TableAdapter2(BaseActivityDelegate delegate, RowSelection<RowType> model, int rowLayoutId, Layout2<RowType> layout) {
        super(delegate, rowLayoutId, layout);
        m_model = model == null ? createRowSelection(this) : model;
    }

    /** The selection of an adapter that was given none; subclasses make their own model. */
    public RowSelection createRowSelection(TableAdapter2 owner) {
        return new RowSelection<>(owner);
    }

    public RowSelection<RowType> getModel() {
        return m_model;
    }

    /** An embedded table is a part of a larger screen instead of filling it. */
    public boolean isEmbedded() {
        return false;
    }

    private boolean isActiveOwner() {
        return m_bounded && m_model != null && m_model.getCallbacks() == this;
    }

    private RowList currentRows() {
        return isActiveOwner() ? m_model.getRows() : m_detachedRows;
    }

    @Override
    public List<RowType> getAllRows() {
        return currentRows();
    }

    /** Called by the model after its rows changed: they are sorted and filtered again. */
    @Override
    public void refresh() {
        refreshTable();
    }

    @Override
    public void toggleRow(int position) {
        if (ExpandLogic.isValid(getExpandLogic()) && getExpandLogic().onRowClick(position, getVisibleRows())) {
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isExpanded(int position) {
        return isRowExpanded(position);
    }

    @Override
    public void showMessage(String msg, int duration) {
        Toast.makeText(activity(), msg, duration).show();
    }

    @Override
    public boolean isRowSelected(int rowIdx) {
        RowType selected = getSelectedRow();
        return selected != null && rowIdx >= 0 && rowIdx < getCount() && getItem(rowIdx) == selected;
    }

    @Override
    public void clearSelection() {
        if (ExpandLogic.isValid(getExpandLogic())) {
            getExpandLogic().collapseRows(getVisibleRows());
            notifyDataSetChanged();
        }
    }

    @Override
    public RowSelection getSelection() {
        return m_model;
    }

    @Override
    public void scrollToRow(int rowIdx) {
        if (listView != null) {
            listView.setSelection(rowIdx);
        }
    }

    /** Selects the row as clearSelection unselects it: the row is expanded. */
    @Override
    public void selectRow(int rowIdx) {
        toggleRow(rowIdx);
    }

    /** Binds the adapter: it becomes the owner of the model and shows its rows. */
    @Override
    public void invalidateRows() {
        m_bounded = true;
        m_model.setTableModel(this);
        m_model.fireDataChanged();
    }

    /** Unbinds the adapter: it keeps showing a snapshot of the rows and leaves the model. */
    @Override
    public void hideProgress() {
        RowList rows = currentRows();
        if (rows != m_detachedRows) {
            m_detachedRows.clear();
            m_detachedRows.addAllFrom(rows);
        }
        m_bounded = false;
        if (m_model.getCallbacks() == this) {
            m_model.setTableModel(null);
        }
    }

    @Override
    public void runDelayed(boolean immediately, int delay, Runnable r) {
        if (immediately) {
            activity().runOnUiThread(r);
        } else {
            m_handler.postDelayed(r, delay);
        }
    }

    /** Shows the row: a row the rows do not hold yet is added to them. */
    @Override
    public void addRow(RowType row) {
        RowList rows = currentRows();
        if (!rows.contains(row)) {
            rows.add(row);
        }
        notifyChange();
    }

    @Override
    public void setVisibleColumns(int[] visibleRows) {
        notifyRowsChanged(visibleRows);
    }

    @Override
    public void requestRelayout() {
        rebuildHeader();
        notifyChange();
    }

    @Override
    public void setRowListener(ExpanderRowData expander) {
        applyClickAction(expander);
    }
}
