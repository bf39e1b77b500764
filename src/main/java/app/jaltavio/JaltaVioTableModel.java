/*
 * Table adapter for order rows with three view types: ordinary order rows, notice rows
 * (LabelledOrderRow) and empty rows (EmptyOrderRow). Each type maps to its own layout and layout
 * id. Its sorter moves rows that report themselves selected, as notice and empty rows always do,
 * to the end in their original order and sorts the rest with an OrderChainComparator. Clicking a
 * selection column toggles that column instead of only sorting. Column sorts are saved on each
 * sort and restored on data updates. Item ids come from order ids.
 */
package app.jaltavio;

import android.content.Context;

import atws.activity.base.BaseActivityDelegate;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.EmptyViewHolderFactory;
import atws.shared.ui.table.Layout2;
import atws.shared.ui.table.NoticeViewHolderFactory;
import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.SelectionCallbacks;
import atws.shared.ui.table.TableAdapter2;
import atws.shared.ui.table.TableColumn;

import app.ids.LayoutIds2;
import app.sorting.OrderChainComparator;
import app.sorting.SortingModel;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;
import utils.OrderInfo;

public class JaltaVioTableModel extends TableAdapter2<LiveOrderRow> {

    public final Layout2<LiveOrderRow> placeholderRenderer;
    public final Layout2<LiveOrderRow> emptyRenderer;

    public JaltaVioTableModel(BaseActivityDelegate delegate, ContractJaltaVioModel model) {
        this(delegate, model, LayoutIds2.jaltaVioTable, BaseLayoutManager.getOrdersLayout());
    }

    public JaltaVioTableModel(BaseActivityDelegate delegate,
                                ContractJaltaVioModel model,
                                int layoutID,
                                Layout2 layout) {
        super(delegate, model, layoutID, layout);
        // Each special row type gets one single-factory layout built here and reused for every row
        // of that type.
        placeholderRenderer = new Layout2<>(Layout2.wrapInList(new NoticeViewHolderFactory()));
        emptyRenderer = new Layout2<>(Layout2.wrapInList(new EmptyViewHolderFactory()));
    }

    @Override
    public RowSelection createRowSelection(TableAdapter2 table) {
        return null;
    }

    @Override
    public boolean onColumnSorted(TableColumn<LiveOrderRow> column, Boolean reverse, boolean forwardOnly, boolean sortAscending) {
        super.onColumnSorted(column, reverse, forwardOnly, sortAscending);
        // The sort is saved under a null key, the same key onDataSetUpdated restores with.
        saveSorting(null, column.getColumnId(), reverse);
        return true;
    }

    @Override
    public SortingModel<LiveOrderRow> createSorter(Context context) {
        return new JaltaVioSorter(context, this);
    }

    @Override
    public int getViewTypeCount() {
        // Counts the base row type plus the two special types, numbered 1 and 2 below.
        return 3;
    }

    @Override
    public int getRowViewTypeId(LiveOrderRow row) {
        // LabelledOrderRow is tested before EmptyOrderRow, in the same order as getRowLayout and
        // getRowLayoutId, so a row's view type, layout and layout id always match.
        if (row instanceof LabelledOrderRow)
            return 1;
        if (row instanceof EmptyOrderRow)
            return 2;

        return super.getRowViewTypeId(row);
    }

    @Override
    public Layout2<LiveOrderRow> getRowLayout(LiveOrderRow row) {
        if (row instanceof LabelledOrderRow)
            return placeholderRenderer;
        if (row instanceof EmptyOrderRow)
            return emptyRenderer;

        return super.getRowLayout(row);
    }

    @Override
    public int getRowLayoutId(LiveOrderRow row) {
        if (row instanceof LabelledOrderRow)
            return LayoutIds2.noticeRow;
        if (row instanceof EmptyOrderRow)
            return LayoutIds2.emptyRow;

        return super.getRowLayoutId(row);
    }

    public ContractJaltaVioModel getContractModel() {
        return (ContractJaltaVioModel) getModel();
    }

