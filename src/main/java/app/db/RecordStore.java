package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import utils.Logger;

/**
 * Keeps a short list of recent symbols, newest first, in its own sqlite table. Entries are read
 * once, changed in memory, and written back by save().
 */
public abstract class RecordStore extends SQLiteOpenHelper {
    public final String m_dbName;
    public final List<RecentSymbol> m_entries = new ArrayList<>();
    public boolean m_loaded;
    public Logger m_log;

    public RecordStore(Context context, String dbName, int dbVersion) {
        super(context, dbName, null, dbVersion);
        m_dbName = dbName;
    }

    /** Builds an entry from a stored row: the symbol column, the key column and the date. */
    public abstract RecentSymbol createEntry(String exchange, String symbol, long date);

    public abstract String getTableName();

    public abstract String getLogTag();

    /** More entries than this are trimmed. */
    public abstract int getMaxSize();

    /** The number of entries kept after a trim. */
    public abstract int getTrimSize();

    public abstract String getStoreName();

    public Logger getLog() {
        if (m_log == null) {
            m_log = new Logger(getLogTag());
        }
        return m_log;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + getTableName() + " (conidex TEXT PRIMARY KEY, symbol TEXT, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Recent lists are not migrated: an older table is dropped and created again.
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
        onCreate(db);
    }

    /**
     * The stored entries, newest first.
     */
    public List<RecentSymbol> readSymbols() {
        load();
        return new ArrayList<>(m_entries);
    }

    /**
     * An entry with the same key is replaced, and the new one goes first.
     */
    public void add(RecentSymbol entry) {
        load();
        for (int i = m_entries.size() - 1; i >= 0; i--) {
            if (m_entries.get(i).getKey().equals(entry.getKey())) {
                m_entries.remove(i);
            }
        }
        m_entries.add(0, entry);
        if (m_entries.size() > getMaxSize()) {
            trim();
        }
    }

    /**
     * Trims a list grown over the maximum and writes it back.
     */
    public void cleanup() {
        load();
        if (m_entries.size() > getMaxSize()) {
            trim();
            save();
        }
    }

    /**
     * Drops every entry, in memory and stored.
     */
    public void clear() {
        m_entries.clear();
        m_loaded = true;
        save();
    }

    public void trim() {
        while (m_entries.size() > getTrimSize()) {
            m_entries.remove(m_entries.size() - 1);
        }
    }

    public void load() {
        if (m_loaded) {
            return;
        }
        m_loaded = true;
        m_entries.clear();
        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor cursor = db.query(getTableName(), new String[]{"symbol", "conidex", "date"}, null, null, null, null, "date DESC")) {
                while (cursor.moveToNext()) {
                    m_entries.add(createEntry(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
                }
            }
        } catch (Exception e) {
            getLog().err("Store " + getStoreName() + " could not be read: ", e);
        }
    }

    /**
     * Replaces the stored rows with the entries in memory.
     */
    public void save() {
        if (!m_loaded) {
            return;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete(getTableName(), null, null);
                for (RecentSymbol entry : m_entries) {
                    ContentValues values = entry.toContentValues();
                    db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            getLog().err("Store " + getStoreName() + " could not be saved: ", e);
        }
    }
}
