package app.sorting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ValueComparatorTest {
    @Test
    public void sortsAColumnWithValuesOfOtherTypesFirst() {
        List<Object> column = new ArrayList<>(Arrays.asList("b", null, "a", 5));
        column.sort(ValueComparator.stringComparator::compareValues);

        assertEquals(Arrays.asList("a", "b"), column.subList(2, 4));
        assertEquals(0, ValueComparator.stringComparator.compareValues(null, 5));
    }

    @Test
    public void doublesCompareNumericallyWithNaNLast() {
        ValueComparator c = ValueComparator.doubleComparator;
        assertTrue(c.compareValues(2.0, 10.0) < 0);
        assertTrue(c.compareValues(Double.NaN, 1e300) > 0);
        assertTrue(c.compareValues(1.0, "1") > 0);
        assertTrue(c.compareValues(null, 1.0) < 0);
        assertEquals(0, c.compareValues("x", null));
        assertEquals(0, c.compareValues(3.0, 3.0));
    }
}
