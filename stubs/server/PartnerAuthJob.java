// A plain stand-in for the broker's server (not the real one): the partner's login service (the
// OAuth and Diffie-Hellman REST login of the app's OauthDhRestAPI), over HTTP, from a small
// in-memory state (authorizations, the codes the partner issued, the agreed session keys).
package server;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The partner's login service at {@link #url()}, the base that the app's OauthDhRestAPI appends
 * its paths to: /authorizations opens an authorization (its id, and the partner app's URL that
 * the user signs in at, a placeholder); the partner app hands the app a code for its signed-in
 * user ({@link #signIn}); /userinfo takes that code once and answers the user with the
 * Diffie-Hellman group, the stand-in's half A and a challenge; /dh/sessions takes the app's half B
 * and its answer to the challenge, which the stand-in checks from the key it agrees on (K, the
 * hash of B^a mod p), and keeps K as the user's session key. The app reaches it through the
 * misc URL auth_server that the farm's conman probe answers ({@link #miscUrls}).
 */
public final class PartnerAuthJob {
    public static final String PATH = "/auth.web/api/v1";
    private static final String ALGORITHM = "SHA-256";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<BrokerServer, PartnerAuthJob> JOBS = new ConcurrentHashMap<>();

    /** One authorization: its user once a code came, the stand-in's secret a and the challenge. */
    static final class Authorization {
        String user;
        BigInteger a;
        BigInteger challenge;
    }

    private final HttpPart m_http;
    private final Map<String, Authorization> m_authorizations = new ConcurrentHashMap<>();
    /** The codes that the partner issued to its signed-in users, each taken once. */
    private final Map<String, String> m_codes = new ConcurrentHashMap<>();
    /** The session keys agreed, by user. */
    public final Map<String, BigInteger> sessionKeys = new ConcurrentHashMap<>();

    private PartnerAuthJob() throws IOException {
        m_http = new HttpPart(InetAddress.getLoopbackAddress(), "partner login service", "application/json", this::handle);
    }

    public static void register(BrokerServer server) {
        try {
            PartnerAuthJob job = new PartnerAuthJob();
            JOBS.put(server, job);
            BrokerServer.log("partner login service at " + job.url());
        } catch (IOException e) {
            throw new IllegalStateException("partner login service not started", e);
        }
    }

    public static PartnerAuthJob of(BrokerServer server) {
        return JOBS.get(server);
    }

    public String url() {
        return "http://127.0.0.1:" + m_http.port() + PATH;
    }

    /** The misc URLs that the conman probe answers beside nossl: the login service's. */
    public static String miscUrls(BrokerServer server) {
        PartnerAuthJob job = of(server);
        return job == null ? "" : "auth_server=" + job.url() + "\n";
    }

    /** The user signs in at the partner's app: the code that app hands this app (its deeplink's tk). */
    public String signIn(String user) {
        String code = new BigInteger(64, RANDOM).toString(16);
        m_codes.put(code, user);
        return code;
    }

    private JSONObject answer(String path, JSONObject request) throws Exception {
        if (path.endsWith("/authorizations")) {
            String id = new BigInteger(64, RANDOM).toString(16);
            m_authorizations.put(id, new Authorization());
            return new JSONObject().put("authorizationId", id).put("providerName", request.optString("providerName"))
                    .put("authorizationUrl", "partnerapp://authorize?authorizationId=" + id);
        }
        Authorization authorization = m_authorizations.get(request.optString("authorizationId"));
        if (authorization == null) {
            return null;
        }
        BigInteger p = new BigInteger(lorvavia.core.DhSession.CryptoParams.modulusHex, 16);
        BigInteger g = new BigInteger(lorvavia.core.DhSession.CryptoParams.generator, 16);
        if (path.endsWith("/userinfo")) {
            authorization.user = m_codes.remove(request.optString("authorizationCode"));
            if (authorization.user == null) {
                return null;
            }
            authorization.a = new BigInteger(256, RANDOM);
            authorization.challenge = new BigInteger(128, RANDOM);
            return new JSONObject().put("userInfo", new JSONObject().put("userName", authorization.user))
                    .put("dhInitParameters", new JSONObject().put("alg", ALGORITHM).put("p", p.toString(16)).put("g", g.toString(16))
                            .put("A", g.modPow(authorization.a, p).toString(16)).put("c", authorization.challenge.toString(16)));
        }
        if (path.endsWith("/dh/sessions") && authorization.a != null && authorization.user.equals(request.optString("userName"))) {
            BigInteger b = new BigInteger(request.optString("B"), 16);
            BigInteger k = hash(b.modPow(authorization.a, p).toByteArray());
            if (!hash(authorization.challenge.toByteArray(), k.toByteArray()).equals(new BigInteger(request.optString("CR"), 16))) {
                return null;
            }
            m_authorizations.remove(request.optString("authorizationId"));
            sessionKeys.put(authorization.user, k);
            return new JSONObject().put("userName", authorization.user);
        }
        return null;
    }

    /** The hash of the numbers' bytes without leading zeros, as a positive number. */
    private static BigInteger hash(byte[]... parts) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
        for (byte[] part : parts) {
            int start = 0;
            while (start < part.length - 1 && part[start] == 0) {
                start++;
            }
            digest.update(part, start, part.length - start);
        }
        return new BigInteger(1, digest.digest());
    }

    /** One HTTP/1.1 POST a connection, its JSON body answered (400 when refused). */
    private String handle(HttpPart.Request request) throws Exception {
        String text = request.text();
        JSONObject reply = answer(request.target, new JSONObject(text.isEmpty() ? "{}" : text));
        BrokerServer.log("partner login service " + request.target + " -> " + reply);
        request.status = reply == null ? "400 Bad Request" : "200 OK";
        return reply == null ? "{\"error\":\"refused\"}" : reply.toString();
    }
}