    @Override
    public long getItemId(int position) {
        try {
            // Using the order id keeps ids stable across reloads and reordering. Any exception,
            // such as a position past the visible rows, falls back to the base id.
            LiveOrderRow row = getVisibleRows().get(position);
            return row.orderId();
        } catch (Exception e) {
            return super.getItemId(position);
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /** Whether the rows of this table can be clicked; a display-only table says no. */
    public boolean isClickable() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        LiveOrderRow row = getVisibleRows().get(position);
        // Rows that report themselves selected, which include notice and empty rows, are never
        // enabled, and no row is enabled when the table is not clickable.
        return isClickable() && !row.isSelected();
    }

    @Override
    public void notifyChange() {
        // Rows are reloaded before the base notification, so listeners see the current rows.
        reloadRows();
        super.notifyChange();
    }

    @Override
    public void onDataSetUpdated() {
        // The saved column sort is reapplied before the refresh, so a data update keeps the chosen
        // sort.
        restoreSorting(null);
        refresh();
        super.onDataSetUpdated();
    }

    public static class JaltaVioSorter extends SortingModel<LiveOrderRow> {

        /**
         * Override of the base tristate flag. Null defers to the base; false turns tristate off
         * after a selection column is toggled off from the descending state.
         */
        public Boolean sortEnabled;

        public JaltaVioSorter(Context context, BaseTableAdapter<LiveOrderRow> table) {
            super(context, table);
        }

        @Override
        public boolean isTristate() {
            return (sortEnabled != null) ? sortEnabled : super.isTristate();
        }

        @Override
        public void sortBy(TableColumn<LiveOrderRow> column) {
            TableColumn prevColumn = getSortColumn();

            // First click on an enabled selection column selects it. A repeat click acts only when
            // the direction is -1: it toggles via onSelect, then keeps the base tristate if
            // checked, or sets false if not. Any other column clears the override and deselects a
            // previously sorted enabled selection column. The base sort runs in every case.
            if (column instanceof SelectionCallbacks && ((SelectionCallbacks) column).isEnabled()) {
                SelectionCallbacks selectionColumn = (SelectionCallbacks) column;
                if (prevColumn == column) {
                    if (getDirection() == -1) {
                        selectionColumn.onSelect();
                        sortEnabled = selectionColumn.isChecked() ? null : false;
                    }
                } else
                    selectionColumn.onSelect();
            } else {
                sortEnabled = null;
                if (prevColumn instanceof SelectionCallbacks) {
                    SelectionCallbacks selected = (SelectionCallbacks) prevColumn;
                    if (selected.isEnabled())
                        selected.onDeselect();
                }
            }
            super.sortBy(column);
        }

        @Override
        public List<LiveOrderRow> sortRows(List<LiveOrderRow> rows) {
            // For example, rows A, N, B, where N is a notice row, give A and B in sorted order
            // followed by N, whatever the sort column.
            List<LiveOrderRow> active = new ArrayList<>();
            List<LiveOrderRow> labels = new ArrayList<>();

            for (LiveOrderRow row : rows) {
                if (row.isSelected()) {
                    labels.add(row);
                } else {
                    active.add(row);
                }
            }

            // The comparator receives its own copy of the active rows, separate from the list
            // being sorted.
            OrderChainComparator comparator = createComparator(new ArrayList<>(active));
            List result = new ArrayList(sortCopy(active, comparator));

            if (CommonUtils2.isNotEmptyCollection(labels)) {
                result.addAll(labels);
            }

            return result;
        }

        public OrderChainComparator<LiveOrderRow> createComparator(List<LiveOrderRow> rows) {
            return new OrderChainComparator<LiveOrderRow>(rows) {
                @Override
                public int compareByTime(OrderInfo o1, OrderInfo o2) {
                    // With a column sort active, the column comparison in the current direction
                    // decides; otherwise the chain comparator's own time order is used.
                    return JaltaVioSorter.this.isSorted() ? JaltaVioSorter.this.compareRows(JaltaVioSorter.this.getDirection(), (LiveOrderRow) o1, (LiveOrderRow) o2) : super.compareByTime(o1, o2);
                }
            };
        }
    }
}
