package atws.shared.ui.table;

import android.view.View;

import java.util.List;

import app.model.BaseRow;
import atws.shared.activity.base.KeyParamHolder;
import portfoliodata.Descriptor;

/**
 * Expands one row of a table at a time: the expanded row is flagged and remembered by its key, so
 * it stays expanded across re-sorts and reloads. While a row is expanded its key is subscribed
 * through the KeyParamHolder of the subclass (createParamHolder), with the parameter read from the
 * row. NULL is the logic of tables that never expand rows.
 */
public abstract class ExpandLogic<RowType extends BaseRow, K, P> {

    public static final ExpandLogic NULL = new ExpandLogic() {
        @Override
        public boolean onRowClick(int position, List rows) {
            return false;
        }
    };

    private String m_selectedKey;
    private KeyParamHolder<K, P> m_paramHolder;

    public static boolean isValid(ExpandLogic<?, ?, ?> logic) {
        return logic != null && logic != NULL;
    }

    // ---- hooks of the subclasses

    /** The holder of the subscription of the expanded row; null when the table subscribes nothing. */
    public KeyParamHolder<K, P> createParamHolder() {
        return null;
    }

    /** The holder of the cells of this row; null when the table has none. */
    public ColumnHolder createHolder(View rowView, RowType row) {
        return null;
    }

    /** The holder of the cells of a row of this view type; null when the table has none. */
    public ColumnHolder createRowHolder(View rowView, int viewType) {
        return null;
    }

    /** Called after the expanded row changed; tables that redraw by themselves need no notice. */
    public void onChanged() {
    }

    /** Called with the row that was expanded; the selection stays unless a subclass changes it. */
    public void onRowClick(RowType row) {
    }

    /** Called when the data of the row of a key arrived; the row redraws with the table by default. */
    public void onRowUpdated(RowType row) {
    }

    // ---- state

    public String selectedKey() {
        return m_selectedKey;
    }

    /** The row's key as the holder reads it back (keyFromString): its contract, or its message. */
    public String keyOf(RowType row) {
        Object key = row == null ? null : row.getExtra();
        return key == null ? null : String.valueOf(key);
    }

    private KeyParamHolder<K, P> paramHolder() {
        if (m_paramHolder == null) {
            m_paramHolder = createParamHolder();
        }
        return m_paramHolder;
    }

    private static boolean inRange(int position, List<?> rows) {
        return rows != null && position >= 0 && position < rows.size();
    }

    public boolean isExpanded(int position, List<RowType> rows) {
        return inRange(position, rows) && rows.get(position).isFlagged();
    }

    public boolean isExpandable(int position, List<RowType> rows) {
        return inRange(position, rows) && rows.get(position).isEnabled2();
    }

    public RowType getSelectedRow(List<RowType> rows) {
        if (rows != null && m_selectedKey != null) {
            for (RowType row : rows) {
                if (m_selectedKey.equals(keyOf(row))) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Flags the row of the selected key and clears the flag of the others. */
    public void updateRows(List<RowType> rows) {
        if (rows == null) {
            return;
        }
        for (RowType row : rows) {
            row.setFlagged(m_selectedKey != null && m_selectedKey.equals(keyOf(row)));
        }
    }

    public void rebuildSort(String column, List<RowType> rows) {
        updateRows(rows);
    }

    /**
     * The row of this key (at position, or anywhere in rows) becomes the expanded one, and is told
     * that its data arrived.
     */
    public void updateCell(List<RowType> rows, String key, int position) {
        if (key == null || rows == null) {
            return;
        }
        RowType row = inRange(position, rows) && key.equals(keyOf(rows.get(position))) ? rows.get(position) : null;
        if (row == null) {
            for (RowType r : rows) {
                if (key.equals(keyOf(r))) {
                    row = r;
                    break;
                }
            }
        }
        if (row != null) {
            if (!key.equals(m_selectedKey)) {
                expand(row, rows);
            }
            onRowUpdated(row);
        }
    }

    /** The expanded row's data arrived (its record and chart): the expanded row shows it. */
    public void applyModel(Descriptor descriptor, List<RowType> rows, Object host) {
        RowType row = getSelectedRow(rows);
        if (descriptor == null || row == null) {
            return;
        }
        row.setData(descriptor);
        onRowUpdated(row);
        onChanged();
    }

    /**
     * Toggles the row at position: an expanded row collapses, another row expands and the previous
     * one collapses. Returns false when the row can not expand.
     */
    public boolean onRowClick(int position, List<RowType> rows) {
        if (!isExpandable(position, rows)) {
            return false;
        }
        RowType row = rows.get(position);
        if (row.isFlagged()) {
            collapseRows(rows);
        } else {
            expand(row, rows);
        }
        return true;
    }

    /** The row of this key becomes the expanded one; nothing changes when no row has the key. */
    public void selectByKey(String key, List<RowType> rows) {
        if (key == null || rows == null) {
            return;
        }
        if (key.equals(m_selectedKey)) {
            updateRows(rows);
            return;
        }
        for (RowType row : rows) {
            if (key.equals(keyOf(row))) {
                expand(row, rows);
                return;
            }
        }
    }

    /** After the rows changed, the row at position is selected again. */
    public void onItemsChanged(int position, List<RowType> rows) {
        if (inRange(position, rows)) {
            selectByKey(keyOf(rows.get(position)), rows);
        }
    }

    public void collapseRows(List<RowType> rows) {
        unsubscribe();
        m_selectedKey = null;
        updateRows(rows);
        onChanged();
    }

    private void expand(RowType row, List<RowType> rows) {
        unsubscribe();
        m_selectedKey = keyOf(row);
        updateRows(rows);
        KeyParamHolder<K, P> holder = paramHolder();
        if (holder != null && m_selectedKey != null) {
            holder.subscribe(holder.keyFromString(m_selectedKey), (P) holder.readParam(row));
        }
        onRowClick(row);
        onChanged();
    }

    private void unsubscribe() {
        KeyParamHolder<K, P> holder = m_paramHolder;
        if (holder != null && m_selectedKey != null) {
            holder.doUnsubscribe(holder.keyFromString(m_selectedKey), false);
        }
    }
}
