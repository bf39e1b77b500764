package utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A task run in turn by a {@link StatefulItemsQueue}: the queue executes the task at its head;
 * the task leaves the queue when its work is done, and the next one starts.
 */
public abstract class QueuedTask {
    private final AtomicBoolean m_started = new AtomicBoolean(false);
    private StatefulItemsQueue<?> m_queue;

    /** The work of the task. */
    public abstract void perform();

    public void attachQueue(StatefulItemsQueue<?> queue) {
        m_queue = queue;
    }

    /** True only the first time it is asked: the queue starts the task that answers true. */
    public boolean isReady() {
        return m_started.compareAndSet(false, true);
    }

    /** Starts the task; a subclass may prepare first and call proceed later. */
    public void execute() {
        proceed();
    }

    /** Performs the work, then leaves the queue so that the next task starts. */
    public void proceed() {
        try {
            perform();
        } finally {
            StatefulItemsQueue<?> queue = m_queue;
            if (queue != null) {
                queue.remove(this);
            }
        }
    }
}
