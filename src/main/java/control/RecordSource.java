package control;

import app.columnids.FlagSet;

/**
 * A record listener that also exposes its flag set.
 */
public interface RecordSource extends RecordListener {
    FlagSet getContract();
}
