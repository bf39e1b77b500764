package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import combo.ComboContract;
import combo.ComboGroup;
import combo.ComboLeg;
import common.Logger;
import common.LoggerHolder;

public class PortfolioJsonTest {
    private final List<Exception> logged = new ArrayList<>();

    @Before
    public void installLogger() {
        LoggerHolder.setInstance(new LoggerHolder(new Logger() {
            public void log(String msg) {}
            public void err(String msg) {}
            public void warning(String msg) {}
            public void debug(String msg) {}
            public void logException(Exception ex) { logged.add(ex); }
        }));
    }

    @Test
    public void parsesTheFutureSpreadsTreeIntoGroupsCombosAndLegs() throws Exception {
        JSONObject json = new JSONObject("{\"expiries\":[{\"expiry\":202406,\"back\":["
                + "{\"expiry\":202409,\"desc\":\"ES Jun/Sep\",\"contracts\":["
                + "{\"conid\":\"111\",\"ldesc\":\"Jun\",\"rdesc\":\"ES\",\"regular\":\"true\",\"strategy\":\"buy\"},"
                + "{\"conid\":\"222\",\"ldesc\":\"Sep\",\"rdesc\":\"ES\",\"regular\":\"0\",\"strategy\":\"sell\"}]}]}]}");

        List<ComboGroup> groups = new PortfolioJson.ListSection(1, json).build();

        assertEquals(1, groups.size());
        assertEquals(202406L, groups.get(0).getTime());
        ComboContract combo = groups.get(0).getCombos().get(0);
        assertEquals("ES Jun/Sep", combo.getDescription());
        assertEquals(Long.valueOf(202409L), combo.getConid());
        List<ComboLeg> legs = combo.getLegs();
        assertEquals(2, legs.size());
        assertEquals("111", legs.get(0).getConid());
        assertEquals("Jun", legs.get(0).getLDesc());
        assertEquals("ES", legs.get(0).getRDesc());
        assertEquals("buy", legs.get(0).getStrategy());
        assertTrue(legs.get(0).isRegular());
        assertEquals("222", legs.get(1).getConid());
        assertFalse(legs.get(1).isRegular());
        assertTrue(logged.isEmpty());
    }

    @Test
    public void regularAcceptsTrueInAnyCaseAndTheNumberOne() throws Exception {
        assertTrue(leg("{\"regular\":\"TRUE\"}").isRegular());
        assertTrue(leg("{\"regular\":\"1\"}").isRegular());
        assertTrue(leg("{\"regular\":1}").isRegular());
        assertFalse(leg("{\"regular\":\"False\"}").isRegular());
        assertFalse(leg("{\"regular\":2}").isRegular());
        assertFalse(leg("{}").isRegular());
        assertTrue(logged.isEmpty());
    }

    @Test
    public void aNonNumericRegularIsLoggedAndLeftAtTheDefault() throws Exception {
        assertFalse(leg("{\"regular\":\"yes\",\"conid\":\"7\"}").isRegular());
        assertEquals(1, logged.size());
    }

    @Test
    public void missingFieldsGiveEmptyStringsAndTheMissingMarker() throws Exception {
        JSONObject json = new JSONObject("{\"expiries\":[{\"back\":[{\"contracts\":[{}]}]},{}]}");

        List<ComboGroup> groups = new PortfolioJson.ListSection(1, json).build();

        assertEquals(2, groups.size());
        assertEquals(Long.MAX_VALUE, groups.get(0).getTime());
        ComboContract combo = groups.get(0).getCombos().get(0);
        assertEquals("", combo.getDescription());
        assertEquals(Long.valueOf(Long.MAX_VALUE), combo.getConid());
        assertEquals("", combo.getLegs().get(0).getConid());
        assertTrue(groups.get(1).getCombos().isEmpty());
        assertTrue(new PortfolioJson.ListSection(1, new JSONObject()).build().isEmpty());
    }

    @Test
    public void escapedTextIsUnescaped() throws Exception {
        ComboLeg leg = leg("{\"ldesc\":\"\\\\u0041BC\"}");
        assertEquals("ABC", leg.getLDesc());
    }

    @Test
    public void aBadExpiryIsLoggedWithoutStoppingTheOtherFields() throws Exception {
        JSONObject json = new JSONObject("{\"expiry\":\"soon\",\"desc\":\"d\",\"contracts\":[{\"conid\":\"5\"}]}");

        ComboContract combo = new PortfolioJson.GroupSection(1, json).build();

        assertEquals(Long.valueOf(Long.MAX_VALUE), combo.getConid());
        assertEquals("d", combo.getDescription());
        assertEquals("5", combo.getLegs().get(0).getConid());
        assertEquals(1, logged.size());
    }

    @Test
    public void buildIsCachedPerSection() throws Exception {
        JSONObject json = new JSONObject("{\"expiries\":[{\"expiry\":1,\"back\":[{\"contracts\":[{\"conid\":\"9\"}]}]}]}");
        PortfolioJson.ListSection list = new PortfolioJson.ListSection(1, json);

        ComboGroup first = list.build().get(0);

        assertSame(first, list.build().get(0));
        assertSame(first.getCombos().get(0).getLegs().get(0),
                list.getItems().get(0).getItems().get(0).getItems().get(0).build());
    }

    private static ComboLeg leg(String json) throws Exception {
        return new PortfolioJson.LeafItem(1, new JSONObject(json)).build();
    }
}
