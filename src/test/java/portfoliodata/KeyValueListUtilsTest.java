package portfoliodata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class KeyValueListUtilsTest {
    @Test
    public void pairsAreFoundByExactKeyAndASetPutsTheNewPairFirstReplacingTheOld() {
        String list = "a/1;bad;/x;b/2/3;ab/9";
        assertEquals("1", KeyValueListUtils.getValueForKey(list, "a"));
        assertEquals("2/3", KeyValueListUtils.getValueForKey(list, "b"));   // only the first "/" splits
        assertNull(KeyValueListUtils.getValueForKey(list, ""));             // "/x" has no key
        assertNull(KeyValueListUtils.getValueForKey(list, "bad"));
        assertNull(KeyValueListUtils.getValueForKey(list, "c"));

        assertEquals("b/5;a/1;bad;/x;ab/9", KeyValueListUtils.setKeyValue(list, "b", "5"));
        assertEquals("a/0;bad;/x;b/2/3;ab/9", KeyValueListUtils.setKeyValue(list, "a", "0"));
        assertEquals("k/v", KeyValueListUtils.setKeyValue(null, "k", "v"));
        String twice = KeyValueListUtils.setKeyValue(KeyValueListUtils.setKeyValue("x/1", "y", "2"), "x", "3");
        assertEquals("x/3;y/2", twice);
        assertEquals("3", KeyValueListUtils.getValueForKey(twice, "x"));
    }
}
