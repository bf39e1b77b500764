package app.columnids;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class FlagSetTest {
    @Test
    public void mergingKeepsFirstSeenOrderWithoutDuplicates() {
        FlagSet merged = new FlagSet(new FlagSet(1, 2), new FlagSet(2, 3), null);

        assertEquals(Arrays.asList(1, 2, 3), new ArrayList<>(merged.getItems()));
        assertEquals("Int Flags [1, 2, 3]", merged.toString());
    }

    @Test
    public void addAndAddAllSkipDuplicatesAndIgnoreNull() {
        FlagSet flags = new FlagSet(new FlagSet(5), Arrays.asList(5, 6, 6));
        flags.add(5).add(7).addAll(null).merge(null);

        assertEquals(Arrays.asList(5, 6, 7), new ArrayList<>(flags.getItems()));
    }

    @Test
    public void aCopyIsIndependentAndAnEmptySetPrintsBrackets() {
        FlagSet original = new FlagSet(1);
        FlagSet copy = new FlagSet(original);
        copy.add(2);

        assertEquals(Arrays.asList(1), new ArrayList<>(original.getItems()));
        assertEquals("[]", new FlagSet((FlagSet) null).toString());
        copy.clear();
        assertEquals("[]", copy.toString());
    }

    @Test
    public void aValuePrintsItsClassLabelAndNumber() {
        assertEquals("app.columnids.IntValue[BID=5]", new IntValue(5, "BID").toString());
    }
}
