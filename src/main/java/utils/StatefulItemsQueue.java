/*
 * Runs queued tasks one at a time in the order they were added. Only the head task executes, and
 * only once it reports itself ready. Each add and each remove re-checks the head, so a finished
 * task calls remove to promote the next one. The list is guarded by lock, but execute runs outside
 * it.
 */
package utils;

public class StatefulItemsQueue<T extends QueuedTask> {
    public final VectorList items = new VectorList();
    public final Object lock = new Object();


    public void add(T item) {
        synchronized (lock) {
            // Duplicates, found by indexOf, are logged and skipped without being attached.
            if (items.indexOf(item) == -1) {
                item.attachQueue(this);
                items.add(item);
            } else {
                CommonUtils2.logErrorMessage("Attempt to add duplicate to StatefullItemsQueue !:" + item);
            }
        }
        processHead();    // схлопываем их сразу если новый первый!
    }


    public void processHead() {
        QueuedTask toRun = null;
        synchronized (lock) {
            int size = items.size();
            QueuedTask first = size > 0 ? (QueuedTask) items.get(0) : null;
            if (first != null && first.isReady())
                toRun = first;
        }
        // Execution happens outside the lock so the task can call add or remove on this queue
        // without blocking.
        if (toRun != null)
            toRun.execute(); 
    }


    public void clear() {
        synchronized (lock) {
            // Nothing is run or notified, and items are not detached.
            items.removeAllElements();
            CommonUtils2.logMessage("StatefullItemsQueue cleared!");
        }
    }


    public void remove(QueuedTask item) {
        synchronized (lock) {
            int index = items.indexOf(item);
            // Removing an item that is not the head still works but is logged as out of order.
            if (index != 0) {
                CommonUtils2.logErrorMessage("Done StatefullItemsQueue item index!==0. index=" + index + " " + item);
            }
            items.remove(item);
        }
        processHead();
    }
}
