package feature.fyi.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import common.Logger;
import common.LoggerHolder;
import feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum;
import feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum;
import messaging.MessageTypeKey;

/** FYIMessageHandler as the engine uses it: raw server JSON in, one callback out. */
public class FyiMessageRoutingTest {
    private final List<String> calls = new ArrayList<>();
    private NotificationListMessage notifications;
    private DeliveryPreferencesMessage.DeliveryPreferencesResponse prefs;
    private FYIMessageHandler<String> handler;

    @Before
    public void setUp() {
        LoggerHolder.setInstance(new LoggerHolder(new Logger() {
            public void log(String msg) { }
            public void err(String msg) { }
            public void warning(String msg) { }
            public void debug(String msg) { }
            public void logException(Exception ex) { }
        }));
        handler = new FYIMessageHandler<>(new NotificationHandler<String>() {
            public void onReply(MessageTypeKey type, int id, String token) { calls.add("reply " + type.jsonValue() + " " + id + " " + token); }
            public void onReplyError(MessageTypeKey type, int id, String message, String token) {
                calls.add("error " + type.jsonValue() + " " + id + " " + (message.startsWith("json message handler") ? "handler" : message));
            }
            public void onNotifications(NotificationListMessage n, String token) { notifications = n; calls.add("notifications"); }
            public void onUserConfig(NotificationListResponse r, String token) { calls.add("userConfig"); }
            public void onUserTypeConfig(UserTypeConfigurationRequest r, String token) { calls.add("userTypeConfig"); }
            public void onMetaConfig(ResponderMessage r, String token) { calls.add("metaConfig"); }
            public void onBadgeNumber(NotificationListMessage.BadgeNumberMessage m, String token) { calls.add("badge " + m.getCount()); }
            public void onUpdate(NotificationMessage2.UpdateNotificationMessage m, String token) { calls.add("update"); }
            public void onDisclaimer(DisclaimerMessage m, String token) { calls.add("disclaimer " + m.getItems().size()); }
            public void onDeliveryPrefsResponse(DeliveryPreferencesMessage.DeliveryPreferencesResponse m) { prefs = m; calls.add("prefs"); }
            public void onHtml(HtmlMessage m, String o) { calls.add("html"); }
        });
    }

    private void handle(String json) throws Exception {
        handler.handle(new JSONObject(json), "tok");
    }

    @Test
    public void aNotificationListIsDecodedIntoNotifications() throws Exception {
        handle("{\"V\":2,\"T\":\"N\",\"P\":{\"BN\":\"4\",\"MO\":\"true\",\"E\":["
                + "{\"ID\":\"n1\",\"D\":\"1700000000\",\"MS\":\"Fill\",\"MD\":\"Bought 10\",\"R\":\"1\",\"I\":\"lbl\",\"HT\":\"false\"},"
                + "{\"ID\":\"n2\",\"MS\":\"Alert\",\"R\":\"0\"}]}}");

        assertEquals("[notifications]", calls.toString());
        assertEquals(4, (int) notifications.getCount());
        assertEquals(IFYINotificationListener.NotficationTypeUpdate.MORE, notifications.getUpdateType());
        List<FYINotification> list = notifications.toNotifications();
        assertEquals(2, list.size());
        FYINotification first = list.get(0);
        assertEquals("n1", first.getNotificationId());
        assertEquals(1700000000000L, first.getDate().getTime());
        assertEquals("Fill", first.getSummary());
        assertEquals("Bought 10", first.getDescription());
        assertTrue(first.isRead());
        assertFalse(first.isArchived());
        assertEquals(2, first.getPriority());
        assertFalse(list.get(1).isRead());
        assertNull(list.get(1).getDate());   // no "D": no date
    }

