package ixrivik;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * What is stored of a downloaded file: the URL it came from, its etag, the local file name, when it
 * was stored and when its etag was last checked against the server.
 */
public class FileMetaData {
	private final String m_url;
	private final String m_etag;
	private final String m_fileName;
	private final long m_date;
	private long m_etagCheckDate;

	public FileMetaData(String url, String etag, String fileName, long date, long etagCheckDate) {
		m_url = url;
		m_etag = etag;
		m_fileName = fileName;
		m_date = date;
		m_etagCheckDate = etagCheckDate;
	}

	/** Reads the row the cursor is on, with the columns of RemoteFileMetaDataDatabaseHelper.COLUMNS. */
	public static FileMetaData fromCursor(Cursor cursor) {
		return new FileMetaData(cursor.getString(cursor.getColumnIndexOrThrow("url")),
				cursor.getString(cursor.getColumnIndexOrThrow("etag")),
				cursor.getString(cursor.getColumnIndexOrThrow("fileName")),
				cursor.getLong(cursor.getColumnIndexOrThrow("date")),
				cursor.getLong(cursor.getColumnIndexOrThrow("etagCheckDate")));
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("url", m_url);
		values.put("etag", m_etag);
		values.put("fileName", m_fileName);
		values.put("date", m_date);
		values.put("etagCheckDate", m_etagCheckDate);
		return values;
	}

	public String getUrl() {
		return m_url;
	}

	public String getEtag() {
		return m_etag;
	}

	public String getFileName() {
		return m_fileName;
	}

	/** When the etag was last checked, in milliseconds. */
	public long getTime() {
		return m_etagCheckDate;
	}

	public void setTime(long time) {
		m_etagCheckDate = time;
	}
}
