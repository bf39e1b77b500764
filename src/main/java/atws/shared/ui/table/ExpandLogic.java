package atws.shared.ui.table;

import android.view.View;

import java.util.List;

import app.model.BaseRow;
import atws.shared.activity.base.KeyParamHolder;
import portfoliodata.Descriptor;

/**
 * Expands one row of a table at a time: the expanded row is flagged and remembered by its key, so
 * it stays expanded across re-sorts and reloads. While a row is expanded its key is subscribed
 * through the KeyParamHolder of the subclass (createDataSource), with the parameter read from the
 * row. NULL is the logic of tables that never expand rows.
 */
public abstract class ExpandLogic<RowType extends BaseRow, K, P> {

    public static final ExpandLogic NULL = new ExpandLogic() {
        @Override
        public boolean onItemsChanged(int position, List rows) {
            return false;
        }
    };

    private String m_selectedKey;
    private KeyParamHolder<K, P> m_paramHolder;

    public static boolean isActive(ExpandLogic<?, ?, ?> logic) {
        return logic != null && logic != NULL;
    }

    public static boolean isValid(ExpandLogic<?, ?, ?> logic) {
        return isActive(logic);
    }

    // ---- hooks of the subclasses

    public KeyParamHolder<K, P> createDataSource() {
        return createParamHolder();
    }

    public KeyParamHolder<K, P> createParamHolder() {
        return getHeaderInfo();
    }

    public KeyParamHolder<K, P> getHeaderInfo() {
        return null;
    }

    public ColumnHolder createRowHolder(View rowView, RowType row) {
        return createHolderFor(rowView, row);
    }

    public ColumnHolder createHolderFor(View rowView, RowType row) {
        return createColumnHolder(rowView, row);
    }

    public ColumnHolder createColumnHolder(View rowView, RowType row) {
        return createItemHolder(rowView, row);
    }

    public ColumnHolder createItemHolder(View rowView, RowType row) {
        return createQuoteHolder(rowView, row);
    }

    public ColumnHolder createQuoteHolder(View rowView, RowType row) {
        return createRowHolder(rowView, 0);
    }

    public ColumnHolder createRowHolder(View rowView, int viewType) {
        return createHeaderHolder(rowView, viewType);
    }

    public ColumnHolder createHeaderHolder(View rowView, int viewType) {
        return createHolderAt(rowView, viewType);
    }

    public ColumnHolder createHolderAt(View rowView, int viewType) {
        return createViewHolder(rowView, viewType);
    }

    /** The holder of the expanded part of a row; null when the table has none. */
    public ColumnHolder createViewHolder(View rowView, int viewType) {
        return null;
    }

    public ColumnHolder createHolder(View rowView, RowType row) {
        return createRowHolder(rowView, row);
    }

    /** Called after the expanded row changed. */
    public void onChanged() {
        onDataChanged();
    }

    public void onDataChanged() {
        onRefresh();
    }

    public void onRefresh() {
        // tables that redraw by themselves need no notice
    }

    public void onRowClick(RowType row) {
        // the expanded row does not change the selection unless a subclass does so
    }

    // ---- state

    public String selectedKey() {
        return m_selectedKey;
    }

    public String keyOf(RowType row) {
        Object key = row == null ? null : row.getKey2();
        return key == null ? null : String.valueOf(key);
    }

    private KeyParamHolder<K, P> paramHolder() {
        if (m_paramHolder == null) {
            m_paramHolder = createDataSource();
        }
        return m_paramHolder;
    }

    private static boolean inRange(int position, List<?> rows) {
        return rows != null && position >= 0 && position < rows.size();
    }

    public boolean isExpanded(int position, List<RowType> rows) {
        return inRange(position, rows) && rows.get(position).isFlagged();
    }

    public boolean isShown(int position, List<RowType> rows) {
        return isExpanded(position, rows);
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

    public RowType getSelected(List<RowType> rows) {
        return getSelectedRow(rows);
    }

    /** Flags the row of the selected key and clears the flag of the others. */
    public void apply(List<RowType> rows) {
        if (rows == null) {
            return;
        }
        for (RowType row : rows) {
            row.setFlagged(m_selectedKey != null && m_selectedKey.equals(keyOf(row)));
        }
    }

    public void updateRows(List<RowType> rows) {
        apply(rows);
    }

    public void rebuildSort(String column, List<RowType> rows) {
        apply(rows);
    }

    /** The row of this key (at position, or anywhere in rows) becomes the expanded one. */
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
            expand(row, rows);
        }
    }

    /** Expands the row that shows this descriptor. */
    public void applyModel(Descriptor descriptor, List<RowType> rows, Object host) {
        if (descriptor == null || rows == null) {
            return;
        }
        for (RowType row : rows) {
            if (descriptor.equals(row.getData())) {
                expand(row, rows);
                return;
            }
        }
    }

    public void applyClickAction(Descriptor descriptor, List<RowType> rows, Object host) {
        applyModel(descriptor, rows, host);
    }

    public boolean onRowClick(int position, List<RowType> rows) {
        return onItemsChanged(position, rows);
    }

    /**
     * Toggles the row at position: an expanded row collapses, another row expands and the previous
     * one collapses. Returns false when the row can not expand.
     */
    public boolean onItemsChanged(int position, List<RowType> rows) {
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

    public void collapseRows(List<RowType> rows) {
        unsubscribe();
        m_selectedKey = null;
        apply(rows);
        onChanged();
    }

    private void expand(RowType row, List<RowType> rows) {
        unsubscribe();
        m_selectedKey = keyOf(row);
        apply(rows);
        KeyParamHolder<K, P> holder = paramHolder();
        if (holder != null && m_selectedKey != null) {
            holder.subscribe(holder.keyFromString(m_selectedKey), (P) holder.readParam(row));
        }
        onChanged();
    }

    private void unsubscribe() {
        KeyParamHolder<K, P> holder = m_paramHolder;
        if (holder != null && m_selectedKey != null) {
            holder.doUnsubscribe(holder.keyFromString(m_selectedKey), false);
        }
    }
}
