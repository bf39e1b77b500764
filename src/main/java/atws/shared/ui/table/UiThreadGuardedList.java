/*
 * A RowList whose mutating overrides each call BaseUIUtil.assertUiThread before passing to the
 * matching superclass method. Changes made from a thread other than the UI thread are therefore
 * checked at the moment of the change. Reads are not overridden and go straight to RowList.
 * createFactory wraps construction in a RowListFactory.Creator, so code that builds lists through
 * the factory gets guarded instances without naming this class.
 */
package atws.shared.ui.table;

import atws.shared.util.BaseUIUtil;

import app.model.RowList;
import model.RowListFactory;

import java.util.Collection;

import utils.VectorList;

public class UiThreadGuardedList extends RowList {

    /**
     * Each create call returns a new, empty guarded list; instances are not shared or cached.
     */
    public static RowListFactory.Creator createFactory() {
        return new RowListFactory.Creator() {
            @Override
            public RowList create() {
                return new UiThreadGuardedList();
            }
        };
    }

    @Override
    public void addAllFrom(VectorList listCopyFrom) {
        // The check runs before the superclass call, so it happens before the list is touched; the
        // same order is kept in every override below.
        BaseUIUtil.assertUiThread();
        super.addAllFrom(listCopyFrom);
    }

    @Override
    public boolean add(Object object) {
        BaseUIUtil.assertUiThread();
        return super.add(object);
    }

    @Override
    public synchronized boolean addAll(Collection collection) {
        BaseUIUtil.assertUiThread();
        return super.addAll(collection);
    }

    @Override
    public synchronized void addElement(Object object) {
        BaseUIUtil.assertUiThread();
        super.addElement(object);
    }

    @Override
    public void clear() {
        BaseUIUtil.assertUiThread();
        super.clear();
    }

    @Override
    public synchronized void insertElementAt(Object object, int index) {
        BaseUIUtil.assertUiThread();
        super.insertElementAt(object, index);
    }

    @Override
    public boolean remove(Object object) {
        BaseUIUtil.assertUiThread();
        return super.remove(object);
    }

    @Override
    public synchronized boolean removeAll(Collection collection) {
        BaseUIUtil.assertUiThread();
        return super.removeAll(collection);
    }

    @Override
    public synchronized void removeAllElements() {
        BaseUIUtil.assertUiThread();
        super.removeAllElements();
    }

    @Override
    public synchronized boolean removeElement(Object object) {
        BaseUIUtil.assertUiThread();
        return super.removeElement(object);
    }

    @Override
    public synchronized void removeElementAt(int index) {
        BaseUIUtil.assertUiThread();
        super.removeElementAt(index);
    }

    @Override
    public void removeRange(int start, int end) {
        BaseUIUtil.assertUiThread();
        super.removeRange(start, end);
    }

    @Override
    public synchronized boolean retainAll(Collection collection) {
        BaseUIUtil.assertUiThread();
        return super.retainAll(collection);
    }

    @Override
    public synchronized Object set(int index, Object object) {
        BaseUIUtil.assertUiThread();
        return super.set(index, object);
    }

    @Override
    public synchronized void setElementAt(Object object, int index) {
        BaseUIUtil.assertUiThread();
        super.setElementAt(object, index);
    }

    /**
     * Resizing can add or drop elements, so it is guarded like the other changes.
     */
    @Override
    public synchronized void setSize(int size) {
        BaseUIUtil.assertUiThread();
        super.setSize(size);
    }

    /**
     * Indexed insert and remove variants are guarded as well as the appending ones, so no mutating
     * path shown here skips the check.
     */
    @Override
    public void add(int index, Object object) {
        BaseUIUtil.assertUiThread();
        super.add(index, object);
    }

    @Override
    public synchronized boolean addAll(int index, Collection collection) {
        BaseUIUtil.assertUiThread();
        return super.addAll(index, collection);
    }

    @Override
    public synchronized Object remove(int index) {
        BaseUIUtil.assertUiThread();
        return super.remove(index);
    }

}
