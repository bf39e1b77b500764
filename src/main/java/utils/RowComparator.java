package utils;

import java.util.Comparator;

/**
 * Orders the rows of a table.
 */
public interface RowComparator extends Comparator<Object> {
}
