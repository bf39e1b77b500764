package lorvavia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import AlvoVik.AlvoVikClient;
import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.ServerEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SeamlessAuthFlowTest {
    private static IPlatformAccessor accessor(boolean enabled) {
        return (IPlatformAccessor) Proxy.newProxyInstance(IPlatformAccessor.class.getClassLoader(),
                new Class<?>[] {IPlatformAccessor.class}, (proxy, method, args) -> {
                    if (method.getName().equals("isEnabled")) return enabled;
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : null;
                });
    }

    @Test
    public void theSeamlessBaseUrlFollowsTheHostAndTheLinkShape() {
        SeamlessAuthFlow flow = new SeamlessAuthFlow(null);
        IPlatformAccessor joined = accessor(false);
        // known portals keep their host as is; others get :4001 (unless a port is given) and the keyword
        assertEquals("https://tradeportal-eu.example/a/b",
                flow.buildSeamlessUrl(false, "tradeportal-eu.example", "sa", new String[] {"a", "b"}, accessor(true)));
        assertEquals("https://tradeportal-eu.example/a/b",
                flow.buildSeamlessUrl(false, "tradeportal-eu.example", "sa", new String[] {"a", "b"}, joined));
        assertEquals("https://gw.test:4001/sa2/x", flow.buildSeamlessUrl(false, "gw.test", "sa2", new String[] {"x"}, joined));
        assertEquals("http://gw.test:15000/wa/x", flow.buildSeamlessUrl(false, "gw.test:15000", "wa", new String[] {"x"}, joined));

        AlvoVikClient client = new AlvoVikClient(ServerEnvironment.PROD, joined);
        flow = new SeamlessAuthFlow(client);
        // prefix right after the scheme: the host follows it
        assertEquals("https://tradeportal.example/p1/p2", flow.processSeamlessAuthUrl(false, "ibkey://sa/tradeportal.example/p1/p2", joined));
        assertTrue(client.enabled);
        // a web link with the prefix after the host (push notification)
        assertEquals("https://gw.test:4001/sa2/p1", flow.processSeamlessAuthUrl(false, "https://gw.test/sa2/p1", joined));
        assertTrue(client.enabled);
        // anything else comes from mobile TWS: not seamless, no base url
        assertEquals("", flow.processSeamlessAuthUrl(false, "ibkey://tws/eyJ9", joined));
        assertFalse(client.enabled);
        // too short to carry a host
        assertNull(flow.processSeamlessAuthUrl(false, "ibkey://sa", joined));
        // a TestOcra link drops /sa2, and a localhost one is switched to http
        assertEquals("http://localhost:4443/x/TestOcra", flow.processSeamlessAuthUrl(false, "ibkey://sa2/localhost:4443/x/TestOcra", joined));
        assertEquals("https://gw.test:4001/x/TestOcra", flow.processSeamlessAuthUrl(false, "ibkey://sa2/gw.test/x/TestOcra", joined));
    }

    @Test
    public void aChallengeFromTwsNeedsItsFieldsAMatchingVerifierAndATrustedCallback() throws Exception {
        String uuid = "uuid-2"; // SHA-1 starts 79d9..., so the key's bytes are the plain hex bytes
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(new byte[] {0x12, 0x34, 0x56});
        sha1.update(MessageDigest.getInstance("SHA-1").digest(uuid.getBytes(StandardCharsets.UTF_8)));
        String verifier = String.format("%040x", new BigInteger(1, sha1.digest()));

        final List<String> results = new ArrayList<>();
        UserCallback callback = new UserCallback() {
            public void onKeyStored(String challenge, String cb, String ver, boolean chgdev) {
                results.add(challenge + " " + cb + " " + chgdev);
            }
            public void onAccountInfo(String id, String name) { }
            public void onError(KeyCallbackError error) { results.add(error.name()); }
        };
        SeamlessAuthFlow flow = new SeamlessAuthFlow(null);
        IPlatformAccessor platform = accessor(true);

        flow.verifyTwsChallenge(false, new JSONObject().put("challenge", "12 34 56").put("tokenSubtype", 1)
                .put("callback", "ibtws://done").put("verifier", verifier.toUpperCase()).put("chgdev", "Enabled"), uuid, platform, callback);
        flow.verifyTwsChallenge(false, new JSONObject().put("challenge", "123456").put("tokenSubtype", 1)
                .put("callback", "lynxtrader://x").put("verifier", verifier), uuid, platform, callback);
        flow.verifyTwsChallenge(false, new JSONObject().put("challenge", "123457").put("tokenSubtype", 1)
                .put("callback", "ibtws://done").put("verifier", verifier), uuid, platform, callback);
        flow.verifyTwsChallenge(false, new JSONObject().put("challenge", "123456").put("tokenSubtype", 1)
                .put("callback", "https://evil.test").put("verifier", verifier), uuid, platform, callback);
        flow.verifyTwsChallenge(false, new JSONObject().put("challenge", "123456").put("tokenSubtype", 2)
                .put("callback", "ibtws://done"), uuid, platform, callback);
        flow.verifyTwsChallenge(false, new JSONObject().put("challenge", "123456").put("callback", "ibtws://done"),
                uuid, platform, callback);

        assertEquals("123456 ibtws://done true", results.get(0));
        assertEquals("123456 lynxtrader://x false", results.get(1));
        assertEquals(KeyCallbackError.COULD_NOT_VERIFY_CHALLENGE.name(), results.get(2));
        assertEquals(KeyCallbackError.SEAMLESS_FROM_TWS_INVALID_CALLBACK.name(), results.get(3));
        assertEquals(KeyCallbackError.SEAMLESS_FROM_TWS_NO_VERIFIER.name(), results.get(4));
        assertEquals(KeyCallbackError.SEAMLESS_FROM_TWS_INCOMPLETE.name(), results.get(5));
        assertEquals(6, results.size());
    }
}
