package AlvoVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lorvavia.core.KeyDerivedCallback;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DirectDebitsApiResponseTest {
    private final boolean testMode = AlvoVikClient.testMode;
    private final List<String> calls = new ArrayList<>();

    private final IPlatformAccessor platform = (IPlatformAccessor) Proxy.newProxyInstance(
            IPlatformAccessor.class.getClassLoader(), new Class<?>[] {IPlatformAccessor.class}, (proxy, method, args) -> {
                if (method.getName().equals("getBytes")) return ((String) args[0]).getBytes(StandardCharsets.UTF_8);
                Class<?> type = method.getReturnType();
                return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : null;
            });

    private final DirectDebitsApi api = new DirectDebitsApi(new AlvoVikClient(ServerEnvironment.PROD, platform));

    private final KeyDerivedCallback callback = new KeyDerivedCallback() {
        public void onKeyDerived(CheckRequest request, byte[] front, byte[] back) {
            calls.add(request.requestId + " " + request.state + " " + request.checkNumber + " "
                    + (front == null ? null : new String(front, StandardCharsets.UTF_8)) + " "
                    + (back == null ? null : new String(back, StandardCharsets.UTF_8)));
        }
        public void onError(KeyCallbackError error) { calls.add(error.name()); }
    };

    @After
    public void restoreTestMode() {
        AlvoVikClient.testMode = testMode;
    }

    @Test
    public void amountsCurrenciesBanksAndListsAreRedactedBeforeLogging() throws Exception {
        AlvoVikClient.testMode = false;
        String list = "{\"code\":0,\"result\":[{\"request_id\":1,\"amount\":\"5\",\"currency\":\"USD\",\"from_bank\":\"B\","
                + "\"aggr_list\":[{\"amount\":\"1\"}]},{\"request_id\":2,\"state\":\"PENDING\"}]}";
        JSONObject redacted = new JSONObject(api.redactTransactionListResponse(list));
        JSONObject first = redacted.getJSONArray("result").getJSONObject(0);
        assertEquals("<redacted>", first.getString("amount"));
        assertEquals("<redacted>", first.getString("currency"));
        assertEquals("<redacted>", first.getString("from_bank"));
        assertEquals("<redacted>", first.getString("aggr_list"));
        assertEquals(1, first.getInt("request_id"));
        JSONObject second = redacted.getJSONArray("result").getJSONObject(1);
        assertFalse(second.has("amount"));                 // nothing is added
        assertEquals("PENDING", second.getString("state"));

        JSONObject single = new JSONObject(api.redactDirectDebitResponse(
                "{\"result\":{\"request_list\":[1],\"transaction_list\":[2],\"aggr_list_html_base64\":\"x\",\"request_id\":3}}"));
        assertEquals("<redacted>", single.getJSONObject("result").getString("request_list"));
        assertEquals("<redacted>", single.getJSONObject("result").getString("transaction_list"));
        assertEquals("<redacted>", single.getJSONObject("result").getString("aggr_list_html_base64"));
        assertEquals(3, single.getJSONObject("result").getInt("request_id"));

        // an unparsable body never reaches the log; a null one stays null
        assertEquals("redactDDArrayResponse JSONException", api.redactTransactionListResponse("<html>5 USD</html>"));
        assertEquals("redactDDResponse JSONException", api.redactDirectDebitResponse("<html>"));
        assertNull(api.redactDirectDebitResponse(null));

        AlvoVikClient.testMode = true;                     // test builds log the body as is
        assertEquals(list, api.redactTransactionListResponse(list));
    }

    @Test
    public void checkImagesNeedACleanReplyWithAResultAndAKnownState() {
        api.parseCheckImagesResponse("{\"code\":0,\"result\":{\"request_id\":7,\"state\":\"CONFIRMED\",\"check_number\":\"101\","
                + "\"base64_front_image\":\"FRONT\",\"base64_back_image\":\"\"}}", callback);
        api.parseCheckImagesResponse("{\"code\":0,\"result\":{\"request_id\":8,\"base64_back_image\":\"BACK\"}}", callback);
        api.parseCheckImagesResponse("{\"code\":0,\"error\":\"denied\",\"result\":{}}", callback);
        api.parseCheckImagesResponse("{\"code\":3,\"result\":{}}", callback);
        api.parseCheckImagesResponse("{\"result\":{}}", callback);            // no code counts as failure
        api.parseCheckImagesResponse("{\"code\":0,\"result\":\"none\"}", callback);
        api.parseCheckImagesResponse("{\"code\":0,\"result\":{\"state\":\"pending\"}}", callback);
        api.parseCheckImagesResponse("not json", callback);

        assertEquals("7 CONFIRMED 101 FRONT null", calls.get(0));
        assertEquals("8 null null null BACK", calls.get(1));
        for (int i = 2; i < 8; i++) {
            assertEquals(KeyCallbackError.ERROR.name(), calls.get(i));
        }
        assertEquals(8, calls.size());
    }
}
