/*
 * Copy-on-write list with an atomic dirty flag. The overridden add, addAll, addAllAbsent,
 * addIfAbsent, remove, removeAll and clear set the flag, and callers poll isModified and reset it
 * with clearModified or setModified. The conditional and bulk methods set it only when the
 * contents actually changed. The single-element add and remove(index) set it whenever the
 * superclass call returns. CopyOnWriteArrayList methods not overridden here, such as set or
 * retainAll, leave the flag as it is.
 */
package utils;

import java.util.Collection;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChangeTrackingList<T> extends CopyOnWriteArrayList<T> {

    /**
     * Atomic so that a writer thread can set the flag and another thread can read or reset it
     * without locking.
     */
    public final AtomicBoolean modified = new AtomicBoolean();
    /** Set by the watchlist upload; nothing reads it yet. */
    public boolean showRestrictToClear;

    /**
     * Linear scan that calls cmp.compare(element, item) and returns the first index where it gives
     * 0, or -1 when nothing matches or the list is empty.
     */
    public int indexOfWith(T item, Comparator<T> cmp) {
        for (int i = 0; i < size(); i++) {
            T second = get(i);
            if (cmp.compare(second, item) == 0) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean add(T t) {
        boolean res = super.add(t);
        markModified();
        return res;
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean res = super.addAll(c);
        if (res) {
            markModified();
        }
        return res;
    }

    @Override
    public int addAllAbsent(Collection<? extends T> c) {
        int res = super.addAllAbsent(c);
        // Marks modified only when something was added.
        if (res > 0) {
            markModified();
        }
        return res;
    }

    @Override
    public boolean addIfAbsent(T t) {
        boolean res = super.addIfAbsent(t);
        if (res) {
            markModified();
        }
        return res;
    }

    public boolean isModified() {
        return modified.get();
    }

    public void clearModified() {
        modified.set(false);
    }

    @Override
    public void clear() {
        // The flag is set only when the list goes from non-empty to empty, so clearing an already
        // empty list leaves it untouched.
        boolean wasEmpty = isEmpty();
        super.clear();
        if (wasEmpty != isEmpty()) {
            markModified();
        }
    }

    /**
     * Final, so every override funnels through this one setter and a subclass cannot suppress
     * marking.
     */
    public final void markModified() {
        modified.set(true);
    }

    public void setModified(boolean isModified) {
        modified.set(isModified);
    }

    public void setShowRestrictToClear(boolean showRestrictToClear) {
        this.showRestrictToClear = showRestrictToClear;
    }

    @Override
    public T remove(int index) {
        T res = super.remove(index);
        // Any removed element, null included, sets the flag.
        markModified();
        return res;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean res = super.removeAll(c);
        if (res) {
            markModified();
        }
        return res;
    }

    @Override
    public void add(int index, T t) {
        super.add(index, t);
        markModified();
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        boolean res = super.addAll(index, c);
        if (res) {
            markModified();
        }
        return res;
    }

    @Override
    public boolean remove(Object obj) {
        boolean res = super.remove(obj);
        if (res) {
            markModified();
        }
        return res;
    }

    /**
     * Carries over the source's dirty state. The plain Collection constructor instead starts
     * clean.
     */
    public ChangeTrackingList(ChangeTrackingList<T> copyFrom) {
        super(copyFrom);
        modified.set(copyFrom.modified.get());
    }

    public ChangeTrackingList(Collection<T> collection) {
        super(collection);
    }

    public ChangeTrackingList() {
        super();
    }

    /**
     * Lets a new, empty list start out dirty.
     */
    public ChangeTrackingList(boolean isModified) {
        super();
        modified.set(isModified);
    }
}
