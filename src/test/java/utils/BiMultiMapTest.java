package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class BiMultiMapTest {
    @Test
    public void indexesBothWaysWithoutDuplicatesInInsertionOrder() {
        BiMultiMap<String, String> map = new BiMultiMap<>();
        map.put("quote", "price");
        map.put("quote", "volume");
        map.put("chart", "price");
        assertSame(map.getValues("quote"), map.put("quote", "price"));

        assertEquals(Arrays.asList("price", "volume"), new ArrayList<>(map.getValues("quote")));
        assertEquals(Arrays.asList("quote", "chart"), new ArrayList<>(map.getKeys("price")));
        assertEquals(Arrays.asList("quote"), new ArrayList<>(map.getKeys("volume")));
        assertNull(map.getValues("news"));
        assertNull(map.getKeys("news"));
    }
}
