package atws.shared.log;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Stream;

import app.navigation.AppPlatformHolder;

/**
 * The status log, one file a day (aTws_yyyyMMdd.log); a write on a new day moves to that day's
 * file, and files older than KEEP_DAYS days are deleted.
 */
public class DailyLogFile extends FileLogger {
    public static final String PREFIX = "aTws_";
    public static final String SUFFIX = ".log";
    public static final int KEEP_DAYS = 3;

    private String m_openName;

    public DailyLogFile() {
        super(PREFIX);
    }

    private static Context context() {
        return AppPlatformHolder.getApplicationHolder().getApplication();
    }

    private static String nameFor(Date date) {
        return PREFIX + new SimpleDateFormat("yyyyMMdd", Locale.US).format(date) + SUFFIX;
    }

    /** Today's file. */
    @Override
    public String getFileName() {
        return nameFor(new Date());
    }

    @Override
    public String getLogName() {
        return getFileName();
    }

    @Override
    public String formatTimestamp(long timeStampInMills, Calendar calendar) {
        calendar.setTimeInMillis(timeStampInMills);
        return String.format(Locale.US, "%02d:%02d:%02d.%03d ", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));
    }

    @Override
    public void reopen(boolean append) {
        m_openName = getFileName();
        super.reopen(append);
        deleteOldFiles();
    }

    @Override
    public void writeLog(String message, long timeStampInMills) {
        if (!getFileName().equals(m_openName)) {
            closeStream();
            reopen(true);
        }
        super.writeLog(message, timeStampInMills);
    }

    /** The names of the daily log files that exist, oldest first by name. */
    public Stream<String> listLogPaths() {
        String[] files = context().fileList();
        return Arrays.stream(files == null ? new String[0] : files)
                .filter(name -> name.startsWith(PREFIX) && name.endsWith(SUFFIX)
                        && name.substring(PREFIX.length(), name.length() - SUFFIX.length()).matches("\\d{8}"))
                .sorted();
    }

    private void deleteOldFiles() {
        Calendar oldest = Calendar.getInstance();
        oldest.add(Calendar.DAY_OF_YEAR, -KEEP_DAYS);
        String oldestName = nameFor(oldest.getTime());
        Context context = context();
        listLogPaths()
                .filter(name -> name.compareTo(oldestName) < 0)
                .forEach(name -> new File(context.getFilesDir(), name).delete());
    }
}
