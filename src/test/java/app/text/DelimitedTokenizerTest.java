package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DelimitedTokenizerTest {
    @Test
    public void splitsARulesListAsTheOrderRulesDo() {
        assertEquals(Arrays.asList("DAY", "GTC", "IOC"), tokens(new DelimitedTokenizer("DAY;GTC;IOC", ";")));
    }

    @Test
    public void byDefaultEmptyTokensAreDroppedAtTheStartMiddleAndEnd() {
        assertEquals(Arrays.asList("a", "b", "c"), tokens(new DelimitedTokenizer(";a;;b;;;c;;", ";")));
        DelimitedTokenizer onlyDelimiters = new DelimitedTokenizer(";;", ";");
        assertFalse(onlyDelimiters.hasMoreTokens());
        assertNull(onlyDelimiters.nextToken());
    }

    @Test
    public void withSkipEmptyTheEmptyFieldsKeepTheirPlaces() {
        // how ComboContract reads its key: id;tradingClass;comboType;legs
        DelimitedTokenizer tokenizer = new DelimitedTokenizer("123;;BAG;1/2", ";", true);
        assertEquals("123", tokenizer.nextToken());
        assertEquals("", tokenizer.nextToken());
        assertEquals("BAG", tokenizer.nextToken());
        assertEquals("1/2", tokenizer.nextToken());
        assertFalse(tokenizer.hasMoreTokens());
        assertNull(tokenizer.nextToken());
    }

    @Test
    public void multiCharacterDelimitersAreSkippedWhole() {
        assertEquals(Arrays.asList("a", "b", "c"), tokens(new DelimitedTokenizer("a::b::::c", "::")));
    }

    @Test
    public void anEmptySourceHasNoTokens() {
        DelimitedTokenizer tokenizer = new DelimitedTokenizer("", ",");
        assertFalse(tokenizer.hasMoreTokens());
        assertNull(tokenizer.nextToken());
    }

    private static List<String> tokens(DelimitedTokenizer tokenizer) {
        List<String> out = new ArrayList<>();
        while (tokenizer.hasMoreTokens()) {
            out.add(tokenizer.nextToken());
        }
        assertNull(tokenizer.nextToken());
        return out;
    }
}
