/*
 * Copy-on-write list whose forEachItem applies a callback to each element over the snapshot taken
 * when the loop starts. The action may change the list without ConcurrentModificationException,
 * but the running loop does not see those changes.
 */
package utils;

import java.util.concurrent.CopyOnWriteArrayList;

public class ForEachList<T> extends CopyOnWriteArrayList<T> {

    public void forEachItem(final ItemAction<T> itemAction) {
        for (T item : this) {
            itemAction.accept(item);
        }
    }

    public interface ItemAction<T> {
        void accept(T item);
    }

}
