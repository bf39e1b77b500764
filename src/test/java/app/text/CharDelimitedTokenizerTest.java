package app.text;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CharDelimitedTokenizerTest {
    @Test
    public void keepsEmptyTokensAndEndsWithNull() {
        assertEquals(Arrays.asList("AAPL", "STK", "", "SMART"), tokens("AAPL,STK,,SMART", ","));
        assertEquals(Arrays.asList("", "a", ""), tokens(",a,", ","));
        assertEquals(Arrays.asList("whole"), tokens("whole", ","));
        assertEquals(Arrays.asList(""), tokens("", ","));
        assertEquals(Arrays.asList("a", "b", "c"), tokens("a,b;c", ",;"));
    }

    @Test
    public void splitsAtTheNearestOfSeveralDelimiters() {
        assertEquals(Arrays.asList("a", "b", "c"), tokens("a;b,c", ",;"));
    }

    private static List<String> tokens(String source, String delimiters) {
        CharDelimitedTokenizer tokenizer = new CharDelimitedTokenizer(source, delimiters);
        List<String> out = new ArrayList<>();
        for (String token = tokenizer.nextToken(); token != null; token = tokenizer.nextToken()) {
            out.add(token);
        }
        return out;
    }
}
