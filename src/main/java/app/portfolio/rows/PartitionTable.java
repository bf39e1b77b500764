package app.portfolio.rows;

import account.AllocationAccount;
import atws.app.R;
import atws.shared.activity.partitions.PartitionedPortfolioRowType;
import atws.shared.app.BaseClient;
import atws.shared.ui.table.RowSelection;

import app.platform.ClientController;
import app.portfolio.UPortfolioBaseLogic;
import app.resources.AndroidResources;

import control.Control;

import portfolio.AccountValues;
import portfolio.Partition;
import portfolio.Position;

import uportfolio.PortfolioSortHelper;
import uportfolio.UPortfolio;
import uportfolio.UPortfolioListener;
import uportfolio.UPortfolioType;

import utils.CommonUtils2;
import utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Drives the partitioned portfolio table, as {@link UPortfolioBaseLogic} drives the plain one:
 * subscribes the portfolio of the selected account while started, keeps the partitions its updates
 * carry, and fills the host's table with one section row per partition, a subsection row per child
 * partition and, under an expanded section of all positions by contract, the positions filtered by
 * the filter text and sorted by the chosen order. A click or an expand toggles a section: the rows
 * that appear or go are recorded into the row's {@link RowMetrics}.
 */
public class PartitionTable implements UPortfolioListener {

    private final Logger m_logger = new Logger("PartitionTable");
    private final PortfolioRowsHost m_host;
    private final int m_viewportRowsCount;
    private int m_firstVisiblePosition;
    private int m_lastVisiblePosition;
    private UPortfolioType m_portfolioType = BaseClient.getPortfolioType();
    private PortfolioSortHelper m_sort = PortfolioSortHelper.fromSetting(null);
    /** The saved sort's descending flag, as the portfolio's sorting hands it on (false: ascending). */
    private boolean m_sortAscending;
    private boolean m_sortAsList;
    private int m_sortColumn;
    private boolean m_sortingEnabled;
    private String m_filterText;
    private UPortfolio m_portfolio;
    /** The partitions of the updates by partition id, merged as PortfolioTotalsManager merges them. */
    private final Map<String, Partition> m_partitions = new LinkedHashMap<>();
    /** Ids of the section and subsection rows that are expanded. */
    private final Set<String> m_expandedRowIds = new HashSet<>();
    /** The expand or collapse whose rows are still changing; null when none runs. */
    private RowMetrics m_pendingMetrics;
    private volatile boolean m_snapshotReceived;

    public PartitionTable(PortfolioRowsHost host, int viewportRowsCount, int firstVisiblePosition) {
        m_host = host;
        m_viewportRowsCount = viewportRowsCount;
        m_firstVisiblePosition = firstVisiblePosition;
    }

    /**
     * The title of the value column of the position rows: the daily P&L when it is enabled, else
     * the unrealized P&L, with the titles the P&L columns use.
     */
    public static String getColumnTitle(boolean shortTitle) {
        if (ClientController.getInstance().isDailyPnlEnabled()) {
            return AndroidResources.getString(shortTitle ? R.string.dailyPnlTitle : R.string.dailyPnlHeader);
        }
        return AndroidResources.getString(shortTitle ? R.string.UNRLZ : R.string.UNRLEALIZED_P_L);
    }

    /** Subscribes the portfolio of the selected account, as UPortfolioBaseLogic.subscribeDefault does. */
    public void start() {
        Control control = Control.getInstance();
        AllocationAccount account = control.getAccount();
        if (account == null) {
            m_logger.warning(".start skip due to missing account");
            return;
        }
        m_portfolio = control.getOrCreatePortfolio(account, m_portfolioType);
        m_portfolio.addPortfolioListener(this);
        StringBuilder columnsIds = new StringBuilder();
        UPortfolioBaseLogic.appendClientFlag(columnsIds);
        UPortfolioBaseLogic.appendSimulationFlag(columnsIds);
        UPortfolioBaseLogic.appendMarginFlag(columnsIds);
        UPortfolioBaseLogic.appendFxFlag(columnsIds);
        m_portfolio.subscribeWithRowId(null, columnsIds.toString());
    }

    /** Stops listening to the portfolio; the rows shown and the partitions held stay. */
    public void stop() {
        UPortfolio portfolio = m_portfolio;
        m_portfolio = null;
        if (portfolio != null) {
            portfolio.removePortfolioListener(this);
        }
    }

    /** The table is gone: stops and drops the partitions held, so a new start begins afresh. */
    public void release() {
        stop();
        m_partitions.clear();
        m_snapshotReceived = false;
        m_pendingMetrics = null;
    }

