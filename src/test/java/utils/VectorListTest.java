package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VectorListTest {
    @Test
    public void copiesPrintsAndSearchesItsElements() {
        VectorList list = new VectorList(new Object[] {"a", 2, "c"});
        VectorList copy = new VectorList(list);
        copy.add(0, "first");
        copy.remove("c");

        assertEquals("a|2|c|", list.toString());
        assertEquals("first|a|2|", copy.toString());
        assertEquals("", new VectorList().toString());
        assertArrayEquals(new Object[] {"a", 2, "c"}, list.toArray());
        assertArrayEquals(new Object[] {"a", 2, "c"}, list.toArray(new Object[0]));
        assertEquals(1, list.indexOfFiltered(value -> value instanceof Integer));
        assertEquals(-1, list.indexOfFiltered(value -> false));

        StringList strings = new StringList(new String[] {"x", "y"});
        strings.addString("z");
        assertArrayEquals(new String[] {"x", "y", "z"}, strings.toStringArray());
        assertEquals("y", strings.getString(1));
    }
}
