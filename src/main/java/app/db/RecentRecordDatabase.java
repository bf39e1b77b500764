/*
 * Persists recent records in a single SQLite table through SQLiteOpenHelper. Subclasses supply the
 * table name, columns, indexes, key and date columns, limits and row mapping. Writes go through
 * insertOrUpdateRecord, which updates the row with the same key or inserts a new one. Reads go
 * through selectRecentRecords, which returns rows newest first up to the query limit, optionally
 * filtered by key prefix. maintainDb trims the table towards getMaxRecords by deleting the oldest
 * rows by date, and it runs after disk I/O errors in both paths.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import utils.Logger;

/**
 * Wrapper for persisting recent records to the default android database (sqlite)
 */
public abstract class RecentRecordDatabase<R extends RecordValues> extends SQLiteOpenHelper {
    /**
     * The logger is built in a field initializer, so getDbTag runs during construction, before
     * subclass fields are assigned, and must not depend on them.
     */
    public final Logger m_log = new Logger(getDbTag() + "@" + hashCode());
    public final String m_dbName;

    public RecentRecordDatabase(Context context, String dbName, int dbVersion) {
        super(context, dbName, null, dbVersion);
        m_dbName = dbName;
    }

    public abstract int getQueryLimit();

    public abstract int getMaxRecords();

    public abstract boolean existsRecord(SQLiteDatabase db, R record);

    public abstract String getDbTag();

    public abstract R fromCursor(Cursor cursor);

    public abstract String[] getColumns();

    public abstract String getTableName();

    public abstract String getKeyColumn();

    public abstract String getKeyIndexName();

    public abstract String getDateColumn();

    public abstract String getDateIndexName();

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the key and date indexes are created here. The table named by getTableName must
        // already exist for both statements to succeed.
        db.execSQL("CREATE INDEX " + getKeyIndexName() + " ON " + getTableName() + " (" + getKeyColumn() + ")");
        db.execSQL("CREATE INDEX " + getDateIndexName() + " ON " + getTableName() + " (" + getDateColumn() + ")");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        getLog().log("Database " + getTableName() + " is downgraded from version " + oldVersion + " to " + newVersion, true);
        // A downgrade discards all stored rows: indexes and table are dropped, then onCreate
        // rebuilds the schema.
        dropTablesAndIndexes(db);
        onCreate(db);
    }

    public void dropTablesAndIndexes(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS " + getKeyIndexName());
        db.execSQL("DROP INDEX IF EXISTS " + getDateIndexName());
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
    }

    /**
     * Update if the record is in the db, add as a new record otherwise
     */
    public void insertOrUpdateRecord(R record) {
        final String[] projection = {getKeyColumn()};
        final String selection = getKeyColumn() + " = ?";
        final String[] selectionArgs = {record.getKey()};

        // The database handle is closed when this block ends, so each call opens its own.
        try (SQLiteDatabase db = getWritableDatabase()) {
            // This query only checks whether the key exists: one column, key equality, limit "1".
            try (Cursor cursor = db.query(
                    getTableName(),
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null,
                    "1"
                ))
            {
                // A key match updates that row with the record's values. Otherwise the row is
                // inserted only if the subclass's existsRecord also reports it absent. An
                // insertOrThrow failure ends up in the generic catch below.
                if (cursor.getCount() > 0) {
                    //found, update
                    db.update(getTableName(), record.toContentValues(), selection, selectionArgs);
                }
                else if (!existsRecord(db, record)) {
                    //not found, insert anew
                    db.insertOrThrow(getTableName(), null, record.toContentValues());
                }
            }

        }
        catch (SQLiteDiskIOException e) {
            //on disk I/O errors trim the db
            maintainDb();
        }
        catch (Exception e) {
            //log and ignore
            getLog().err("Database " + m_dbName + " caught exception during insertOrUpdateRecentRecord(" + record + "): ", e);
        }
    }

    public ArrayList<R> selectRecentRecords(String prefix) {
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = getDateColumn() + " DESC";
        // The list capacity matches the row limit passed to the query, so it never has to grow.
        ArrayList<R> records = new ArrayList<>(getQueryLimit());

        // With a null prefix no filter is applied. For example, prefix "AB" becomes the argument
        // "AB%", which matches keys starting with AB.
        if (prefix != null) {
            selection = getKeyColumn() + " LIKE ?";
            selectionArgs = new String[]{ prefix + "%" };
        }

        try (SQLiteDatabase dbh = getReadableDatabase()) {
            try (Cursor cursor = dbh.query(
                    getTableName(),
                    getColumns(),
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder,
                    Integer.toString(getQueryLimit())))
            {
                // If an error occurs part way through, the rows read so far stay in the list that
                // is returned.
                while (cursor.moveToNext()) {
                    records.add(fromCursor(cursor));
                }
            }
        }
        catch (SQLiteDiskIOException e) {
            //on disk I/O errors trim the db
            maintainDb();
        }
        catch (Exception e) {
            //log and ignore
            getLog().err("Database " + m_dbName + " caught exception during selectRecentRecords(" + prefix + "): ", e);
        }
        // The result is never null. It is empty when nothing matched or when the query failed
        // before any row was read.
        return records;
    }

    /**
     * Removes every row by passing the total row count as the number of oldest rows to delete. An
     * empty table is left untouched.
     */
    public void clear3() {
        try (SQLiteDatabase db = getWritableDatabase()) {
            long size = DatabaseUtils.queryNumEntries(db, getTableName());

            if (size > 0) {
                deleteOldest(db, size);
            }
        }
        catch (Exception e) {
            //log and ignore
            getLog().err("Database " + m_dbName + " caught exception during clear():", e);
        }
    }

    public Logger getLog() {
        return m_log;
    }

    public void maintainDb() {
        try (SQLiteDatabase db = getWritableDatabase()) {
            long size = DatabaseUtils.queryNumEntries(db, getTableName());
            // For example, 103 rows with a maximum of 100 gives 3, so only the rows with the
            // oldest date are deleted. 130 rows gives 30, so the 30 oldest date values are
            // deleted.
            long differenceSize = size - getMaxRecords();

            if (differenceSize > 0) {
                if (differenceSize < 5) { //less than 5 records to delete, just delete the oldest one
                    deleteOldestOne(db);
                } else {
                    deleteOldest(db, differenceSize);
                }
            }
        }
        catch (Exception e) {
            //log and ignore
            getLog().err("Database " + m_dbName + " caught exception during maintainDb():", e);
        }
    }

    /**
     * Finds the smallest date and deletes every row dated at or below it, so all rows sharing that
     * oldest date go together.
     */
    public final void deleteOldestOne(SQLiteDatabase db) {
        String[] projection = {getDateColumn()};
        String sortOrder = getDateColumn() + " ASC";
        try (Cursor cursor = db.query(getTableName(), projection, null, null, null, null, sortOrder, Long.toString(1))) {
            if (cursor.moveToNext()) {
                String selection = getDateColumn() + " <= ?";
                String[] selectionArgs = {Long.toString(cursor.getLong(0))};
                db.delete(getTableName(), selection, selectionArgs);
            }
        }
    }

    public final void deleteOldest(SQLiteDatabase db, long differenceSize) {
        // Deletes rows whose date is among the differenceSize oldest date values. Rows sharing one
        // of those dates are removed too, so more rows than requested can go.
        String sql = "delete from  " + getTableName() + " where " + getDateColumn() +
                " in ( select " + getDateColumn() + " from " + getTableName() +
                " order by " + getDateColumn() + " ASC  limit " + differenceSize + " ) ";
        db.execSQL(sql);
    }
}
