package uportfolio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A sort order of the portfolio: the key the rows are sorted by. Symbol and unrealized P&L are
 * built in; the web columns that the server can sort by are registered as they are described.
 */
public class PortfolioSortHelper {

    public static final PortfolioSortHelper SYMBOL = new PortfolioSortHelper("SYMBOL", "Symbol");
    public static final PortfolioSortHelper UNREALIZED_PNL = new PortfolioSortHelper("UNREALIZED_PNL", "Unrealized P&L");

    // the web columns that stand for the built-in orders
    private static final PortfolioSortHelper WEB_SYMBOL = new PortfolioSortHelper("INSTRUMENT", "Symbol");
    private static final PortfolioSortHelper WEB_UNREALIZED_PNL = new PortfolioSortHelper("UNREALIZED_PL", "Unrealized P&L");

    private static final Map<String, PortfolioSortHelper> s_serverSortColumns = new ConcurrentHashMap<>();

    private final String m_key;
    private final String m_displayName;

    private PortfolioSortHelper(String key, String displayName) {
        m_key = key;
        m_displayName = displayName;
    }

    public String getKey() {
        return m_key;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public static void registerServerSortColumn(String key, String displayName) {
        if (key != null) {
            s_serverSortColumns.put(key, new PortfolioSortHelper(key, displayName));
        }
    }

    /** The order of the key: a built-in or registered one, else a new one; null for no key. */
    public static PortfolioSortHelper fromKey(String key) {
        if (key == null) {
            return null;
        }
        if (SYMBOL.m_key.equals(key)) {
            return SYMBOL;
        }
        if (UNREALIZED_PNL.m_key.equals(key)) {
            return UNREALIZED_PNL;
        }
        PortfolioSortHelper registered = s_serverSortColumns.get(key);
        return registered != null ? registered : new PortfolioSortHelper(key, key);
    }

    /** The saved order; by symbol when none is saved. */
    public static PortfolioSortHelper fromSetting(PortfolioSortHelper saved) {
        return saved != null ? saved : SYMBOL;
    }

    /** The same order keyed by its web column. */
    public static PortfolioSortHelper toWebSorting(PortfolioSortHelper sorting) {
        if (sorting == null || sorting == SYMBOL) {
            return WEB_SYMBOL;
        }
        return sorting == UNREALIZED_PNL ? WEB_UNREALIZED_PNL : sorting;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PortfolioSortHelper && m_key.equals(((PortfolioSortHelper) o).m_key);
    }

    @Override
    public int hashCode() {
        return m_key.hashCode();
    }

    @Override
    public String toString() {
        return m_key;
    }
}
