/*
 * Writes log lines to a file in the app's private storage, each optionally prefixed by a bracketed
 * timestamp that the subclass formats. The constructor opens the file in append mode. writeLine
 * flushes after every line, and on any write failure it closes the stream, so later lines are
 * skipped until reopen() is called. reopen() lets a caller such as the archiver close the same
 * file and resume writing to it.
 */
package atws.shared.log;

import android.content.Context;
import android.util.Log;

import app.navigation.AppPlatformHolder;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Calendar;

public abstract class FileLogger extends BaseLogger {
    public final String fileName;
    public FileOutputStream stream;
    /**
     * One Calendar instance is reused for every formatTimestamp call.
     */
    public final Calendar calendar = Calendar.getInstance();

    public FileLogger(String logName) {
        fileName = logName;
        openStream();
    }

    public abstract String formatTimestamp(long timeStampInMills, Calendar calendar);

    public abstract String getFileName();

    public String getLogName() {
        return fileName;
    }

    public void openStream() {
        reopen(true);
    }

    public FileOutputStream openFileOutput(String fileName, boolean append) {
        try {
            Context context = AppPlatformHolder.getApplicationHolder().getApplication().getApplicationContext();
            Log.i("aTws", "Log file name: " + fileName + "; append=" + append);
            // append adds MODE_APPEND; without it only MODE_PRIVATE is passed, which truncates an
            // existing file.
            return context.openFileOutput(fileName, (append ? Context.MODE_APPEND : 0) | Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Log.e("aTws", "Exception when opening internal log file", e);
            // A null stream makes writeLine a no-op, so a file that can't be opened disables this
            // logger instead of throwing.
            return null;
        }
    }

    public void reopen(boolean append) {
        // The current stream is not closed here; closing it is left to the caller.
        stream = openFileOutput(getLogName(), append);
    }

    public final void writeLine(String line, long timeStampInMills) {
        if (stream != null) {
            try {
                StringBuilder sb = new StringBuilder();
                // -1 marks a line with no prefix. For example, a message at time t becomes
                // "[formatted t] message" plus a newline, while a stack trace is written bare.
                if (timeStampInMills != -1) {
                    sb.append('[');
                    sb.append(formatTimestamp(timeStampInMills, calendar));
                    sb.append("] ");
                }
                sb.append(line).append('\n');
                stream.write(sb.toString().getBytes());
                // Flushing after each line keeps the file current if the process dies.
                stream.flush();
            } catch (Throwable e) {
                Log.e("aTws", "Exception when writing to the log stream; further logging to the stream is disabled", e);
                // Any Throwable, not just IOException, turns off logging to this file by nulling
                // the stream.
                closeStream();
            }
        }
    }

    @Override
    public void writeDebug(String message) {
        writeLine(message, System.currentTimeMillis());
    }

    @Override
    public void writeError(String message, Throwable throwable, long timeStampInMills) {
        writeLine(message, timeStampInMills);
        if (throwable != null) {
            // The stack trace follows the message as one block without a timestamp.
            writeLine(getStackTrace(throwable), -1);
        }
    }

    public static String getStackTrace(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    @Override
    public void writeLog(String message, long timeStampInMills) {
        writeLine(message, timeStampInMills);
    }

    @Override
    public void writeWarning(String message, long timeStampInMills) {
        writeLine(message, timeStampInMills);
    }

    @Override
    public void close() {
        closeStream();
    }

    public final void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable e) {
                Log.e("aTws", "Exception when closing the log stream", e);
            }
            // stream is cleared even if close fails, so writeLine stops using it.
            stream = null;
        }
    }
}
