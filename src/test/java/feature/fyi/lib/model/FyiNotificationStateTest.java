package feature.fyi.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import common.Logger;
import common.LoggerHolder;

public class FyiNotificationStateTest {
    @Before
    public void installLogger() {
        LoggerHolder.setInstance(new LoggerHolder(new Logger() {
            public void log(String msg) { }
            public void err(String msg) { }
            public void warning(String msg) { }
            public void debug(String msg) { }
            public void logException(Exception ex) { }
        }));
    }

    private static FYINotification note(String id, long time, String summary, String description, boolean read) {
        return new FYINotification(1, new KeyReference("cat"), id, new Date(time), summary, description, read, "l", false);
    }

    @Test
    public void anUpdateMergesOnlyNonEmptyTextsOfTheSameIdAndReportsAChange() {
        FYINotification stored = note("n1", 1000, "old", "desc", false);

        assertFalse(stored.updateFrom(note("n2", 1000, "new", "desc", false)));
        assertFalse(stored.updateFrom(note("n1", 1000, "", null, false)));
        assertEquals("old", stored.getSummary());
        assertEquals("desc", stored.getDescription());
        assertFalse(stored.updateFrom(null));

        assertTrue(stored.updateFrom(note("n1", 1000, "new", "", false)));
        assertEquals("new", stored.getSummary());
        assertEquals("desc", stored.getDescription());

        assertTrue(stored.updateFrom(note("n1", 1000, "new", "desc", true)));
        assertTrue(stored.isRead());
        assertFalse(stored.updateFrom(stored.clone()));

        // a later date from the server (seconds * 1000) is taken, whatever its low 32 bits
        assertTrue(stored.updateFrom(note("n1", 1700000000000L, "new", "desc", true)));
        assertEquals(1700000000000L, stored.getDate().getTime());
    }

    @Test
    public void dateOrderBreaksTiesByTextAgainstTheDateDirection() {
        FYINotification early = note("a", 1000, "s", "d", false);
        FYINotification late = note("b", 2000, "s", "d", false);
        FYINotification lateZ = note("c", 2000, "z", "d", false);
        List<FYINotification> list = new ArrayList<>(Arrays.asList(late, lateZ, early));

        Collections.sort(list, FYINotification.ascendingByDate);
        assertEquals(Arrays.asList(early, lateZ, late), list);
        Collections.sort(list, FYINotification.descendingByDate);
        assertEquals(Arrays.asList(late, lateZ, early), list);
        assertEquals(0, FYINotification.ascendingByDate.compare(late, note("b", 5, "x", "y", true)));
        assertEquals(late, note("b", 5, "x", "y", true));
        assertFalse(note(null, 5, "x", "y", true).equals(note(null, 5, "x", "y", true)));
    }

    @Test
    public void disclaimersFromTheServerAreCachedPerTopicAndCollectedForAllKnownKeys() throws Exception {
        TopicKey a = TopicKey.intern("storeTestA", "A", "ka");
        TopicKey b = TopicKey.intern("storeTestB", "B", "kb");
        TopicKey c = TopicKey.intern("storeTestC", "C", "kc");
        DisclaimerMessage received = new DisclaimerMessage(3, new JSONObject(
                "{\"S\":\"D\",\"IT\":[{\"TY\":\"storeTestA\",\"TX\":\"text A\"},{\"TY\":\"storeTestB\",\"TX\":\"text B\"}]}"));
        assertEquals(Arrays.asList(a, b), received.getItemTypes());

        NotificationStore<Object> store = new NotificationStore<>(null);
        assertFalse(store.containsAllDisclaimers(Collections.<TopicKey>emptyList()));
        store.cacheDisclaimers(received);
        assertTrue(store.containsAllDisclaimers(Arrays.asList(b, a)));
        assertFalse(store.containsAllDisclaimers(Arrays.asList(a, c)));

        DisclaimerMessage collected = store.collectDisclaimers(Arrays.asList(c, b));
        assertEquals(1, collected.getItems().size());
        assertEquals("text B", collected.getItems().get(0).getText());
        assertEquals("D", collected.encodeWith(IJSONMessage.EncodeTypeValue.JSON_ENCODING).getString("T"));
        assertEquals(null, store.getLatestKey());
    }
}
