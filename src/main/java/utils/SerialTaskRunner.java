package utils;

import app.threads.DumpableThread;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Thread work consists of runnable processing cycles.
 * We collect runnables in the Vector queue then swap to run. This allows to post runnables
 * from the thread itself.
 */
public class SerialTaskRunner {
    public TaskQueue queue = new TaskQueue();
    public final Thread worker;
    public final Object lock = new Object();


    public SerialTaskRunner(String threadName) {

        worker = new WorkerThread(threadName);
    }

    /**
     * @return true if the worker thread is the calling thread
     */
    public boolean isCurrentThread() {
        return worker == Thread.currentThread();
    }


    public void drain() {
        // The queue lock, then the worker's lock that guards the swap, as a task that posts takes them.
        synchronized (queue.getLock()) {
            synchronized (lock) {
                queue.flush();
            }
        }
    }


    public class WorkerThread extends DumpableThread {

        public WorkerThread(String id) {
            super(id);
        }

        @Override
        public void onUncaught(Throwable e) {
            onError(this, e);
        }


        @Override
        public void runTarget() {
            while (isAlive() && isRunning()) {
                synchronized (lock) {
                    try {
                        if (queue.pending.size() == 0)
                            lock.wait();

                        queue.swapBuffers();
                    } catch (InterruptedException e) {
                        return;
                    }

                }
                queue.runPending();
            }
        }
    }

    /**
     * Runnables will be executed in the same thread.
     * enqueue() must be called within the runner's lock.
     */
    public static class TaskQueue {

        public Vector<Runnable> pending = new Vector<Runnable>();
        public Vector<Runnable> incoming = new Vector<Runnable>();

        public final Object lock = new Object();

        public void enqueue(Runnable job) {
            pending.addElement(job);
        }


        /**
         * Runs all jobs moved to the incoming buffer by the last swap.
         */
        public void runPending() {
            synchronized (lock) {
                runAll(incoming);
            }
        }


        public final void runAll(Vector<Runnable> q) {
            if (!q.isEmpty()) {
                Enumeration<Runnable> e = q.elements();
                while (e.hasMoreElements()) {
                    Runnable r = e.nextElement();
                    long l = System.currentTimeMillis();
                    r.run();
                    long dt = System.currentTimeMillis() - l;
                    if (dt > 500) {
                        CommonUtils2.logMessageWithFlag(("....Task executed in " + dt + "" + r), true);
                    }
                }
                q.removeAllElements();
            }
        }


        /**
         * Runs all jobs posted before this point,
         * swaps queues and runs all posted
         * during run of pending.
         */
        public void flush() {
            runPending();
            swapBuffers();
            runPending();
        }


        /**
         * Swap queues to allow for posting
         * while jobs are running.
         */
        public void swapBuffers() {
            Vector<Runnable> temp = pending;
            pending = incoming;
            incoming = temp;
        }


        public Object getLock() {
            return lock;
        }
    }


    public void startWorker() {
        worker.start();
    }

    public Object getLock() {
        return lock;
    }


    public Object getQueueLock() {
        return queue.getLock();
    }


    /**
     * Queues the runnable and wakes the worker thread.
     */
    public final void post(Runnable r) {
        synchronized (lock) {
            queue.enqueue(r);
            lock.notify();
        }
    }


    public void onError(Thread oldThread, Throwable t) {
        throw null;
    }


    public void stop() {
        worker.interrupt();
    }

}
