package utils;

/**
 * Sorts the items of a model in place by the given comparator.
 */
public interface Sorter {
    void sort(Object model, ItemComparator cmp);
}
