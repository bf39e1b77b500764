package atws.shared.ui.table;

import app.model.BaseRow;

/**
 * A table that the SortingModel sorts: it applies the sort of a column, redraws after a sort, and
 * tells which rows stay at the end whatever the order.
 */
public interface ListSorter<RowType extends BaseRow> {

    /** Applies the sort; false when the table can not sort by this column. */
    boolean onColumnSorted(TableColumn<RowType> column, Boolean ascending, boolean ascendingSupported, boolean descendingSupported);

    void refreshTable();

    boolean isSortLast(RowType row);
}
