/*
 * Compares two sort values of one expected type, String or Double. Two values of that type compare
 * by their natural compareTo. A value of the type sorts after one that is not, and two values that
 * are both not of the type, including two nulls, compare as 0. The two static instances hold no
 * state and can be shared between columns.
 */
package app.sorting;

public abstract class ValueComparator {

    public static ValueComparator stringComparator = new StringComparator();
    public static ValueComparator doubleComparator = new DoubleComparator();

    public abstract int compareValues(Object value1, Object value2);

    public static class StringComparator extends ValueComparator {

        @Override
        public int compareValues(Object value1, Object value2) {
            int res;
            // String.compareTo orders by UTF-16 code unit and is case-sensitive, so "Z" sorts
            // before "a".
            if (value1 instanceof String) {
                if (value2 instanceof String) {
                    // compare
                    res = ((String) value1).compareTo((String) value2);
                } else {
                    // value1 after value2
                    res = 1;
                }
            } else {
                if (value2 instanceof String) {
                    // value2 after value1
                    res = -1;
                } else {
                    // s1==s2
                    res = 0;
                }
            }
            return res;
        }
    }

    public static class DoubleComparator extends ValueComparator {

        @Override
        public int compareValues(Object value1, Object value2) {
            int res;
            // Double.compareTo puts NaN above every other value and -0.0 below 0.0, unlike the <
            // operator.
            if (value1 instanceof Double) {
                if (value2 instanceof Double) {
                    // compare
                    res = ((Double) value1).compareTo((Double) value2);
                } else {
                    // value1 after value2
                    res = 1;
                }
            } else {
                if (value2 instanceof Double) {
                    // value2 after value1
                    res = -1;
                } else {
                    // s1==s2
                    res = 0;
                }
            }
            return res;
        }
    }

}
