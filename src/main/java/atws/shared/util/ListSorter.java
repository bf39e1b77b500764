/*
 * Sorts a model in place with an ItemComparator, but only when the model is a List; any other
 * model, including null, is left untouched.
 */
package atws.shared.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import utils.ItemComparator;
import utils.Sorter;

public class ListSorter implements Sorter {

    @Override
    public void sort(Object model, final ItemComparator cmp) {
        if (model instanceof List) {
            Collections.sort((List)model, comparatorFor(cmp));
        }
    }

    /**
     * Wraps the ItemComparator as a raw Comparator so Collections.sort can use it.
     */
    public Comparator comparatorFor(final ItemComparator cmp) {
        return new Comparator() {
            @SuppressWarnings("unchecked")
            public int compare(Object o1, Object o2) {
                return cmp.compare(o1, o2);
            }
        };
    }
}
