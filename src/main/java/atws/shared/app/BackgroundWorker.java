package atws.shared.app;

import utils.CommonUtils2;
import utils.SerialTaskRunner;

/**
 * The app's single background thread: tasks posted here run one after the other, off the UI
 * thread, in the order they were posted.
 */
public class BackgroundWorker {
    private static BackgroundWorker s_instance;

    private final SerialTaskRunner m_runner = new SerialTaskRunner("BackgroundWorker");
    private volatile boolean m_running;

    private BackgroundWorker() {
    }

    /** Starts the worker thread (once). */
    public static synchronized void init() {
        if (s_instance == null) {
            BackgroundWorker worker = new BackgroundWorker();
            worker.m_runner.startWorker();
            worker.m_running = true;
            s_instance = worker;
        }
    }

    /** Stops the worker thread; tasks still queued are dropped. */
    public static synchronized void shutdown() {
        if (s_instance != null) {
            s_instance.m_running = false;
            s_instance.m_runner.stop();
            s_instance = null;
        }
    }

    /** The worker, started on first use. */
    public static synchronized BackgroundWorker getInstance() {
        init();
        return s_instance;
    }

    /** The worker, or null while it is not started. */
    public static synchronized BackgroundWorker instance() {
        return s_instance;
    }

    /** The worker's task runner, or null while it is not started. */
    public static synchronized SerialTaskRunner getWorker() {
        return s_instance == null ? null : s_instance.m_runner;
    }

    /** Queues the task on the worker if it is started; otherwise the task is dropped and logged. */
    public static void post(Runnable task) {
        SerialTaskRunner runner = getWorker();
        if (runner != null) {
            runner.post(task);
        } else {
            CommonUtils2.logErrorMessage("BackgroundWorker.post: worker is not started, task dropped: " + task);
        }
    }

    public void enqueue(Runnable task) {
        m_runner.post(task);
    }

    public boolean isWorkerThread() {
        return m_runner.isCurrentThread();
    }

    public boolean isRunning() {
        return m_running && m_runner.worker.isAlive();
    }
}
