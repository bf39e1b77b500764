/*
 * Keeps file metadata (URL, ETag, file name and two timestamps) in a SQLite database, with one
 * table per file kind chosen by FileDataType. Tables are created with IF NOT EXISTS both on every
 * construction and in onCreate, while any version change drops and recreates them, losing stored
 * rows. Writes go through upsert, which updates rows matching a where clause or else inserts one.
 * Reads build FileMetaData from cursor rows, and queryAndDelete also removes what it returns.
 * upsert and the query methods each open and close their own database handle.
 */
package ixrivik;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.navigation.AppPlatformHolder;

import java.util.ArrayList;
import java.util.List;

import static utils.CommonUtils2.logMessage;

public class RemoteFileMetaDataDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Maps each file kind to its own table; all three tables share the same five columns.
	 */
	public enum FileDataType {
		ImageFile {
			@Override
 			public String tableName() {
				return "metaImage";
 			}
 		},
		VideoFile {
			@Override
			public String tableName() {
				return "metaVideo";
			}
		},
		WebAppFile {
		        @Override
		        public String tableName() {
		                return "webAppFileMetaData";
		        }
		};

		public abstract String tableName();
	}

	/**
	 * Any change to this number, up or down, drops every table through recreateTables.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "atws_remote_file_meta_data";
	/**
	 * Projection used by upsert and queryFirst; the schema marks every one of these columns NOT
	 * NULL.
	 */
	public static final String[] COLUMNS = new String[]{"url", "etag", "fileName", "date", "etagCheckDate"};

	public RemoteFileMetaDataDatabaseHelper() {
		super(AppPlatformHolder.getApplicationHolder().getApplication().getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
		// Creating tables here as well covers ones missing from an existing database at the
		// current version, since SQLiteOpenHelper calls onCreate only for a new file.
		try (SQLiteDatabase db = getWritableDatabase()) {
			createAllTables(db);
		}
	}

	public static void createTable(SQLiteDatabase db, FileDataType type) {
		// All columns are NOT NULL, so a row lacking any of the five values makes insertOrThrow
		// throw.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + type.tableName() + " (url TEXT NOT NULL,etag TEXT NOT NULL,fileName TEXT NOT NULL,date INTEGER NOT NULL,etagCheckDate INTEGER NOT NULL)");
	}

	public static void createImageTable(SQLiteDatabase db) {
		createTableWithIndexes(db, FileDataType.ImageFile);
	}

	public static void createTableWithIndexes(SQLiteDatabase db, FileDataType fileDataType) {
		createTable(db, fileDataType);
		db.execSQL("CREATE INDEX IF NOT EXISTS urlIndex ON " + fileDataType.tableName() + " (url)");
		db.execSQL("CREATE INDEX IF NOT EXISTS dateIndex ON " + fileDataType.tableName() + " (date)");
	}

	public static void createVideoTable(SQLiteDatabase db) {
		createTableWithIndexes(db, FileDataType.VideoFile);
	}

	public static void createWebAppTable(SQLiteDatabase db) {
		createTable(db, FileDataType.WebAppFile);
                // Web app rows get a fileName index instead of the url and date indexes used for
                // the other kinds.
                db.execSQL("CREATE INDEX IF NOT EXISTS fileNameIndex ON " + FileDataType.WebAppFile.tableName() + " (fileName)");
	}

	public final void createAllTables(SQLiteDatabase db) {
		createImageTable(db);
		createVideoTable(db);
		createWebAppTable(db);
	}

	public void saveByUrl(FileMetaData data, FileDataType type) {
		upsert(data, type, "url = ?", new String[]{data.getUrl()});
	}

	public final void upsert(FileMetaData data, FileDataType fileDataType, String whereClause, String[] whereArgs) {
		String tableName = fileDataType.tableName();
		// A LIMIT 1 probe picks the branch, but the update then applies to every row matching the
		// clause, not only the first.
		try (SQLiteDatabase db = getWritableDatabase();
		     Cursor cursor = db.query(tableName, COLUMNS, whereClause, whereArgs, null, null,
			     null, "1")) {
			if (cursor.getCount() > 0) {
				db.update(tableName, data.toContentValues(), whereClause, whereArgs);
			} else {
				// Throws on failure, such as a constraint violation, instead of returning -1.
				db.insertOrThrow(tableName, null, data.toContentValues());
			}
		}
	}

	public final void recreateTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + FileDataType.ImageFile.tableName());
		db.execSQL("DROP TABLE IF EXISTS " + FileDataType.VideoFile.tableName());
		db.execSQL("DROP TABLE IF EXISTS " + FileDataType.WebAppFile.tableName());
		// onCreate rebuilds all three tables empty.
		onCreate(db);
	}

	public List<FileMetaData> queryAndDelete(String tableName, String[] columns, String whereClause,
	                                         String[] whereArgs) {
		try (SQLiteDatabase db = getWritableDatabase();
		     Cursor cursor = db.query(tableName, columns, whereClause, whereArgs, null, null, null)) {
			List<FileMetaData> result = new ArrayList<>();
			while (cursor.moveToNext()) {
				result.add(FileMetaData.fromCursor(cursor));
			}
			// The delete uses the same clause and arguments as the query, so it targets the rows
			// just read; a null clause reads and deletes the whole table.
			db.delete(tableName, whereClause, whereArgs);
			return result;
		}
	}

	public final FileMetaData queryFirst(FileDataType fileDataType, String whereClause, String[] whereArgs) {
		try (SQLiteDatabase db = getReadableDatabase();
		     Cursor cursor = db.query(fileDataType.tableName(), COLUMNS, whereClause, whereArgs,
			     null, null, null, "1")) {
			FileMetaData result = null;
			// LIMIT 1 means the loop runs at most once; no match yields null.
			while (cursor.moveToNext()) {
				result = FileMetaData.fromCursor(cursor);
			}
			return result;
		}
	}

	public FileMetaData findByUrlPrefix(String urlCommon, FileDataType fileDataType) {
		// Matches by prefix: "abc" becomes the pattern "abc%", and any % or _ inside urlCommon
		// also act as wildcards. A null prefix returns the table's first row unfiltered.
		String whereClause = urlCommon == null ? null : "url LIKE ?";
		// without a where clause there is nothing to bind
		return queryFirst(fileDataType, whereClause, urlCommon == null ? null : new String[]{urlCommon + "%"});
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createAllTables(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		logMessage(DATABASE_NAME + " is downgraded.");
		recreateTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		logMessage(DATABASE_NAME + " is upgraded.");
		// As with a downgrade, every stored row is discarded.
		recreateTables(db);
	}
}
