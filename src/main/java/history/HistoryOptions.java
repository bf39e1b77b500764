package history;

import utils.VectorList;

/**
 * The history options that a record's text is built from (CapabilityRegistry.joinNames).
 */
public final class HistoryOptions {

    /** The default filter; null until a message carries it, which keeps every option. */
    public static VectorList DEFAULT;

    private HistoryOptions() {
    }
}
