package utils;

/**
 * Orders two items of a model that a Sorter sorts: negative, zero or positive as the first comes
 * before, with or after the second.
 */
public interface ItemComparator {
    int compare(Object first, Object second);
}
