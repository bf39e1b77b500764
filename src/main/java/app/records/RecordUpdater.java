/*
 * Receives each changed record that a RecordRouter forwards.
 */
package app.records;

import control.Record;

public interface RecordUpdater {
    void updateFromRecord(Record record);
}
