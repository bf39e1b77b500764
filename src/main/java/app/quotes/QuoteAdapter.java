package app.quotes;

import atws.activity.base.BaseActivityDelegate;
import atws.shared.ui.table.ActivityHost;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.Layout2;
import atws.shared.ui.table.TableColumn;

import contract.item.QuotePersistentItem;
import control.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Table adapter of one quote page: one row per quote of the page, sorted and laid out by the
 * page's columns.
 */
public abstract class QuoteAdapter extends BaseFixedColumnTableRowAdapter<QuotesTableRow> {
    public final QuotePage m_page;
    public RowListener m_rowListener;
    /**
     * True while the rows of this adapter receive market data.
     */
    public boolean subscribed;

    public QuoteAdapter(BaseActivityDelegate fragment, QuotePage page, RowListener rowListener, int rowLayoutId, int placeholderLayoutId, int headerLayoutId, Layout2<QuotesTableRow> layout) {
        super(new ActivityHost.FragmentHost(fragment), rowLayoutId, placeholderLayoutId, headerLayoutId, layout);
        m_page = page;
        m_rowListener = rowListener;
    }

    public QuotePage getPage() {
        return m_page;
    }

    /**
     * The listener is given to every row, the ones already built included.
     */
    public void setRowListener(RowListener rowListener) {
        m_rowListener = rowListener;
        for (QuotesTableRow row : getRows()) {
            row.setListener(rowListener);
        }
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * A persistent adapter keeps the sorting of its page when it is paused.
     */
    public boolean isPersistent() {
        return false;
    }

    /**
     * The quotes of the page that get a row.
     */
    public List<QuotePersistentItem> filterRows(QuotePage page) {
        return new ArrayList<>(page.getRows());
    }

    /**
     * Rebuilds the rows from the quotes of the page, in page order.
     */
    public void buildRows() {
        List<QuotesTableRow> rows = getRows();
        rows.clear();
        for (QuotePersistentItem item : filterRows(m_page)) {
            QuotesTableRow row = new QuotesTableRow(item);
            row.setListener(m_rowListener);
            rows.add(row);
        }
        // the add-quote row without a source closes the rows (the placeholder row, sorted last)
        QuotesTableRow addRow = new QuotesTableRow(null);
        addRow.setSelected(true);
        rows.add(addRow);
    }

    /**
     * The page's quotes are loaded: the rows are built again and sorted.
     */
    public void onLoaded(QuotePage page) {
        buildRows();
        reloadSortedRows();
    }

    /**
     * Expands the row at the sorted position, collapsing it when it is already expanded.
     */
    public void expandRowAt(int position) {
        if (expandLogic.onRowClick(position, getSortedRows())) {
            notifyChange();
        }
    }

    /**
     * The page is hidden: its rows stop reporting their changes to the row listener.
     */
    public void detachRows() {
        for (QuotesTableRow row : getRows()) {
            row.clearListener();
        }
    }

    public void onResume() {
        reloadAndNotify();
    }

    public void onPause() {
        TableColumn<QuotesTableRow> column = sortModel.sortColumn;
        if (isPersistent() && column != null) {
            saveSorting(m_page.getId(), column.getColumnId(), sortModel.forwardSorted);
        }
    }

    /**
     * The row showing the given record, or null when no row shows it.
     */
    public QuotesTableRow findRowForRecord(Record record) {
        for (QuotesTableRow row : getRows()) {
            if (row.getRecord() == record) {
                return row;
            }
        }
        return null;
    }

    public void notifyRowChanged(QuotesTableRow row) {
        int index = getSortedRows().indexOf(row);
        if (index >= 0) {
            notifyItemChanged(hasHeader() ? index + 1 : index);
        }
    }
}
