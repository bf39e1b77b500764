/*
 * Provides a one-shot timeout that is polled rather than scheduled. start records a monotonic
 * start time, the timeout and the callback. Each checkTimeout logs the elapsed time and, once it
 * reaches the timeout, clears the watchdog and runs the callback. The callback field doubles as
 * the running flag, so stop and clear end the watch. Nothing here runs on its own, so checkTimeout
 * must be called repeatedly.
 */
package atws.shared.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import app.ids.DrawableIds;
import app.navigation.AppPlatformHolder;

import utils.CommonUtils2;

public abstract class TickTimeoutWatchdog {
    /**
     * Static, so shared by all instances. The next checkTimeout on any instance resets it, posts a
     * warning notification, and blocks before its own timeout check.
     */
    private static boolean tickStuck;

    private volatile Runnable onTimeout;
    private long startTime;
    private long timeoutMs;

    public void stop() {
        if (isRunning()) {
            CommonUtils2.logMessage(getClass().getName() + " stop");
        }
        clear();
    }

    public void checkTimeout() {
        if (tickStuck) {
            tickStuck = false;
            CommonUtils2.logWarning("Tick will be stuck");
            try {
                Application context = AppPlatformHolder.getApplicationHolder().getApplication();
                Notification notification = new NotificationCompat.Builder(context, "default")
                        .setSmallIcon(DrawableIds.notification_icon)
                        .setContentTitle("this Tick will be stuck")
                        .setContentText("this Tick will be stuck !!")
                        .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .build();

                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(123, notification);
                CommonUtils2.logWarning("notification sent");
                // Blocks the calling thread for 600,000 ms, ten minutes, before the timeout check
                // below.
                Thread.sleep(600_000);
            } catch (Throwable t) {
                CommonUtils2.logErrorWithCause("error in tick stuck: " + t, t);
            }
        }
        Runnable obj = onTimeout;
        long elapsed = elapsedTime();
        CommonUtils2.logMessage(getClass().getName() + " time since start: " + elapsed / 1000 + " sec; timeout: "
                + timeoutMs / 1000 + " sec; started: " + isRunning());
        // Example: after start(30000, r), a check at 31000 ms elapsed clears and runs r. Clearing
        // first lets r call start again without that new start being wiped out.
        if (obj != null && elapsed >= timeoutMs) {
            clear();
            obj.run();
        }
    }

    public void start(long timeoutMs, final Runnable runOnTimeout) {
        // elapsedRealtime is monotonic and counts deep sleep, so wall clock changes do not shift
        // the timeout.
        startTime = SystemClock.elapsedRealtime();
        this.timeoutMs = timeoutMs;
        this.onTimeout = runOnTimeout;
    }


    public boolean isRunning() {
        return onTimeout != null;
    }

    public void clear() {
        this.onTimeout = null;
    }

    /**
     * Only meaningful after start; before any start, startTime is 0 and this returns the time
     * since boot.
     */
    public long elapsedTime() {
        return SystemClock.elapsedRealtime() - startTime;
    }
}
