package utils;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Comparators built for a given list of rows.
 */
public final class ComparatorUtils {

    private ComparatorUtils() {
    }

    /**
     * Orders rows as they stand in the given list, so a sort keeps that order; rows that are not
     * in it go after those that are.
     */
    public static RowComparator createFor(List<?> rows) {
        final Map<Object, Integer> positions = new IdentityHashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            positions.put(rows.get(i), i);
        }
        return new RowComparator() {
            @Override
            public int compare(Object row1, Object row2) {
                Integer position1 = positions.get(row1);
                Integer position2 = positions.get(row2);
                int p1 = position1 != null ? position1 : Integer.MAX_VALUE;
                int p2 = position2 != null ? position2 : Integer.MAX_VALUE;
                return Integer.compare(p1, p2);
            }
        };
    }
}