    @Test
    public void aSubtypesFixValueRoutesToItsParentAndAResponseSurvivesReEncoding() throws Exception {
        // 27 is no message type, only DELIVERY_PREFS_RESPONSE's fix value
        handle("{\"V\":1,\"T\":\"27\",\"P\":{\"IT\":[{\"PID\":\"p1\",\"UID\":\"u1\",\"NM\":\"Phone\",\"EN\":1},"
                + "{\"PID\":\"p2\",\"NM\":\"Tablet\",\"EN\":false}]}}");
        assertEquals("[prefs]", calls.toString());
        assertEquals(2, prefs.getDevices().size());
        DeliveryPreferencesMessage.DeliveryMobilePreference phone = (DeliveryPreferencesMessage.DeliveryMobilePreference) prefs.getDevices().get(0);
        assertEquals("p1", phone.getPreferenceId());
        assertEquals("u1", phone.getUniqueKey());
        assertEquals("Phone", phone.getName());
        assertTrue(phone.isEnabled());
        assertFalse(prefs.getDevices().get(1).isEnabled());

        JSONObject encoded = prefs.encodeWith(IJSONMessage.EncodeTypeValue.JSON_ENCODING);
        assertEquals("P", encoded.getString("T"));
        calls.clear();
        DeliveryPreferencesMessage.DeliveryPreferencesResponse first = prefs;
        handler.handle(encoded, "tok");
        assertEquals("[prefs]", calls.toString());
        assertEquals(first.getDevices(), prefs.getDevices());
        assertEquals("Tablet", prefs.getDevices().get(1).getName());
        assertFalse(prefs.getDevices().get(1).isEnabled());
    }

    @Test
    public void okAndErrorFlagsWinOverThePayloadAndBadInputIsReportedAsAnError() throws Exception {
        handle("{\"V\":5,\"T\":\"S\",\"OK\":\"1\",\"P\":{\"S\":\"24\"}}");
        handle("{\"V\":6,\"T\":\"M\",\"ER\":\"boom\"}");
        handle("{\"V\":7,\"T\":\"BN\",\"P\":{\"BN\":\"3\"}}");
        handle("{\"V\":8,\"T\":\"D\",\"P\":{\"IT\":[{\"TY\":\"x\"}]}}");
        handle("{\"T\":\"N\",\"P\":{}}");          // no version
        handle("{\"V\":1,\"T\":\"Z\"}");            // unknown type
        handle("{\"V\":1,\"T\":\"A\",\"P\":{}}");   // a type nobody registered
        handle("{\"V\":1}");                        // no type at all

        assertEquals("reply R 5 tok", calls.get(0)); // 24 is the alternate fix value of USER_CONFIGURATION_REQUEST
        assertEquals("error M 6 boom", calls.get(1));
        assertEquals("badge 3", calls.get(2));
        assertEquals("disclaimer 1", calls.get(3));
        assertEquals("error   1 handler", calls.get(4));
        assertEquals("error   1 handler", calls.get(5));
        assertEquals("error   1 handler", calls.get(6));
        assertTrue(calls.get(7).startsWith("error   1 "));
        assertEquals(8, calls.size());
    }

    @Test
    public void subtypesDecodeByJsonCodeWithinTheParentOrByFixValue() {
        assertSame(FYIMessageSubtypeEnum.USER_TYPE_CONFIGURATION_REQUEST, FYIMessageSubtypeEnum.decodeType(FYIMessageTypeEnum.SUBSCRIBE, "RT"));
        assertSame(FYIMessageSubtypeEnum.USER_CONFIGURATION_REQUEST, FYIMessageSubtypeEnum.decodeType(FYIMessageTypeEnum.SUBSCRIBE, "R"));
        assertSame(FYIMessageSubtypeEnum.REQUEST_DISCLAIMER, FYIMessageSubtypeEnum.decodeType(FYIMessageTypeEnum.DISCLAIMER, "R"));
        assertSame(FYIMessageSubtypeEnum.DELIVERY_PREFS_RESPONSE, FYIMessageSubtypeEnum.decodeType(FYIMessageTypeEnum.DISCLAIMER, "27"));
        assertNull(FYIMessageSubtypeEnum.decodeType(FYIMessageTypeEnum.HTML, "R"));
        assertNull(FYIMessageSubtypeEnum.decodeType(FYIMessageTypeEnum.SUBSCRIBE, ""));
        assertNull(FYIMessageSubtypeEnum.decodeType(FYIMessageTypeEnum.SUBSCRIBE, "12a"));
        assertNull(FYIMessageSubtypeEnum.decodeFromFixType("x"));
        assertSame(FYIMessageTypeEnum.SUBSCRIBE_NS, FYIMessageTypeEnum.decodeType("14"));
        assertSame(FYIMessageTypeEnum.HTMLR, FYIMessageTypeEnum.decodeType("HR"));
        assertNull(FYIMessageTypeEnum.decodeType("Q"));
    }
}
