package atws.shared.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import utils.ItemComparator;

public class ListSorterTest {
    @Test
    public void sortsListsInPlaceStablyAndIgnoresOtherModels() {
        List<String> rows = new ArrayList<>(Arrays.asList("bb", "a", "cc", "d", "aa"));
        ItemComparator byLength = (first, second) -> ((String) first).length() - ((String) second).length();

        new ListSorter().sort(rows, byLength);
        assertEquals(Arrays.asList("a", "d", "bb", "cc", "aa"), rows);

        String[] array = {"bb", "a"};
        new ListSorter().sort(array, byLength);
        assertEquals(Arrays.asList("bb", "a"), Arrays.asList(array));
    }
}
