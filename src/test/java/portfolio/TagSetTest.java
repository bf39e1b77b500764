package portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class TagSetTest {
    @Test
    public void mergedTagsSerializeWithALeadingColonEach() {
        TagSet tags = new TagSet("a");
        tags.addAll(new TagSet("b", "a"));

        String text = tags.serialize();

        assertEquals(4, text.length());
        assertTrue(text.equals(":a:b") || text.equals(":b:a"));
        assertEquals("", new TagSet().serialize());
    }

    @Test
    public void equalityIsByContentAlsoAgainstABareSet() {
        assertEquals(new TagSet("x", "y"), new TagSet("y", "x"));
        assertEquals(new TagSet("x", "y").hashCode(), new TagSet("y", "x").hashCode());
        assertNotEquals(new TagSet("x"), new TagSet("x", "y"));
        assertTrue(new TagSet("x").equals(new HashSet<>(Arrays.asList("x"))));
    }

    @Test
    public void theCopyDoesNotShareItsSet() {
        TagSet original = new TagSet("a");
        TagSet copy = new TagSet(original);
        copy.add("b");

        assertEquals(new TagSet("a"), original);
        assertEquals(new TagSet("a", "b"), copy);
        assertEquals(new TagSet(), new TagSet((TagSet) null));
    }

    @Test
    public void emptyIgnoresAdditionsAndMergingEmptyOrNullChangesNothing() {
        TagSet.EMPTY.add("a");
        TagSet.EMPTY.addAll(new TagSet("b"));
        assertTrue(TagSet.EMPTY.tags.isEmpty());

        TagSet tags = new TagSet("c");
        tags.addAll(TagSet.EMPTY);
        tags.addAll(null);
        assertEquals(new TagSet("c"), tags);
        tags.clear();
        assertFalse(tags.tags.contains("c"));
    }
}
