package app.portfolio;

import account.AccountSelectionListener;
import account.AllocationAccount;
import app.text.tags.FixTags;
import atws.shared.ui.table.FixedColumnTableModelAdapter;
import atws.shared.ui.table.TableCallbacks;
import control.Control;
import portfolio.Partition;
import portfolio.Position;
import rows.PortfolioRow;
import rows.RowFactory;
import uportfolio.PortfolioSortHelper;
import uportfolio.UPortfolio;
import uportfolio.UPortfolioListener;
import uportfolio.UPortfolioType;
import utils.CommonUtils2;
import utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Drives a portfolio table: subscribes the portfolio of the selected account (again when another
 * account is selected), and fills the table with its positions, filtered by the pending symbol and
 * sorted by the chosen order.
 */
public class UPortfolioBaseLogic implements UPortfolioListener, AccountSelectionListener {

    // The column capabilities the client announces in its portfolio request.
    private static final String CLIENT_FLAG = "client";
    private static final String SIMULATION_FLAG = "simulation";
    private static final String MARGIN_FLAG = "margin";
    private static final String FX_FLAG = "fx";

    private final Logger m_logger = new Logger("UPortfolioBaseLogic");
    private final RowFactory m_table;
    private UPortfolioType m_portfolioType;
    private PortfolioSortHelper m_sort;
    private boolean m_sortAscending;
    private boolean m_sortAsList;
    private final int m_viewportRowsCount;
    private int m_firstVisiblePosition;
    private Integer m_scrollPos;
    private Integer m_scrollOffset;
    private UPortfolio m_portfolio;
    private String m_pendingSymbol;
    private volatile boolean m_portfolioReady;
    private volatile boolean m_tableDetached;

    public UPortfolioBaseLogic(RowFactory table, UPortfolioType portfolioType, PortfolioSortHelper sort, boolean sortAscending, boolean sortAsList,
                               int viewportRowsCount, int firstVisiblePosition, Integer scrollPos, Integer scrollOffset) {
        m_table = table;
        m_portfolioType = portfolioType;
        m_sort = PortfolioSortHelper.fromSetting(sort);
        m_sortAscending = sortAscending;
        m_sortAsList = sortAsList;
        m_viewportRowsCount = viewportRowsCount;
        m_firstVisiblePosition = firstVisiblePosition;
        m_scrollPos = scrollPos;
        m_scrollOffset = scrollOffset;
    }

    public static void appendClientFlag(StringBuilder columnsIds) {
        appendFlag(columnsIds, CLIENT_FLAG);
    }

    public static void appendSimulationFlag(StringBuilder columnsIds) {
        appendFlag(columnsIds, SIMULATION_FLAG);
    }

    public static void appendMarginFlag(StringBuilder columnsIds) {
        appendFlag(columnsIds, MARGIN_FLAG);
    }

    public static void appendFxFlag(StringBuilder columnsIds) {
        appendFlag(columnsIds, FX_FLAG);
    }

    private static void appendFlag(StringBuilder columnsIds, String flag) {
        if (columnsIds.length() > 0) {
            columnsIds.append(',');
        }
        columnsIds.append(flag);
    }

    /** Subscribes the portfolio of the selected account with the client's column capabilities. */
    public void subscribeDefault() {
        Control control = Control.getInstance();
        AllocationAccount account = control.getAccount();
        if (account == null) {
            m_logger.warning(".subscribeDefault skip due to missing account");
            return;
        }
        m_tableDetached = false;
        m_portfolio = control.getOrCreatePortfolio(account, m_portfolioType);
        m_portfolio.addPortfolioListener(this);
        control.addAccountListener(this);
        StringBuilder columnsIds = new StringBuilder();
        appendClientFlag(columnsIds);
        appendSimulationFlag(columnsIds);
        appendMarginFlag(columnsIds);
        appendFxFlag(columnsIds);
        m_portfolio.subscribeWithRowId(null, columnsIds.toString());
    }

    public void unsubscribeAll() {
        UPortfolio portfolio = m_portfolio;
        m_portfolio = null;
        m_portfolioReady = false;
        Control.getInstance().removeAccountListener(this);
        if (portfolio != null) {
            portfolio.removePortfolioListener(this);
        }
    }

    /** Another account selected: a subscribed table subscribes that account's portfolio. */
    @Override
    public void accountSelected(AllocationAccount account) {
        if (m_portfolio != null) {
            resubscribe(true);
        }
    }

    /** The table is gone: updates are no longer shown until it subscribes again. */
    public void onTableDetached() {
        m_tableDetached = true;
    }

    public void setViewportPosition(int index, boolean visible) {
        if (visible) {
            m_firstVisiblePosition = index;
            m_scrollPos = index;
            m_scrollOffset = 0;
        }
    }

