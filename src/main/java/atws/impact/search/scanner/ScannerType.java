/*
 * Defines the two scanner kinds, stocks and ETFs. Each kind bundles a display name, short ids for
 * its filters and its instruments, and string ids for its title and its action, and plain getters
 * return these values.
 */
package atws.impact.search.scanner;

import app.ids.StringIds;

public enum ScannerType {
    STOCKS("Stocks", "SM",
            "SQ", StringIds.stocksScannerTitle, StringIds.stocksScannerAction),
    ETFS("ETFS", "EM",
            "EQ", StringIds.etfsScannerTitle, StringIds.etfsScannerAction);

    private final String m_name;
    private final String m_filtersFixId;
    private final String m_instrumentsFixId;
    private final int m_titleStringId;
    private final int m_actionStringId;

    /**
     * The arguments go, in order, to the name, the filters id, the instruments id, the title
     * string id and the action string id.
     */
    ScannerType(String m_name, String m_filtersFixId, String m_instrumentsFixId, int m_titleStringId, int m_actionStringId) {
        this.m_name = m_name;
        this.m_filtersFixId = m_filtersFixId;
        this.m_instrumentsFixId = m_instrumentsFixId;
        this.m_titleStringId = m_titleStringId;
        this.m_actionStringId = m_actionStringId;
    }

    public final String getM_name() {
        return m_name;
    }

    public final String getM_filtersFixId() {
        return m_filtersFixId;
    }

    public final String getM_instrumentsFixId() {
        return m_instrumentsFixId;
    }

    public final int getM_titleStringId() {
        return m_titleStringId;
    }

    public final int getM_actionStringId() {
        return m_actionStringId;
    }
}
