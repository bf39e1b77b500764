/*
 * Queues HttpRequestTask instances on a three-thread pool and fans each task's outcome out to the
 * callbacks registered under its key. submit records the callback and starts the task. The task
 * later calls notifySuccess or notifyError, which remove and invoke the whole list for that key,
 * and unregister, which drops it from activeTasks. attemptCounts holds per-key 401 counts for
 * handleUnauthorized and is zeroed on every notification.
 */
package app.http;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.threads.DumpableThread;

import utils.Logger;

import utils.Callback;
import utils.CommonUtils2;

public class HttpRequester {
    public static final HttpRequester INSTANCE = new HttpRequester();
    /**
     * At most three tasks run at once, and a task sleeping for a retry delay occupies one of the
     * threads.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(3, r -> createThread(r));
    public final Map<String, Integer> attemptCounts = new ConcurrentHashMap<>();
    public final Map<String, List<Callback<byte[]>>> callbacks = new ConcurrentHashMap<>();

    public final Logger logger = new Logger(getClass().getSimpleName());

    public static HttpRequester getInstance() {
        return INSTANCE;
    }

    public static Thread createThread(Runnable r) {
        Thread t = new DumpableThread(r, "HTTP Requester");
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    }

    public final Set<Runnable> activeTasks = new CopyOnWriteArraySet<>();

    /**
     * Callbacks are kept, so pending callers can still get a later notification.
     */
    public void reset() {
        this.attemptCounts.clear();
        this.activeTasks.clear();
    }

    public int incrementAttempts(HttpRequestTask task) {
        // The absent count is handed to toInt with 0 as its default before adding one; the read
        // and the put are separate calls.
        int ac = CommonUtils2.toInt(this.attemptCounts.get(task.getKey()), 0) + 1;
        this.attemptCounts.put(task.getKey(), ac);
        return ac;
    }

    public void notifyError(HttpRequestTask task, String error) {
        String key = task.getKey();
        this.attemptCounts.put(key, 0);
        // Removing the list means only the first outcome for a key reaches its callbacks; a later
        // one, such as from a second task submitted with the same key, finds none and is logged.
        final List<Callback<byte[]>> callbacks = this.callbacks.remove(key);
        if (null != callbacks) {
            for (Callback<byte[]> callback : callbacks) {
                callback.onError(error);
            }
        } else logger.err(".notifyError no callbacks for task with key = " + key);
    }

    public void notifySuccess(HttpRequestTask task, byte[] body) {
        String key = task.getKey();
        this.attemptCounts.put(key, 0);
        final List<Callback<byte[]>> callbacks = this.callbacks.remove(key);
        if (null != callbacks) {
            for (Callback<byte[]> callback : callbacks) {
                callback.onSuccess(body);
            }
        } else logger.err(".notifySuccess no callbacks for task with key = " + key);
    }

    public void unregister(HttpRequestTask task) {
        activeTasks.remove(task);
    }

    public void start(HttpRequestTask r) {
        activeTasks.add(r);
        executor.execute(r);
    }

    public void submit(HttpRequestTask task,
                       Callback<byte[]> callback) {
        String key = task.getKey();
        // The list is created and extended atomically, so concurrent first submits for one key
        // share one list.
        this.callbacks.compute(key, (k, list) -> {
            if (list == null) list = new CopyOnWriteArrayList<>();
            // The same callback object is added only once per key even if submitted again, but the
            // task is still started each time.
            if (!list.contains(callback)) list.add(callback);
            return list;
        });
        start(task);
    }

}
