// A plain stand-in for the broker's server (not the real one): the master account of a user who may refer friends,
// the REST API's link and its referral code request, from its in-memory state.
package server;

import app.text.tags.FixTags;

import com.connection.fix.FixUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Friend referral (Global Trader's menu entry, LaunchConfig) is offered to a user with a master
 * account: AllocationDataHolder.getFirstAccount, an account whose allocation id holds the
 * allocation's parent id (AllocationDataHolder.createAccount). The flat allocation that LoginJob
 * sends gives no allocation ids, so no account is a master. For its user USER the stand-in sends
 * the accounts as one account-type set instead (a group under 20231 GROUP_TAG, as
 * AllocationDetailsHolder reads it: 20640 type 'A', 20639 the accounts' allocation ids, 20636 the
 * accounts, 20637 their codes), each account's allocation id its own id, with the primary account's
 * id as the parent (20379 PARENT_ALLOCATION_ID): the primary account is the master.
 * <p>
 * A share on the referral screen asks the session's REST API for the master account's referral
 * code (app/referral/ReferralCodeRequest: a POST to the REST API's link, "rest_api" of the links
 * request, plus the README's placeholder path referral/code, with the JSON body {"account": ...}
 * and the web session that the SSO gave, X-USERID and X-XYZAB). The stand-in names its own HTTP
 * server as the link; a request whose web session SsoJob issued to USER, for USER's master
 * account, gets {"referralCode": ...}, the code the stand-in issued that account (made at its
 * first request and kept); any other gets 401 or 403.
 */
public final class ReferralJob {
    /** The stand-in's user who holds a master account. */
    public static final String USER = "referrer";
    public static final String PATH = "/referral/code";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<BrokerServer, ReferralJob> JOBS = new ConcurrentHashMap<>();

    private final BrokerServer m_server;
    private final HttpPart m_http;
    /** The referral codes issued, by account. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();

    static {
        // the referrer holds Impact's referral A/B feature: the login's A/B features then change, and
        // the app, told they are ready (FeaturesHelper.whenFeaturesReady), asks for the REST API's link
        AbFeaturesJob.USER_FEATURES.put(USER, "IMPACT_REFER_FRIEND");
    }

    private ReferralJob(BrokerServer server) throws IOException {
        m_server = server;
        m_http = new HttpPart(server.getAddress(), "REST API", "application/json", this::handle);
    }

    public static void register(BrokerServer server) {
        try {
            JOBS.put(server, new ReferralJob(server));
        } catch (IOException e) {
            throw new IllegalStateException("REST API not started", e);
        }
    }

    public static ReferralJob of(BrokerServer server) {
        return JOBS.get(server);
    }

    /** The REST API's base URL, at the address of the stand-in that the farm names. */
    public String url() {
        return m_http.url("/");
    }

    /** The links request for the REST API's link alone ("rest_api"), answered with url(). */
    static boolean onLinks(Session session, Fix request) {
        ReferralJob job = of(session.getServer());
        return HttpPart.onLink(session, request, "rest_api", job == null ? null : job.m_http, "/");
    }

    /** The HTTP status and body that answer a request to this path with these headers and body. */
    Object[] answer(String path, Map<String, String> headers, String body) throws org.json.JSONException {
        if (!PATH.equals(path)) {
            return new Object[] {404, "{}"};
        }
        SsoJob sso = SsoJob.of(m_server);
        String user = sso == null ? null : sso.webSessions.get(headers.getOrDefault("x-xyzab", ""));
        if (user == null || !user.equals(headers.get("x-userid"))) {
            return new Object[] {401, "{}"};
        }
        String account = new JSONObject(body).optString("account");
        if (!USER.equals(user) || !account.equals(m_server.getState().getAccounts().get(0).getId())) {
            return new Object[] {403, "{}"};
        }
        String code = codes.computeIfAbsent(account, a -> new BigInteger(40, RANDOM).toString(36).toUpperCase());
        return new Object[] {200, new JSONObject().put("referralCode", code).toString()};
    }

    /** One HTTP/1.1 request a connection, answered with JSON. */
    private String handle(HttpPart.Request request) throws Exception {
        String body = request.text();
        Object[] reply = answer(request.target, request.headers, body.isEmpty() ? "{}" : body);
        BrokerServer.log("REST " + request.method + " " + request.target + " " + body + " -> " + reply[0] + " " + reply[1]);
        request.status = reply[0] + " " + (reply[0].equals(200) ? "OK" : "Refused");
        return (String) reply[1];
    }

    /** The allocation message, with the master account's set for USER (the set goes last: a group runs to the message's end). */
    static Fix withMaster(String user, Fix message, List<Account> accounts, String primary) {
        if (!USER.equals(user)) {
            return message;
        }
        List<String> ids = accounts.stream().map(Account::getId).collect(Collectors.toList());
        return message.put(FixTags.PARENT_ALLOCATION_ID.getId(), primary)
                .put(FixTags.GROUP_TAG.getId(), "A")
                .put(FixTags.allocationType.getId(), "A")
                .put(FixTags.allocationId.getId(), String.join(";", ids))
                .put(FixTags.accountIds.getId(), String.join(";", ids))
                .put(FixTags.accountName.getId(), String.join(FixUtils.RS_STRING, ids));
    }
}
