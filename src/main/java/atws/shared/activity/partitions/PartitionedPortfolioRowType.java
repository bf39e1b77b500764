/*
 * Tags each kind of partitioned portfolio row with a fixed integer code, from 0 to 8, which type()
 * returns.
 */
package atws.shared.activity.partitions;

public enum PartitionedPortfolioRowType {

    POSITION(0),
    LEG(1),
    CASH(2),
    SUBSECTION(3),
    SECTION(4),
    PIE(5),
    WIZARD(6),
    CASH_HEADER_ROW(7),
    METALS_HEADER_ROW(8);

    private int m_type;
    
    private PartitionedPortfolioRowType(int type) {
        m_type = type;
    }
    
    public int type() {
        return m_type;
    }
}
