package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ChangeTrackingListTest {
    @Test
    public void onlyRealChangesMarkTheListModified() {
        ChangeTrackingList<String> list = new ChangeTrackingList<>(Arrays.asList("a", "b"));
        list.clearModified();

        assertFalse(list.addIfAbsent("a"));
        assertFalse(list.remove("z"));
        assertFalse(list.addAll(Collections.<String>emptyList()));
        assertEquals(0, list.addAllAbsent(Arrays.asList("a", "b")));
        assertFalse(list.isModified());

        assertTrue(list.addIfAbsent("c"));
        assertTrue(list.isModified());
        assertEquals(2, list.indexOfWith("C", String.CASE_INSENSITIVE_ORDER));

        ChangeTrackingList<String> withNull = new ChangeTrackingList<>(Arrays.asList("a", null));
        withNull.clearModified();
        withNull.remove(1);
        assertTrue(withNull.isModified());
    }
}
