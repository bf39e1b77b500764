/*
 * Sets up the logging dispatcher with four log targets and packs the file logs into an upload
 * archive. The targets are an AndroidLogSink console, a DailyLogFile status target, a
 * TrimmedLogFile key log as the detail target, and a push log as the default target, created only
 * when isExtendedEnabled() is true. init() installs one instance and points Log2 at the
 * dispatcher's basic and extended loggers; a second call only logs an error. writeTarEntry holds
 * the dispatcher lock while it closes the logs, concatenates their files into one tar entry and
 * reopens every file logger in append mode.
 */
package atws.shared.log;

import android.content.Context;
import android.util.Log;

import atws.push.PushRegistrationManager;

import app.ids.StringIds;
import app.navigation.AppPlatformHolder;
import app.resources.AndroidResources;
import app.text.Log2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import utils.CommonUtils2;
import utils.LogDispatcher;
import utils.LogTarget;
import utils.TarWriter;

public class AppLogger extends LogDispatcher {
    public static final byte[] SKIP_MARKER = "\n\n\n...\n// Skipping content due to large size\n...\n\n\n".getBytes();

    /**
     * Its listLogPaths() supplies the file paths that writeTarEntry sorts and puts into the
     * archive.
     */
    public final DailyLogFile rotatingLog;
    /**
     * Null when push was not allowed at construction; writeTarEntry checks it before each use, but
     * getDefaultTarget can return null.
     */
    public final FileLogger previousLog;
    public final FileLogger currentLog;
    public final LogTarget primarySink;

    public AppLogger() {
        this.primarySink = new AndroidLogSink();
        this.rotatingLog = new DailyLogFile();
        this.currentLog = TrimmedLogFile.createKeyLog();
        // Push permission is read once here, so a later change neither creates nor drops the push
        // log.
        this.previousLog = isExtendedEnabled() ? TrimmedLogFile.createPushLog() : null;
    }

    public static void init() {
        // Only the first call installs an instance; later calls log an error and keep the existing
        // dispatcher.
        if ( LogDispatcher.getInstance() != null ) {
            CommonUtils2.logErrorMessage("Logging sub-system is already initialized!");
            return;
        }
        LogDispatcher.setInstance(new AppLogger());
        Log2.setDelegate(LogDispatcher.getBasicLogger());
        Log2.setPushLog(LogDispatcher.getExtendedLogger());
    }

    @Override
    public boolean isExtendedEnabled() {
        return PushRegistrationManager.isPushAllowed();
    }

    @Override
    public LogTarget getDetailTarget() {
        return currentLog;
    }

    @Override
    public LogTarget getDefaultTarget() {
        return previousLog;
    }

    @Override
    public LogTarget getConsoleTarget() {
        return primarySink;
    }

    @Override
    public LogTarget getStatusTarget() {
        return rotatingLog;
    }

    @Override
    public void onError(Thread thread, Throwable localSaved) {
        // Hands the throwable to the process-wide default uncaught-exception handler rather than
        // handling it here.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, localSaved);
    }

    @Override
    public boolean writeTarEntry(TarWriter writer) {
        //noinspection SynchronizeOnNonFinalField
        synchronized (getLock()) {
            try {
                // close() runs before the files are read, and the finally block reopens every file
                // logger whether the copy succeeds or fails.
                close();
                // Natural string order puts the status log paths in lexical order; the push log,
                // when present, is added last.
                List<String> filesList = rotatingLog.listLogPaths()
                        .sorted(Comparator.naturalOrder())
                        .collect(Collectors.toList());
                if ( previousLog != null )
                    filesList.add(previousLog.getFileName());
                // All listed files end up in a single tar entry named aTws.log.
                uploadConcatenated("aTws.log", writer, filesList);
            } catch (IOException ex) {
                Log.e("aTws", AndroidResources.getString(StringIds.LOG_BUNDLE_WRITE_FAILED_MSG), ex);
                // Returns false after logging the failure; the finally block still reopens the
                // logs.
                return false;
            } finally {
                // Reopening with append=true keeps the lines written before the archive was built.
                rotatingLog.reopen(true);
                currentLog.reopen(true);
                if ( previousLog != null )
                    previousLog.reopen(true);
            }
            return true;
        }
    }

    /**
     * Stages the concatenated logs in a temp file in app storage so the entry size is known before
     * writing. If the temp file can't be built, the whole concatenation is held in memory instead.
     */
    public final void uploadConcatenated(String name, TarWriter bundle, List<String> files) throws IOException {
        File concatenationFile = getFile("logUploadConcat.tmp");
        InputStream in;
        long count;
        try {
            FileOutputStream out = new FileOutputStream(concatenationFile);
            appendFiles(out, files);
            in = new FileInputStream(concatenationFile);
            // appendFiles has already closed the output stream, so this is the final size handed
            // to writeSimpleEntry.
            count = concatenationFile.length();
        } catch (IOException e) {
            Log.e("aTws", "can not create concat file for log upload: " + e, e);
            // The fallback rereads every file from the start into memory; an IOException here
            // propagates to the caller.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            appendFiles(baos, files);
            byte[] bytes = baos.toByteArray();
            in = new ByteArrayInputStream(bytes);
            count = bytes.length;
        }
        try {
            bundle.writeSimpleEntry(in, count, name);
        } finally {
            // Cleanup also runs on the in-memory path, where the temp file may be partial or
            // absent.
            in.close();
            //noinspection ResultOfMethodCallIgnored
            concatenationFile.delete();
        }
    }

    /**
     * Appends contents of all log files to the provided output stream and closes it, appends filename header before each file contents
     *
     * @param out   output stream to write to
     * @param files file to append, order of appending is preserved
     * @throws IOException if any of files is not accessible or can't be written
     */
    public final void appendFiles(OutputStream out, List<String> files) throws IOException {
        try {
            for (int i = 0; i < files.size(); i++) {
                File file = new File(files.get(i));
                // Headers carry only the base name, not the directory.
                String fileName = file.getName();
                String pattern = "// Appending file: %s\n\n\n\n";
                // Example for a.log then b.log: the output is a.log's header and bytes, then a
                // header that begins with three newlines and a "..." line, then b.log's bytes.
                if (i > 0) {
                    // separate each following file from the previous one
                    pattern = "\n\n\n...\n// Appending file: %s\n\n\n\n";
                }
                copyStream(out, new ByteArrayInputStream(String.format(pattern, fileName).getBytes()));
                long len = file.length();
                Log.i("aTws", "add to log file " + fileName + "; len=" + len);
                // copyStream closes the file stream but leaves out open for the next file.
                copyStream(out, new FileInputStream(file));
            }
            out.flush();
        } finally {
            // Closing here means the caller must not write to out afterwards; uploadConcatenated
            // reads the temp file back only after this.
            out.close();
        }
    }

    /**
     * Copies in 512-byte chunks until end of stream and closes in even on failure; out is left
     * open.
     */
    public final void copyStream(OutputStream out, InputStream in) throws IOException {
        try {
            byte[] buff = new byte[512];
            int len;
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Resolves a name inside the application's private files directory; the file itself is not
     * created.
     */
    public final File getFile(String fileName) {
        Context context = AppPlatformHolder.getApplicationHolder().getApplication().getApplicationContext();
        return new File(context.getFilesDir().getAbsolutePath(), fileName);
    }

}
