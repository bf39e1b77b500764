package lorvavia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import AlvoVik.IPlatformAccessor;

public class RequestTextHelpersTest {
    @Test
    public void queryValuesAreFormEncodedAndEmptyOnesVanish() {
        assertEquals("a+b%26c%3Dd%C3%A9", Account.urlEncode("a b&c=d\u00e9"));
        assertEquals("", Account.urlEncode(null));
        assertEquals("", Account.urlEncode(""));
        String request = "ACTION=X&H=" + Account.urlEncode("k=v&y");
        assertEquals(2, request.split("&").length);
    }

    @Test
    public void jsonpRepliesAreUnwrappedAndBadJsonIsLogged() {
        assertEquals("{\"a\":1}", Account.unwrapJsonp("nfoo({\"a\":1});"));
        assertEquals("{\"a\":1}", Account.unwrapJsonp("{\"a\":1}"));
        assertEquals("plain", Account.unwrapJsonp("plain"));
        assertNull(Account.unwrapJsonp(""));
        assertNull(Account.unwrapJsonp(null));

        final List<String> logged = new ArrayList<>();
        IPlatformAccessor accessor = (IPlatformAccessor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IPlatformAccessor.class }, (proxy, method, args) -> {
                    if (method.getName().equals("logException")) {
                        logged.add((String) args[1]);
                    }
                    return null;
                });
        assertEquals("v", Account.getJsonValue("{\"k\":\"v\"}", "k", accessor));
        assertNull(Account.getJsonValue("{\"k\":\"v\"}", "z", accessor));
        assertTrue(Account.jsonPropExists("{\"k\":null}", "k", accessor));
        assertTrue(logged.isEmpty());
        assertNull(Account.getJsonValue("not json", "k", accessor));
        assertFalse(Account.jsonPropExists("<html>", "k", accessor));
        assertEquals(2, logged.size());
    }

    @Test
    public void hostsAreMaskedUpToTheirFirstDotAndRandomCodesHaveEightDigits() {
        assertEquals("*****.example.com", CellHolder.maskFirstLabel("login.example.com"));
        assertEquals("", CellHolder.maskFirstLabel("localhost"));
        assertEquals("", CellHolder.maskFirstLabel(".example.com"));
        assertNull(CellHolder.maskFirstLabel(null));
        for (int i = 0; i < 50; i++) {
            assertTrue(CellHolder.randomDigits().matches("[1-9][0-9]{7}"));
        }
        assertFalse(CellHolder.isNonEmpty(""));
        assertTrue(CellHolder.isNonEmpty(" "));
    }
}
