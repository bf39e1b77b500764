/*
 * Owns the single background thread that all telemetry work shares, and decides whether telemetry
 * may reach the server right now. Subclasses queue closures with runAsync and check isActive
 * before they send.
 */
package control;

import app.threads.DumpableThread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * TelemetryBase performes common for telemetry logic for checking if User is logged in and threads
 */
public class TelemetryBase {

    /**
     * One static single-thread executor serves every instance, so queued closures run one at a
     * time, in submission order, on a low-priority thread named "TelemetryManager".
     */
    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            final Thread t = new DumpableThread(r, "TelemetryManager");
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    });

    public static Control getSettings() {
        return Control.getInstance();
    }

    public static void runAsync(Runnable closure) {
        executor.execute(closure);
    }

    public boolean isActive() {
        Control settings = TelemetryBase.getSettings();
        return settings.isConnected() && settings.isLoggedIn();
    }
}
