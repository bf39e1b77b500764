package com.raltara.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.text.Log2;
import app.text.Logger;

/**
 * The job that the app schedules while push is enabled (TwsApp.startOrStopRaltaRaService), and the
 * push log that the push classes write to: every line carries the writer's prefix and goes to the
 * push logger, or to the device log while there is none.
 */
public class PushJobSchedulerService extends JobService {
    private static final String TAG = "RaltaRa";
    private static final String LOG_PREFIX = "PushJobSchedulerService.";

    /** Time of day of a logged event. */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.US);

    public static void log(String msg, String prefix) {
        Logger logger = Log2.getPushLog();
        if (logger != null) {
            logger.log(prefix + msg);
        } else {
            Log.d(TAG, prefix + msg);
        }
    }

    /** flag: log even when the logger logs only what is forced. */
    public static void logFlagged(String msg, boolean flag, String prefix) {
        Logger logger = Log2.getPushLog();
        if (logger != null) {
            logger.log(prefix + msg, flag);
        } else {
            Log.i(TAG, prefix + msg);
        }
    }

    public static void logException(String msg, Throwable e, String prefix) {
        Logger logger = Log2.getPushLog();
        if (logger != null) {
            logger.err(prefix + msg, e);
        } else {
            Log.e(TAG, prefix + msg, e);
        }
    }

    /**
     * The job ends here: this client opens no push socket of its own, so nothing is left running
     * and the job is not rescheduled by the system.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        logFlagged("onStartJob: id=" + params.getJobId() + ", extras=" + params.getExtras(), true, LOG_PREFIX);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        logFlagged("onStopJob: id=" + params.getJobId(), true, LOG_PREFIX);
        return false;
    }
}
