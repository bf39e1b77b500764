package control;

import app.columnids.FlagSet;

/**
 * A record listener that also exposes its flag set.
 */
public interface RecordSource extends RecordListener {
    FlagSet getContract();

    /**
     * The name the record's log lines give this listener.
     */
    default String getListenerName() {
        return getClass().getName();
    }
}
