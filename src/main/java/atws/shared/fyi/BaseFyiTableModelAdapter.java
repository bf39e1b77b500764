package atws.shared.fyi;

import android.app.Activity;
import android.view.View;

import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.TableAdapter2;
import atws.shared.ui.table.TableColumn;

/**
 * Table adapter of an FYI list: one row layout whose holder comes from the row adapter. One row at
 * a time is opened; the row the screen asks for is opened after the first batch of rows arrived.
 */
public class BaseFyiTableModelAdapter extends TableAdapter2<FyiTableRow> {

    /** Where an open request came from. */
    public enum Origin {
        ROW_CLICK, USER_REQUESTED_DISCLAIMER
    }

    private final BaseFyiListLogic m_logic;
    private boolean m_expansionSuppressed;
    private int m_syncCount;

    public BaseFyiTableModelAdapter(Activity context, BaseFyiListLogic logic, int rowLayoutId, BaseFyiRowAdapter rowAdapter, RowSelection<FyiTableRow> model) {
        super(context, model, rowLayoutId, new FyiRowColumn(rowAdapter, logic));
        m_logic = logic;
    }

    public boolean isExpansionSuppressed() {
        return m_expansionSuppressed;
    }

    public void setExpansionSuppressed(boolean expansionSuppressed) {
        m_expansionSuppressed = expansionSuppressed;
    }

    /** A batch of rows was loaded: the next refresh is the first one of it. */
    public void resetSyncCount() {
        m_syncCount = 0;
    }

    /** On the first refresh after a batch arrived, the row the screen asked for is opened. */
    @Override
    public void refresh() {
        super.refresh();
        if (m_syncCount++ == 0 && !m_expansionSuppressed) {
            String id = m_logic.provider().fyiIdToExpand();
            FyiTableRow row = id != null ? findRowById(id) : null;
            if (row != null && !row.getRowState().isOpened()) {
                m_logic.provider().subscription().processDisclaimer(Origin.ROW_CLICK, id);
            }
        }
    }

    public FyiTableRow findRowById(String id) {
        for (FyiTableRow row : getAllRows()) {
            if (id != null && id.equals(row.getNotificationId())) {
                return row;
            }
        }
        return null;
    }

    /** The position of the row among the shown rows, -1 when it is not shown. */
    public int indexOfFyiId(String id) {
        for (int i = 0; i < getCount(); i++) {
            if (id != null && id.equals(getItem(i).getNotificationId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens the row, closing the one opened before, or closes it when it is opened.
     */
    public void handleExpandRequest(Origin origin, String id) {
        FyiTableRow row = findRowById(id);
        if (row == null) {
            return;
        }
        boolean open = !row.getRowState().isOpened();
        if (open) {
            for (FyiTableRow other : getAllRows()) {
                if (other != row && other.getRowState().isOpened()) {
                    other.setFlagged(false);
                }
            }
        }
        row.setFlagged(open);
        if (getModel() instanceof FyiListTableModel) {
            FyiListTableModel model = (FyiListTableModel) getModel();
            model.setSelectedId(open ? id : null);
            model.setRowState(open ? FyiTableRow.FyiRowState.OPENED : FyiTableRow.FyiRowState.CLOSED);
        }
        notifyDataSetChanged();
        if (open) {
            scrollToRow(indexOfFyiId(id));
        }
    }

    /** The one column of the row: the whole row view, bound by the row adapter's holder. */
    private static class FyiRowColumn extends TableColumn<FyiTableRow> {
        private final BaseFyiRowAdapter m_rowAdapter;
        private final BaseFyiListLogic m_logic;

        FyiRowColumn(BaseFyiRowAdapter rowAdapter, BaseFyiListLogic logic) {
            m_rowAdapter = rowAdapter;
            m_logic = logic;
            setDynamic(false);
        }

        @Override
        public ColumnHolder createHolder(View rowView) {
            return m_rowAdapter.createRowHolder(rowView, m_logic.provider().subscription());
        }
    }
}
