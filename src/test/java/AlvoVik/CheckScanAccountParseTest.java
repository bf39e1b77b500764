package AlvoVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

import AlvoVik.TransactionData.TransactionState.TransactionStateType;

public class CheckScanAccountParseTest {
    private static final String ACCOUNT = "{\"acct_id\":\"A1\",\"ib_acct_id\":\"U9\",\"routing_num\":\"021\",\"days_back\":30,"
            + "\"request_list\":[{\"request_id\":11,\"state\":\"PENDING\",\"state_msg\":\"wait\",\"amount\":\"12.5\",\"currency\":\"EUR\","
            + "\"from_bank\":\"B\",\"request_date\":1600000000,\"update_deadline\":1600000500,\"update_allowed\":true,\"update_required\":false,"
            + "\"aggr_list\":[{\"request_id\":12,\"state\":\"CONFIRMED\",\"amount\":\"2\"},{\"request_id\":13}]}],"
            + "\"dd_request_list\":[{\"request_id\":99}],"
            + "\"dd_enrolled\":true,\"enrolled\":false,\"cs_enabled\":true,"
            + "\"cs_request_list\":[{\"request_id\":21,\"state\":\"REJECTED\",\"amount\":\"100\",\"request_date\":5,\"check_number\":\"77\"},{}]}";

    @Test
    public void bothSectionsAreParsedWithTheirPrecedenceRulesAndSentinels() throws Exception {
        CheckScanAccount account = CheckScanAccount.parse(new JSONObject(ACCOUNT));
        assertEquals("A1", account.accountId);
        assertEquals("U9", account.ibAccountId);
        assertEquals(30, account.days);
        assertTrue(account.ddEnrolled);          // dd_enrolled beats the older "enrolled"
        assertTrue(account.csEnrolled);
        assertEquals(1, account.ddList.length);  // request_list beats dd_request_list

        CheckRequestSummary dd = account.ddList[0];
        assertEquals(11, dd.requestId);
        assertSame(TransactionStateType.PENDING, dd.state.getType());
        assertEquals("wait", dd.state.getMessage());
        assertEquals(12.5f, dd.amount, 0f);
        assertEquals("EUR", dd.currency);
        assertEquals(1600000000000L, dd.requestDate);
        assertEquals(1600000500000L, dd.updateDeadline);
        assertEquals(Boolean.TRUE, dd.updateAllowed);
        assertEquals(Boolean.FALSE, dd.updateRequired);
        assertNull(dd.allowAuthAction);
        assertEquals(2, dd.aggregates.size());
        assertSame(TransactionStateType.CONFIRMED, dd.aggregates.get(0).state.getType());
        CheckRequestSummary bare = dd.aggregates.get(1);
        assertNull(bare.state);
        assertNull(bare.amount);
        assertEquals(-1, bare.requestDate);

        assertEquals(2, account.csList.length);
        CheckRequest check = account.csList[0];
        assertSame(TransactionStateType.REJECTED, check.state.getType());
        assertEquals(5000, check.requestDate);
        assertEquals("USD", check.currency);
        assertEquals("77", check.checkNumber);
        CheckRequest empty = account.csList[1];
        assertEquals(-1, empty.requestId);
        assertNull(empty.routingNumber);
    }

    @Test
    public void flagsSelectTheSectionsAndOlderKeysAreFallbacks() throws Exception {
        JSONObject old = new JSONObject("{\"dd_request_list\":[{\"request_id\":1},{\"request_id\":2}],\"enrolled\":true,"
                + "\"cs_enabled\":true,\"cs_request_list\":[{}]}");
        CheckScanAccount ddOnly = CheckScanAccount.parseWithFlags(old, 1);
        assertEquals(2, ddOnly.ddList.length);
        assertTrue(ddOnly.ddEnrolled);
        assertNull(ddOnly.csList);
        assertFalse(ddOnly.csEnrolled);
        assertEquals(Integer.MAX_VALUE, ddOnly.days);

        CheckScanAccount csOnly = CheckScanAccount.parseWithFlags(old, 2);
        assertNull(csOnly.ddList);
        assertFalse(csOnly.ddEnrolled);
        assertEquals(1, csOnly.csList.length);
        assertTrue(csOnly.csEnrolled);
    }

    @Test
    public void summariesRejectUnknownStatesAndRedactMoneyOutsideTestMode() throws Exception {
        assertNull(CheckRequestSummary.parse(""));
        assertNull(CheckRequestSummary.parse(null));
        try {
            CheckRequestSummary.parse("{\"state\":\"pending\"}");
            fail("state codes are case-sensitive");
        } catch (TransactionStateType.UnknownTransactionStateTypeException expected) {
            assertTrue(expected.getMessage().endsWith(": pending"));
        }
        assertNull(CheckRequestSummary.getOptionalBoolean(new JSONObject("{\"f\":\"maybe\"}"), "f"));
        assertNull(CheckRequestSummary.getOptionalBoolean(new JSONObject("{}"), "f"));

        CheckRequestSummary s = CheckRequestSummary.parse("{\"request_id\":5,\"amount\":\"9.75\",\"currency\":\"CHF\",\"from_bank\":\"Secret Bank\",\"state\":\"AFFIRMED\"}");
        boolean saved = AlvoVikClient.testMode;
        try {
            AlvoVikClient.testMode = false;
            String redacted = s.toString();
            assertFalse(redacted.contains("9.75"));
            assertFalse(redacted.contains("CHF"));
            assertFalse(redacted.contains("Secret Bank"));
            assertTrue(redacted.contains("STATE: AFFIRMED"));
            AlvoVikClient.testMode = true;
            assertTrue(s.toString().contains("Secret Bank"));
        } finally {
            AlvoVikClient.testMode = saved;
        }
    }
}
