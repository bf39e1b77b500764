package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class StringHelperTest {
    @Test
    public void unescapesTheUnicodeEscapesOfAMessageField() {
        assertEquals("ABC \u20ac", StringHelper.unescape("\\u0041\\u0042\\u0043 \\u20AC"));
    }

    @Test
    public void unescapesControlCharactersAndKeepsUnknownEscapes() {
        assertEquals("a\tb\rc\nd\fe", StringHelper.unescape("a\\tb\\rc\\nd\\fe"));
        assertEquals("a\\qb", StringHelper.unescape("a\\qb"));
        assertEquals("#\\u0041", StringHelper.unescape("#\\u0041"));
        assertEquals("", StringHelper.unescape(""));
    }

    @Test
    public void unescapesAnEscapeAtTheEnd() {
        assertEquals("a\n", StringHelper.unescape("a\\n"));
        assertEquals("\t", StringHelper.unescape("\\t"));
    }

    @Test
    public void escapesCharactersAbove0x7fAndBackAgain() {
        assertEquals("caf\\u00e9 \\u20ac", StringHelper.toUnicodeEscapes("caf\u00e9 \u20ac"));
        assertEquals("caf\u00e9 \u20ac", StringHelper.unescape(StringHelper.toUnicodeEscapes("caf\u00e9 \u20ac")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMalformedUnicodeEscapeIsRejected() {
        StringHelper.unescape("\\u00G1");
    }

    @Test
    public void joinsWithPipes() {
        assertEquals("a|b|c", StringHelper.join(Arrays.asList("a", "b", "c")));
        assertEquals("", StringHelper.join(Collections.<String>emptyList()));
    }

    @Test
    public void emptinessChecks() {
        assertTrue(StringHelper.isBlank(null));
        assertTrue(StringHelper.isBlank(""));
        assertFalse(StringHelper.isBlank(" "));
        assertFalse(StringHelper.isNotEmpty(null));
        assertTrue(StringHelper.isNotEmpty("x"));
    }
}
