package control;

/** Told when the snapshot requested for a record has arrived (or was skipped). */
public interface SnapshotCallback {
    void onSnapshot(Record record);
}
