/*
 * Lists the operations a table adapter calls back into its host for: refreshing and relayout, row
 * selection, expansion, scrolling, adding rows, showing messages, delayed work and visible
 * columns.
 */
package atws.shared.ui.table;

import android.app.Activity;

import app.model.BaseRow;

public interface TableCallbacks<RowType extends BaseRow> {
    void refresh();

    boolean isExpanded(int position);

    void showMessage(String msg, int duration);

    void notifyChange();

    boolean isRowSelected(int rowIdx);

    void clearSelection();

    default RowSelection getSelection() {
        // Hosts that keep no selection object need not override this; null means no selection is
        // available.
        return null;
    }

    void scrollToRow(int rowIdx);

    void notifyDataSetChanged();

    Activity activity();

    void selectRow(int rowIdx);

    void invalidateRows();

    /**
     * immediately and delay are both passed to the host, which decides whether r runs now or after
     * delay.
     */
    void runDelayed(boolean immediately, int delay, Runnable r);

    void addRow(RowType row);

    void hideProgress();

    void setVisibleColumns(int[] visibleColumns);

    void requestRelayout();

    void setRowListener(ExpanderRowData expander);

    /** Expands the row at position, or collapses it when it is expanded. */
    void toggleRow(int position);

}
