// A plain stand-in for the broker's server (not the real one): the single sign-on of the web apps
// (the session token it issues at login and the SSO server over HTTP that checks it), from its
// in-memory state.
package server;

import app.text.tags.FixTags;

import com.connection.auth2.SingleStepResponseBuilder;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * A user granted web access (WEB_ACCESS, which the app reads as its single sign-on support) gets a
 * session token at login: an "A" with the user in 20297 LOGIN_ID and the token's bytes in hex in
 * 20296 LOGIN_ALIAS, which FixDispatcher.dispatchLogin hands to the login's onSessionData, before
 * the login reply. The login reply names the SSO server ({@link #url}) in 6507 SSO_BASE_URL. The
 * app's SSO request (SsoAuthenticator.requestSsoResult: a form POST with user_name, acct_id,
 * action, and for the single-step one the challenge {"t", "rnd"} and its response, signed with
 * the session token, SingleStepResponseBuilder) is checked against the token issued to that user;
 * a right one gets the web session (the Session element's USERID and XYZAB, a token the stand-in
 * issues and keeps; for a web page's action, ACCESS_TYPE WEB, the Token element with the page's
 * address and that web session), a wrong or unknown one the ERROR element.
 */
public final class SsoJob {
    /** The stand-in's user granted web access. */
    public static final String USER = "webuser";
    public static final String PATH = "/sso/Authenticator";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<BrokerServer, SsoJob> JOBS = new ConcurrentHashMap<>();

    private final HttpPart m_http;
    /** The session tokens issued at login, by user. */
    private final Map<String, BigInteger> m_sessionTokens = new ConcurrentHashMap<>();
    /** The web sessions (XYZAB) issued by the SSO, their user. */
    public final Map<String, String> webSessions = new ConcurrentHashMap<>();

    private SsoJob(InetAddress address) throws IOException {
        m_http = new HttpPart(address, "SSO server", "text/xml", this::handle);
    }

    public static void register(BrokerServer server) {
        try {
            SsoJob job = new SsoJob(server.getAddress());
            JOBS.put(server, job);
            BrokerServer.log("SSO server at " + job.url());
        } catch (IOException e) {
            throw new IllegalStateException("SSO server not started", e);
        }
    }

    public static SsoJob of(BrokerServer server) {
        return JOBS.get(server);
    }

    /** The SSO server, at the address of the stand-in that the farm names. */
    public String url() {
        return m_http.url(PATH);
    }

    /**
     * The login reply with the SSO server's address; for a user granted web access, the session
     * token goes first.
     */
    static Fix withSession(Session session, String user, Fix reply) {
        SsoJob job = of(session.getServer());
        if (job == null) {
            return reply;
        }
        if (LoginJob.USER_FEATURES.getOrDefault(user, "").contains("WEB_ACCESS")) {
            BigInteger token = new BigInteger(160, RANDOM);
            job.m_sessionTokens.put(user.toLowerCase(), token);
            session.send(new Fix("A").put(FixTags.LOGIN_ID_TAG.getId(), user).put(FixTags.LOGIN_ALIAS_TAG.getId(), String.format("%040x", token)));
        }
        return reply.put(FixTags.SSO_BASE_URL.getId(), job.url());
    }

    /** The SSO answer to the form's parameters: the web session, or the ERROR element. */
    String answer(Map<String, String> form) throws Exception {
        String user = form.get("user_name");
        BigInteger token = user == null ? null : m_sessionTokens.get(user);
        if (token == null) {
            return "<ERROR type=\"no session\"/>";
        }
        if (form.get("challenge") == null || form.get("response") == null) {
            return "<ERROR type=\"no challenge\"/>";
        }
        JSONObject challenge = new JSONObject(form.get("challenge"));
        String nonceHex = String.format("%32s", challenge.getString("rnd")).replace(' ', '0');
        byte[] nonce = new byte[nonceHex.length() / 2];
        for (int i = 0; i < nonce.length; i++) {
            nonce[i] = (byte) Integer.parseInt(nonceHex.substring(2 * i, 2 * i + 2), 16);
        }
        BigInteger expected = SingleStepResponseBuilder.build(token, challenge.getLong("t"), nonce);
        if (!expected.equals(new BigInteger(form.get("response"), 16))) {
            return "<ERROR type=\"wrong response\"/>";
        }
        String xyzab = new BigInteger(128, RANDOM).toString(16);
        webSessions.put(xyzab, user);
        if ("WEB".equals(form.get("ACCESS_TYPE"))) {
            // a web page's action (the app's own SSO actions): the page's address with the web session
            String page = url().replace(PATH, "/sso/Login") + "?action=" + URLEncoder.encode(form.get("action"), "UTF-8") + "&TOKEN=" + xyzab;
            return "<Token value=\"" + page.replace("&", "&amp;") + "\"/>";
        }
        return "<Session USERID=\"" + user + "\" XYZAB=\"" + xyzab + "\"/>";
    }

    /** One HTTP/1.1 POST a connection, its form body answered with the SSO's XML. */
    private String handle(HttpPart.Request request) throws Exception {
        Map<String, String> form = HttpPart.form(request.text());
        String reply = answer(form);
        BrokerServer.log("SSO " + form.get("action") + " for " + form.get("user_name") + " -> " + reply);
        return reply;
    }
}