    /** Subscribes again: always when forced, else only while not subscribed. */
    public void resubscribe(boolean force) {
        if (force || m_portfolio == null) {
            unsubscribeAll();
            subscribeDefault();
        }
    }

    /** Drops the shown rows and requests the portfolio anew. */
    public void reload() {
        m_table.getTable().clearRows();
        m_table.getTable().fireDataChanged();
        resubscribe(true);
    }

    /** True once the first update of the portfolio came. */
    public boolean isPortfolioReady() {
        return m_portfolioReady;
    }

    public void changeFilter(PortfolioSortHelper sort, boolean sortAscending, boolean sortAsList, boolean needSlide) {
        m_sort = PortfolioSortHelper.fromSetting(sort);
        m_sortAscending = sortAscending;
        m_sortAsList = sortAsList;
        if (needSlide) {
            m_firstVisiblePosition = 0;
            m_scrollPos = 0;
            m_scrollOffset = 0;
        }
        updateRows();
    }

    /** Only the positions whose symbol holds this text are shown; empty text shows all. */
    public void setPendingSymbol(String symbol) {
        m_pendingSymbol = symbol;
        updateRows();
    }

    public void setPortfolioType(UPortfolioType portfolioType) {
        if (m_portfolioType != portfolioType) {
            m_portfolioType = portfolioType;
            if (m_portfolio != null) {
                resubscribe(true);
            }
        }
    }

    /** Sorts by the order of the given key. */
    public void applySearch(String code) {
        m_sort = PortfolioSortHelper.fromSetting(PortfolioSortHelper.fromKey(code));
        updateRows();
    }

    public int getFirstVisiblePosition() {
        return m_firstVisiblePosition;
    }

    public int getViewportRowsCount() {
        return m_viewportRowsCount;
    }

    @Override
    public void onVisibilityChanged(UPortfolio portfolio, boolean isVisible) {
        if (isVisible) {
            updateRows();
        }
    }

    @Override
    public void onPartitionChanged(UPortfolio portfolio, Partition partition) {
        m_portfolioReady = true;
        updateRows();
    }

    private void updateRows() {
        final UPortfolio portfolio = m_portfolio;
        if (portfolio == null || m_tableDetached) {
            return;
        }
        final List<Position> positions = sortedPositions(portfolio, m_pendingSymbol, m_sort, m_sortAscending);
        m_table.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<PortfolioRow> rows = new ArrayList<>();
                for (Position position : positions) {
                    rows.add(m_table.createRow(position));
                }
                m_table.getTable().clearRows();
                m_table.getTable().getRows().addAll(rows);
                // the table's update, which shows its title (the empty list's text) with the rows
                TableCallbacks callbacks = m_table.getTable().getCallbacks();
                if (callbacks instanceof FixedColumnTableModelAdapter) {
                    // the expanded row's new row is flagged as expanded, as the one it replaces was
                    ((FixedColumnTableModelAdapter<?>) callbacks).rebuildSort(null);
                }
                if (callbacks != null) {
                    callbacks.notifyChange();
                }
            }
        });
    }

    /**
     * The portfolio's positions without their children (shown under their parent's row) whose
     * symbol holds the text (all of them for none), in the order the sort asks for: descending by
     * the flag the sort is saved and handed on with (PortfolioAdapter.onColumnSorted hands its desc).
     */
    public static List<Position> sortedPositions(UPortfolio portfolio, String symbol, PortfolioSortHelper sort, boolean descending) {
        List<Position> positions = new ArrayList<>();
        for (Position position : portfolio.getPositions()) {
            if (position.getParent() != null) {
                continue; // children are shown under their parent's row
            }
            if (CommonUtils2.isEmptyText(symbol) || containsIgnoreCase(position.getResolvedSymbol(), symbol)) {
                positions.add(position);
            }
        }
        Collections.sort(positions, comparator(sort, descending));
        return positions;
    }

    private static Comparator<Position> comparator(PortfolioSortHelper sort, boolean descending) {
        Comparator<Position> comparator;
        if (PortfolioSortHelper.UNREALIZED_PNL.equals(sort)) {
            comparator = new Comparator<Position>() {
                @Override
                public int compare(Position a, Position b) {
                    return Double.compare(CommonUtils2.toDouble(a.getPnlText(), 0), CommonUtils2.toDouble(b.getPnlText(), 0));
                }
            };
        } else {
            comparator = new Comparator<Position>() {
                @Override
                public int compare(Position a, Position b) {
                    return String.valueOf(FixTags.SYMBOL.getFrom(a)).compareToIgnoreCase(String.valueOf(FixTags.SYMBOL.getFrom(b)));
                }
            };
        }
        return descending ? Collections.reverseOrder(comparator) : comparator;
    }

    private static boolean containsIgnoreCase(String text, String part) {
        return text != null && text.toLowerCase().contains(part.toLowerCase());
    }
}
