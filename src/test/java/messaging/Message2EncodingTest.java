package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import common.Logger;
import common.LoggerHolder;
import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum;
import feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum;
import feature.fyi.lib.model.DisclaimerMessage;
import feature.fyi.lib.model.IJSONMessage;
import feature.fyi.lib.model.NoneMessage;
import feature.fyi.lib.model.TopicKey;

public class Message2EncodingTest {
    private int exceptions;

    @Before
    public void installLogger() {
        LoggerHolder.setInstance(new LoggerHolder(new Logger() {
            public void log(String msg) { }
            public void err(String msg) { }
            public void warning(String msg) { }
            public void debug(String msg) { }
            public void logException(Exception ex) { exceptions++; }
        }));
    }

    private static Message2 message() {
        return new Message2(FYIMessageTypeEnum.UPDATE, 3) { };
    }

    @Test
    public void outgoingDisclaimersUseFixOrJsonCodesForTypeAndSubtype() throws Exception {
        TopicKey topic = TopicKey.intern("msgTestCode", "label", "msgTestKey");
        JSONObject request = DisclaimerMessage.createRequest(Arrays.asList(topic))
                .encodeWith(IJSONMessage.EncodeTypeValue.FIX_ECONDING);
        assertEquals(7, request.getInt("T"));
        assertEquals(1, request.getInt("V"));
        JSONObject payload = request.getJSONObject("P");
        assertEquals(7, payload.getInt("ST"));
        assertEquals(1, payload.getJSONArray("IT").length());
        assertEquals("msgTestKey", payload.getJSONArray("IT").getJSONObject(0).getString("TY"));

        JSONObject response = DisclaimerMessage.createResponse().encodeWith(IJSONMessage.EncodeTypeValue.JSON_ENCODING);
        assertEquals("D", response.getString("T"));
        assertEquals("D", response.getJSONObject("P").getString("ST"));
        assertEquals(0, response.getJSONObject("P").getJSONArray("IT").length());

        JSONObject markRead = DisclaimerMessage.createMarkRead(Collections.<TopicKey>emptyList())
                .encodeWith(IJSONMessage.EncodeTypeValue.FIX_ECONDING);
        assertEquals(9, markRead.getJSONObject("P").getInt("ST"));
        assertTrue(markRead.getJSONObject("P").getInt("TT") > 1600000000);
    }

    @Test
    public void encodeToStringEscapesNonAsciiAndDecodesBack() throws Exception {
        NoneMessage item = new NoneMessage(new JSONObject("{\"TX\":\"caf\\u00e9\",\"TY\":\"k\",\"TI\":[1,\"two\"]}"));
        assertEquals("caf\u00e9", item.getText());
        assertEquals(2, item.getArrayOrCreate(FYIFields.TITLE).length());

        String wire = item.encodeToString(IJSONMessage.EncodeTypeValue.JSON_ENCODING);
        assertFalse(wire.contains("\u00e9"));
        assertTrue(wire.contains("\\u00e9"));
        NoneMessage back = new NoneMessage(new JSONObject(wire).getJSONObject("P"));
        assertEquals("caf\u00e9", back.getText());
        assertEquals("two", back.getArrayOrCreate(FYIFields.TITLE).getString(1));
    }

    @Test
    public void fieldDecodingAcceptsTheServersFormsAndSkipsBadValues() throws Exception {
        Message2 m = message();
        m.decodeAll(new JSONObject("{\"H\":\"TRUE\",\"M\":\"1\",\"MO\":\"2\",\"R\":\"false\",\"SL\":\"yes\","
                + "\"N\":\"x\",\"BN\":\"12\",\"TS\":\"9876543210\"}"),
                new MessageField<?>[] { FYIFields.HEADER, FYIFields.MESSAGE, FYIFields.MODIFIER, FYIFields.RESULT,
                        FYIFields.SILENT, FYIFields.NUMBER, FYIFields.BADGE_NUMBER, FYIFields.TIMESTAMP, FYIFields.ENABLED });
        assertTrue(FYIFields.HEADER.getValue(m));
        assertTrue(FYIFields.MESSAGE.getValue(m));
        assertFalse(FYIFields.MODIFIER.getValue(m));
        assertTrue(FYIFields.MODIFIER.isPresentIn(m));
        assertFalse(FYIFields.RESULT.getValue(m));
        assertFalse(FYIFields.SILENT.isPresentIn(m));   // "yes" is neither a flag word nor a number
        assertFalse(FYIFields.NUMBER.isPresentIn(m));
        assertEquals(Integer.MAX_VALUE, (int) FYIFields.NUMBER.getValue(m));
        assertEquals(12, (int) FYIFields.BADGE_NUMBER.getValue(m));
        assertEquals(9876543210L, (long) FYIFields.TIMESTAMP.getValue(m));
        assertFalse(FYIFields.ENABLED.isPresentIn(m));
        assertEquals(2, exceptions);

        // MAX_VALUE is "no value": it neither stores nor clears
        m.putInteger(FYIFields.BADGE_NUMBER, Integer.MAX_VALUE);
        assertEquals(12, (int) FYIFields.BADGE_NUMBER.getValue(m));
        assertEquals("", FYIFields.TEXT.getValue(m));
        assertEquals("", FYIFields.TEXT.getValueOr(m, "dflt"));
    }

    @Test
    public void aStringFieldAndItsIntegerViewAreSeparateKeysAndTheLaterOneIsSent() throws Exception {
        Message2 m = message();
        m.setFixField(FYIFields.STATUS, 26);
        m.setJsonField(FYIFields.STATUS, "S");
        assertSame(FYIFields.STATUS.getIntegerField(), FYIFields.STATUS.getIntegerField());
        assertEquals(26, (int) FYIFields.STATUS.getIntegerField().getValue(m));
        assertEquals("S", FYIFields.STATUS.getValue(m));
        assertEquals("S", m.toJsonObject().getString("S"));
        // with a STATUS string the subtype is decoded within the message's own type
        assertNull(m.getSubtype());
        Message2 sub = new Message2(FYIMessageTypeEnum.SUBSCRIBE, 1) { };
        sub.setJsonField(FYIFields.STATUS, "L");
        assertSame(FYIMessageSubtypeEnum.META_CONFIGURATION, sub.getSubtype());

        m.addToArray(FYIFields.ITEMS, "a");
        m.addToArray(FYIFields.ITEMS, 2);
        m.putCollection(FYIFields.TOOL_IDS, Arrays.asList("oet", "ds"));
        JSONObject json = m.toJsonObject();
        assertEquals("[\"a\",2]", json.getJSONArray("IT").toString());
        assertEquals("[\"oet\",\"ds\"]", json.getJSONArray("TID").toString());
    }
}
