package control;

import app.threads.DumpableThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs Control's work off the calling thread: one background thread runs the tasks in the order
 * they are given.
 */
public class ControlExecutor {

    public static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new DumpableThread(r, "ControlExecutor"));

    public static void runAsync(Runnable task) {
        executor.execute(task);
    }
}
