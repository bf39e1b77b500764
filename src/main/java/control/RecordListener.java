/*
 * Listener whose default onUpdate forwards to onRecordChanged, which does nothing unless
 * overridden.
 */
package control;

/**
 * Receives record updates.
 */
public interface RecordListener {
    default void onUpdate(Record record, MktDataChangeSet update) {
        onRecordChanged(record);
    }

    default void onRecordChanged(Record rec) {
    }
}
