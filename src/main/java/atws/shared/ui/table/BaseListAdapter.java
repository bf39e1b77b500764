package atws.shared.ui.table;

import java.util.ArrayList;
import java.util.List;

import app.model.BaseRow;
import app.resources.AndroidResources;
import atws.activity.base.BaseActivityDelegate;
import atws.app.R;

/**
 * Table adapter of a fragment that keeps its own rows: subclasses fill getRows() and call
 * notifyChange(). The text of an empty list comes from getEmptyText().
 */
public abstract class BaseListAdapter<RowType extends BaseRow> extends BaseTableAdapter<RowType> {
    private final List<RowType> m_rows = new ArrayList<>();

    public BaseListAdapter(BaseActivityDelegate fragment, int rowLayoutId, Layout2 layout) {
        super(fragment, rowLayoutId, layout);
    }

    /** The rows of the adapter; changes show after notifyChange(). */
    public List<RowType> getRows() {
        return m_rows;
    }

    @Override
    public List<RowType> getAllRows() {
        return m_rows;
    }

    /** Whether the rows react to clicks. */
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return isSelectable();
    }

    /** The text shown while the list has no rows. */
    public String getEmptyText() {
        return AndroidResources.getString(R.string.NO_ITEMS_TO_DISPLAY);
    }
}
