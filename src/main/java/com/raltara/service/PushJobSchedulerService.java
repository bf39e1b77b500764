package com.raltara.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.text.Log2;
import app.text.Logger;
import atws.shared.persistent.TwsPersistentSettings;
import control.Control;
import utils.AppConfig;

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
     * Registers at the push service farm (the login options' setting) and opens the push
     * connection, off the main thread; the job runs on while the connection does.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        logFlagged("onStartJob: id=" + params.getJobId() + ", extras=" + params.getExtras(), true, LOG_PREFIX);
        final String farm = TwsPersistentSettings.instance.getPushServiceFarm();
        final String device = AppConfig.getInstance().getHardwareId();
        final String user = Control.getInstance().userName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PushConnectionHandler.open(farm, device, user);
                } catch (IOException e) {
                    logException("onStartJob: push connection not opened", e, LOG_PREFIX);
                }
            }
        }, "RaltaRa start").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        logFlagged("onStopJob: id=" + params.getJobId(), true, LOG_PREFIX);
        return false;
    }
}
