package history;

import utils.VectorList;

/**
 * The chart periods that a contract's available periods are built from (CapabilityRegistry.joinNames).
 */
public final class ChartPeriods {

    /** The filter of the periods; null until a message carries it, which keeps every period. */
    public static VectorList SEPARATOR;

    private ChartPeriods() {
    }
}
