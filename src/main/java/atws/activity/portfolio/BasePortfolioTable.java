/*
 * Portfolio table base that keeps UI work from running before a table view is attached.
 * runOnUiThread runs a task at once when callbacks exist and the caller is on the UI thread.
 * Otherwise it wraps the task, adds the wrapper to pendingTasks and posts it. A wrapper runs its
 * task only after removing itself from that queue. So setTableModel can post the queue again on
 * attach, removeUpdateListener can cancel a task by dropping its wrapper, and onDestroy cancels
 * all of them by clearing it.
 */
package atws.activity.portfolio;

import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.TableCallbacks;

import rows.PortfolioRowBase;
import rows.TableSubscriber;

import java.util.concurrent.ConcurrentLinkedQueue;

import atws.shared.util.BaseUIUtil;

import uportfolio.PortfolioSortHelper;
import utils.Logger;

/**
 * Base portfolio table. Tasks posted while no table callbacks are attached are queued
 * and posted again once callbacks are attached.
 */
public abstract class BasePortfolioTable<RowType extends PortfolioRowBase> extends RowSelection<RowType> implements TableSubscriber {

    /** @noinspection NonSerializableFieldInSerializableClass*/
    public final ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    public PortfolioSubscription m_pageListener;
    private final Logger m_logger = new Logger(getClass().getSimpleName());

    public BasePortfolioTable(PortfolioAdapter<RowType> adapter) {
        super(adapter);
    }

    public void onDestroy() {
        // The queue is cleared before the superclass teardown, so wrappers that were already
        // posted fail their remove() and skip their tasks.
        pendingTasks.clear();
        super.onDestroy();
    }

    public void setTableModel(TableCallbacks callbacks) {
        super.setTableModel(callbacks);
        if (callbacks != null) {
            // A wrapper stays in pendingTasks until it runs its task, so every wrapper still
            // pending is posted again; one that already ran has removed itself.
            for (Runnable t : pendingTasks) {
                post(t);
            }
        }
    }

    public void setColumnText(String msg, int columnID) {
        TableCallbacks<RowType> callbacks = getCallbacks();
        if (callbacks != null) {
            callbacks.showMessage(msg, columnID);
        }
    }

    public void onClear() {
        TableCallbacks<RowType> callbacks = getCallbacks();
        if (callbacks != null) {
            callbacks.clearSelection();
        }
    }

    public void refresh() {
        // The listener is copied to a local so the null check and the call see the same listener,
        // even if setPageListener runs in between.
        PortfolioSubscription pageListener = m_pageListener;
        if (pageListener != null)
            pageListener.refreshLoadingState();
    }

    public void setPageListener(PortfolioSubscription pageListener) {
        m_pageListener = pageListener;
    }

    public void requestRelayout() {
        PortfolioAdapter<RowType> adapter = (PortfolioAdapter<RowType>) getCallbacks();
        if (adapter != null) {
            adapter.syncViewport(false);
            adapter.requestRelayout();
        }
    }

    @Override
    public void runOnUiThread(final Runnable task) {
        if (getCallbacks() != null && BaseUIUtil.isUiThread()) {
            task.run();
        } else {
            final Runnable outerTask = new QueuedTask(task) {
                public void run() {
                    // With no callbacks attached the wrapper does nothing and stays queued, to be
                    // posted again by the next setTableModel with non-null callbacks.
                    if (getCallbacks() != null) {
                        // remove() succeeds for just one execution of this wrapper, so a task
                        // posted several times runs at most once, and never after onDestroy()
                        // emptied the queue.
                        if (pendingTasks.remove(this)) {
                            task.run();
                        } else {
                            getLogger().log("Queued task wrapper. Ignored to process task since already destroyed:" + task);
                        }
                    }
                }
            };
            // The wrapper is added before it is posted, so it is already in the queue when it runs
            // and its remove() can succeed.
            pendingTasks.add(outerTask);
            post(outerTask);
        }
    }

    /** A task queued by runOnUiThread and not yet run is dropped: its wrapper then skips it. */
    @Override
    public void removeUpdateListener(Runnable runnable) {
        // The wrapped task is matched by identity, so every queued wrapper of that Runnable is
        // dropped; ConcurrentLinkedQueue allows removal during iteration.
        for (Runnable queued : pendingTasks) {
            if (queued instanceof QueuedTask && ((QueuedTask) queued).m_task == runnable) {
                pendingTasks.remove(queued);
            }
        }
    }

    public Logger getLogger() {
        return m_logger;
    }

    /** The wrapper that runOnUiThread queues for a task. */
    private abstract static class QueuedTask implements Runnable {
        final Runnable m_task;

        QueuedTask(Runnable task) {
            m_task = task;
        }
    }

    public abstract boolean applyFilterSettings(PortfolioSortHelper sorting, boolean isRealtime, boolean isVirtual, boolean isAllGroupSelected);
}
