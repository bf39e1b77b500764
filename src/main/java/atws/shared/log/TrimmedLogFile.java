package atws.shared.log;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import app.navigation.AppPlatformHolder;

/**
 * A log kept in one file of its own (the key log, the push log). When the file has grown past
 * MAX_SIZE it is started over on opening, beginning with AppLogger.SKIP_MARKER.
 */
public class TrimmedLogFile extends FileLogger {
    public static final String KEY_LOG = "aTws_key.log";
    public static final String PUSH_LOG = "aTws_push.log";
    public static final long MAX_SIZE = 1024L * 1024L;

    public TrimmedLogFile(String logName) {
        super(logName);
    }

    public static TrimmedLogFile createKeyLog() {
        return new TrimmedLogFile(KEY_LOG);
    }

    public static TrimmedLogFile createPushLog() {
        return new TrimmedLogFile(PUSH_LOG);
    }

    @Override
    public String getFileName() {
        return getLogName();
    }

    @Override
    public String formatTimestamp(long timeStampInMills, Calendar calendar) {
        calendar.setTimeInMillis(timeStampInMills);
        return String.format(Locale.US, "%02d-%02d %02d:%02d:%02d.%03d ", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));
    }

    @Override
    public void reopen(boolean append) {
        Context context = AppPlatformHolder.getApplicationHolder().getApplication();
        boolean trim = new File(context.getFilesDir(), getLogName()).length() > MAX_SIZE;
        super.reopen(append && !trim);
        if (trim && stream != null) {
            try {
                stream.write(AppLogger.SKIP_MARKER);
            } catch (IOException e) {
                closeStream();
            }
        }
    }
}