    /** True once the first partition update came. */
    public boolean isSnapshotReceived() {
        return m_snapshotReceived;
    }

    /** Builds all rows again from the partitions and positions held. */
    public void refreshAll() {
        showRows(buildRows());
        m_host.refresh();
    }

    /** Drops the rows shown and the partitions held. */
    public void clear() {
        m_partitions.clear();
        m_expandedRowIds.clear();
        m_snapshotReceived = false;
        m_pendingMetrics = null;
        m_host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RowSelection table = m_host.getTable();
                table.clearRows();
                table.fireDataChanged();
            }
        });
        m_host.onClear();
    }

    /**
     * True while the rows of an expand or collapse are still changing (its metrics not yet
     * finished); the page ignores row clicks meanwhile.
     */
    public boolean hasRows() {
        RowMetrics metrics = m_pendingMetrics;
        return metrics != null && !metrics.m_finished;
    }

    /** As UPortfolioBaseLogic.changeFilter: the new order, from the top when needSlide. */
    public void applySortingState(PortfolioSortHelper sort, boolean sortAscending, boolean sortAsList, boolean needSlide) {
        m_sort = PortfolioSortHelper.fromSetting(sort);
        m_sortAscending = sortAscending;
        m_sortAsList = sortAsList;
        if (needSlide) {
            m_firstVisiblePosition = 0;
        }
        updateRows();
    }

    public void setSortColumn(int sortColumn) {
        m_sortColumn = sortColumn;
    }

    public void setSortingEnabled(boolean sortingEnabled) {
        m_sortingEnabled = sortingEnabled;
    }

    public boolean isSortable() {
        return m_sortingEnabled;
    }

    /** Only the positions whose symbol holds this text are shown; empty text shows all. */
    public void applyFilter(String filterText) {
        m_filterText = filterText;
        updateRows();
    }

    public void updateRowData(int position, PartitionedPortfolioRow row, RowMetrics metrics, boolean isClick) {
        onRowUpdate(position, row, metrics, isClick);
    }

    /**
     * Toggles an expandable section or subsection row: rows that appear are shown at once and grow
     * with the metrics, rows that go shrink and are removed when the metrics finish.
     */
    public void onRowUpdate(int position, PartitionedPortfolioRow row, RowMetrics metrics, boolean isClick) {
        PartitionedPortfolioRowType type = row.getRowType();
        PartitionedPortfolioRow.PartitionSummary summary = row.getSummary();
        if ((type != PartitionedPortfolioRowType.SECTION && type != PartitionedPortfolioRowType.SUBSECTION)
                || summary == null || !summary.isExpandable()) {
            return;
        }
        final boolean expand = !summary.isExpanded();
        summary.m_expanded = expand;
        if (expand) {
            m_expandedRowIds.add(row.getRowId());
        } else {
            m_expandedRowIds.remove(row.getRowId());
        }
        List<PartitionedPortfolioRow> before = shownRows();
        final List<PartitionedPortfolioRow> after = buildRows();
        Set<String> beforeIds = rowIds(before);
        Set<String> afterIds = rowIds(after);
        for (String id : afterIds) {
            if (!beforeIds.contains(id)) {
                metrics.addChange(id, true);
            }
        }
        for (String id : beforeIds) {
            if (!afterIds.contains(id)) {
                metrics.addChange(id, false);
            }
        }
        final List<PartitionedPortfolioRow> changing = expand ? after : before;
        for (PartitionedPortfolioRow r : changing) {
            r.m_metrics = metrics;
        }
        m_pendingMetrics = metrics;
        if (expand) {
            showRows(after);
        }
        metrics.addOnEndAction(new Runnable() {
            @Override
            public void run() {
                for (PartitionedPortfolioRow r : changing) {
                    r.m_metrics = null;
                }
                if (!expand) {
                    showRows(after);
                }
                m_pendingMetrics = null;
                m_host.setExpanded(expand);
            }
        });
    }

    /** The rows shown from first to last visible one; the scroll end is not kept. */
    public void applyColumnWidth(int firstVisibleRow, int lastVisibleRow, boolean scrollingActionUpEvent) {
        m_firstVisiblePosition = firstVisibleRow;
        m_lastVisiblePosition = lastVisibleRow;
    }

    /** As UPortfolioBaseLogic.setPortfolioType: a subscribed table subscribes the new type. */
    public void applyPortfolioType(UPortfolioType portfolioType) {
        if (m_portfolioType != portfolioType) {
            m_portfolioType = portfolioType;
            if (m_portfolio != null) {
                stop();
                m_partitions.clear();
                start();
            }
        }
    }

    @Override
    public void onVisibilityChanged(UPortfolio portfolio, boolean isVisible) {
        if (isVisible) {
            m_host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRows();
                }
            });
        }
    }

    @Override
    public void onPartitionChanged(UPortfolio portfolio, final Partition partition) {
        // merged on the UI thread, which reads the partitions when it builds the rows
        m_host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String key = partitionKey(partition);
                Partition held = m_partitions.get(key);
                if (held == null) {
                    m_partitions.put(key, partition);
                } else {
                    held.addAll(partition);
                }
                boolean first = !m_snapshotReceived;
                m_snapshotReceived = true;
                updateRows();
                if (first) {
                    m_host.refresh();
                }
            }
        });
    }

    private void updateRows() {
        // A running expand or collapse shows its rows; the new ones come when it finishes.
        if (hasRows()) {
            m_pendingMetrics.addOnEndAction(new Runnable() {
                @Override
                public void run() {
                    showRows(buildRows());
                }
            });
            return;
        }
        showRows(buildRows());
    }

    private void showRows(final List<PartitionedPortfolioRow> rows) {
        m_host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RowSelection table = m_host.getTable();
                table.clearRows();
                table.getRows().addAll(rows);
                table.fireDataChanged();
            }
        });
    }

    private List<PartitionedPortfolioRow> shownRows() {
        List<PartitionedPortfolioRow> rows = new ArrayList<>();
        for (Object row : m_host.getTable().getRows()) {
            if (row instanceof PartitionedPortfolioRow) {
                rows.add((PartitionedPortfolioRow) row);
            }
        }
        return rows;
    }

    private static Set<String> rowIds(List<PartitionedPortfolioRow> rows) {
        Set<String> ids = new HashSet<>();
        for (PartitionedPortfolioRow row : rows) {
            ids.add(row.getRowId());
        }
        return ids;
    }

    private List<PartitionedPortfolioRow> buildRows() {
        List<PartitionedPortfolioRow> rows = new ArrayList<>();
        for (Partition partition : new ArrayList<>(m_partitions.values())) {
            addPartitionRows(rows, partition, "S", PartitionedPortfolioRowType.SECTION);
        }
        return rows;
    }

    private void addPartitionRows(List<PartitionedPortfolioRow> rows, Partition partition, String parentId, PartitionedPortfolioRowType type) {
        String rowId = parentId + "/" + partitionKey(partition);
        Integer partitionId = partition.getPartitionId();
        PartitionedPortfolioRow.RowActions actions = new PartitionedPortfolioRow.RowActions(partition.getLabel(), partition.getAccountCode(),
                partitionId == null ? null : String.valueOf(partitionId), partition.getLabel());
        AccountValues values = partition.getAttributes();
        actions.m_titleText = partition.getLabel();
        actions.m_value = partition.getFormattedValue();
        actions.m_pnlText = ClientController.getInstance().isDailyPnlEnabled() ? values.getDailyPnl() : values.getUnrealizedPnl();
        actions.m_marketValue = values.getNetLiquidation();
        List<Partition> children = partition.getChildren();
        List<Position> positions = partition.isAllPositionsByContract() ? positions() : Collections.<Position>emptyList();
        actions.m_expandable = !CommonUtils2.isEmptyCollection(children) || partition.isAllPositionsByContract();
        actions.m_expanded = m_expandedRowIds.contains(rowId);
        rows.add(new PartitionedPortfolioRow(rowId, type, new portfolio.PositionData(), new PartitionedPortfolioRow.SummaryItem(actions, true), actions));
        if (!actions.m_expanded) {
            return;
        }
        if (children != null) {
            for (Partition child : children) {
                addPartitionRows(rows, child, rowId, PartitionedPortfolioRowType.SUBSECTION);
            }
        }
        for (Position position : positions) {
            rows.add(new PartitionedPortfolioRow(rowId + "/" + position.getTradingCode(), PartitionedPortfolioRowType.POSITION, position, null, actions));
        }
    }

    /** The positions of the portfolio, as UPortfolioBaseLogic lists them: filtered and sorted. */
    private List<Position> positions() {
        UPortfolio portfolio = m_portfolio;
        return portfolio == null ? new ArrayList<Position>() : UPortfolioBaseLogic.sortedPositions(portfolio, m_filterText, m_sort, m_sortAscending);
    }

    private static String partitionKey(Partition partition) {
        Integer partitionId = partition.getPartitionId();
        return partitionId != null ? String.valueOf(partitionId) : String.valueOf(partition.getLabel());
    }
}
