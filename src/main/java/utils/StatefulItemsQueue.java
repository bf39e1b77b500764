package utils;

public class StatefulItemsQueue {
    public final VectorList items = new VectorList();
    public final Object lock = new Object();


    public void add(ThemeUtil item) {
        synchronized (lock) {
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
        ThemeUtil toRun = null;
        synchronized (lock) {
            int size = items.size();
            ThemeUtil first = size > 0 ? (ThemeUtil) items.get(0) : null;
            if (first != null && first.isReady())
                toRun = first;
        }
        if (toRun != null)
            toRun.execute(); 
    }


    public void clear() {
        synchronized (lock) {
            items.removeAllElements();
            CommonUtils2.logMessage("StatefullItemsQueue cleared!");
        }
    }


    public void remove(ThemeUtil item) {
        synchronized (lock) {
            int index = items.indexOf(item);
            if (index != 0) {
                CommonUtils2.logErrorMessage("Done StatefullItemsQueue item index!==0. index=" + index + " " + item);
            }
            items.remove(item);
        }
        processHead();
    }
}
