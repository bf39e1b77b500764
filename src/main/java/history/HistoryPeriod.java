package history;

import utils.VectorList;

/**
 * The chart periods that a position's history key is built from (CapabilityRegistry.joinNames).
 */
public final class HistoryPeriod {

    /** The default filter; null until a message carries it, which keeps every period. */
    public static VectorList DEFAULT;

    private HistoryPeriod() {
    }
}
