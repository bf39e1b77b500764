package app.db;

import android.content.ContentValues;

/**
 * Base interface for all relevant db records with all basic operations on them
 */
public interface RecordValues {
    /**
     * The values written as a row of the record's table.
     */
    ContentValues toContentValues();
    /**
     * This key is matched against the key column to decide between update and insert.
     */
    String getKey();
}
