package atws.shared.ui.table;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import app.model.BaseRow;

/**
 * Table of one column over a plain list of rows that the screen fills itself.
 */
public class TableAdapter<RowType extends BaseRow> extends BaseTableAdapter<RowType> {
    private final List<RowType> m_items = new ArrayList<>();
    private final int m_childRowResId;

    /**
     * @param childRowResId layout of the child rows of an expanded row, 0 for none
     */
    public TableAdapter(Activity activity, int rowLayoutId, int childRowResId, TableColumn column) {
        super(activity, rowLayoutId, new Layout2<RowType>(Layout2.wrapInList(column)));
        m_childRowResId = childRowResId;
    }

    /** The rows, in order; a change shows after notifyDataSetChanged. */
    public List<RowType> getItems() {
        return m_items;
    }

    @Override
    public List<RowType> getAllRows() {
        return m_items;
    }

    @Override
    protected int getChildRowResId() {
        return m_childRowResId;
    }
}
