package atws.shared.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import app.navigation.AppPlatformHolder;
import utils.CommonUtils2;

/**
 * The app's handler of uncaught exceptions: it writes a crash report that the launcher offers to
 * upload on the next start, then lets the process die. It also restarts the app on request.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String CRASH_REPORT_FILE = "crash_report.txt";
    /** A crash report older than this is no longer offered. */
    public static final long RECENT_CRASH_MS = 24 * 60 * 60 * 1000L;
    /** Restarts closer together than this are refused, so that a failing start does not loop. */
    public static final long MIN_RESTART_INTERVAL_MS = 10 * 1000L;

    private static CrashHandler s_instance;
    private static BaseTwsPlatform s_platform;
    private static long s_lastRestart;
    private static final String RESTART_PREFS = "crash_handler";
    private static final String LAST_RESTART_KEY = "last_restart";

    private final Thread.UncaughtExceptionHandler m_previous;

    private CrashHandler() {
        m_previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    /** The handler, installed as the default uncaught exception handler on first use. */
    public static synchronized CrashHandler getInstance() {
        if (s_instance == null) {
            s_instance = new CrashHandler();
            Thread.setDefaultUncaughtExceptionHandler(s_instance);
        }
        return s_instance;
    }

    public static void setPlatform(BaseTwsPlatform platform) {
        s_platform = platform;
        getInstance();
    }

    private static Context context() {
        return AppPlatformHolder.getApplicationHolder().getApplication();
    }

    private static File reportFile() {
        return new File(context().getFilesDir(), CRASH_REPORT_FILE);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try (PrintWriter out = new PrintWriter(new FileWriter(reportFile()))) {
            out.println("Crash in thread " + thread.getName() + " at " + System.currentTimeMillis());
            e.printStackTrace(out);
        } catch (IOException | RuntimeException writeError) {
            CommonUtils2.logErrorMessage("CrashHandler: cannot write crash report: " + writeError);
        }
        if (m_previous != null) {
            m_previous.uncaughtException(thread, e);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }

    public static boolean hasRecentCrash() {
        File file = reportFile();
        return file.exists() && System.currentTimeMillis() - file.lastModified() < RECENT_CRASH_MS;
    }

    public static void deleteCrashReport() {
        File file = reportFile();
        if (file.exists() && !file.delete()) {
            CommonUtils2.logErrorMessage("CrashHandler: cannot delete crash report");
        }
    }

    public static boolean isRestartAllowed() {
        long last = context().getSharedPreferences(RESTART_PREFS, Context.MODE_PRIVATE).getLong(LAST_RESTART_KEY, s_lastRestart);
        long now = SystemClock.elapsedRealtime();
        return last == 0 || now < last || now - last > MIN_RESTART_INTERVAL_MS;
    }

    /** Restarts the app when a restart is allowed (or forced), else ends the process. */
    public static void restartOrExit(boolean force) {
        if (force || isRestartAllowed()) {
            restartApp(true);
        } else {
            exit();
        }
    }

    /** Starts the launcher again shortly and ends this process; with exit false the process stays. */
    public static void restartApp(boolean exit) {
        restartAppWithData(exit, null);
    }

    public static void restartAppWithData(boolean exit, Uri data) {
        Context context = context();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            CommonUtils2.logErrorMessage("CrashHandler.restartApp: no launch intent");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (data != null) {
            intent.setData(data);
        }
        s_lastRestart = SystemClock.elapsedRealtime();
        context.getSharedPreferences(RESTART_PREFS, Context.MODE_PRIVATE).edit().putLong(LAST_RESTART_KEY, s_lastRestart).commit();
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 500, pending);
        }
        if (exit) {
            exit();
        }
    }

    private static void exit() {
        if (s_platform != null) {
            CommonUtils2.logMessage("CrashHandler: exiting platform " + s_platform.getClass().getSimpleName());
        }
        Process.killProcess(Process.myPid());
        System.exit(0);
    }
}
