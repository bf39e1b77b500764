package utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Filtering, searching and copying of lists and arrays.
 */
public class ListFilter {

    /** The items that the predicate accepts, in their order. */
    public static <T> List<T> filter(List<T> items, Predicate2<? super T> predicate) {
        List<T> result = new ArrayList<>();
        if (items != null) {
            for (T item : items) {
                if (predicate.accept(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** Index of the first item that the predicate accepts; -1 when none does. */
    public static <T> int indexOfMatching(List<T> items, Predicate2<? super T> predicate) {
        if (items != null) {
            for (int i = 0, size = items.size(); i < size; i++) {
                if (predicate.accept(items.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Index of the first element equal to the value; -1 when none is. */
    public static <T> int indexOfValue(T[] array, T value) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (Objects.equals(array[i], value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** A copy of the list; null stays null. */
    public static <T> List<T> copy(List<T> items) {
        return items != null ? new ArrayList<>(items) : null;
    }

    /** Same size, and the comparator finds each pair of items at the same position equal. */
    public static <T> boolean listsEqual(List<T> a, List<T> b, Comparator<? super T> comparator) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0, size = a.size(); i < size; i++) {
            if (comparator.compare(a.get(i), b.get(i)) != 0) {
                return false;
            }
        }
        return true;
    }

    public static int[] toIntArray(List<Integer> values) {
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    public static List<Integer> toIntegerList(int[] values) {
        List<Integer> result = new ArrayList<>();
        if (values != null) {
            for (int value : values) {
                result.add(value);
            }
        }
        return result;
    }
}
