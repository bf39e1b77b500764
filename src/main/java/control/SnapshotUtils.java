package control;

import utils.CommonUtils2;

/**
 * Helpers for records that are shown as snapshots instead of streams.
 */
public final class SnapshotUtils {

    private SnapshotUtils() {
    }

    /** True once a snapshot answer has arrived for the record: it carries the snapshot time. */
    public static boolean hasSnapshotData(Record record) {
        return record != null && CommonUtils2.isNotEmpty(record.getSnapshotTime());
    }
}
