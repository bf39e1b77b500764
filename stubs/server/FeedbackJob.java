// A plain stand-in for the broker's server (not the real one): the feedback service (its link and
// the HTTP service that takes the user's feedback), from its in-memory state.
package server;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The feedback service's link ("B" with 20283 LINK_SUBTYPE feedback_rest, as FeedbackLogic asks
 * for it) is answered with this HTTP service's address (20474 result, 20283 the key, 20285 the URL).
 * The feedback (FeedbackRequestTask: a POST of the report's JSON, {"data": {summary, detail,
 * custAcct, ...}}, with the single sign-on's X-USERID and X-XYZAB headers) is taken when its web
 * session is one the stand-in's SSO issued to that user: it is kept in {@link #reports} and
 * answered with {"status":"received","id":n,"summary":...} of what was sent; another gets 403.
 */
public final class FeedbackJob {
    public static final String PATH = "/feedback";
    private static final Map<BrokerServer, FeedbackJob> JOBS = new ConcurrentHashMap<>();

    private final BrokerServer m_server;
    private final HttpPart m_http;
    /** The feedback taken, the report's "data" object with the sender's user in "user". */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    private FeedbackJob(BrokerServer server) throws IOException {
        m_server = server;
        m_http = new HttpPart(server.getAddress(), "feedback service", "application/json", this::handle);
    }

    public static void register(BrokerServer server) {
        try {
            JOBS.put(server, new FeedbackJob(server));
        } catch (IOException e) {
            throw new IllegalStateException("feedback service not started", e);
        }
    }

    public static FeedbackJob of(BrokerServer server) {
        return JOBS.get(server);
    }

    /** The feedback_rest link; false for other keys (LoginJob answers them). */
    static boolean onLinks(Session session, Fix request) {
        FeedbackJob job = of(session.getServer());
        return HttpPart.onLink(session, request, "feedback_rest", job == null ? null : job.m_http, PATH);
    }

    /** One HTTP/1.1 POST a connection: the report's JSON, from a user of an SSO web session. */
    private String handle(HttpPart.Request request) throws Exception {
        String user = request.headers.get("x-userid");
        SsoJob sso = SsoJob.of(m_server);
        request.status = "403 Forbidden";
        String reply = "{\"error\":\"no web session\"}";
        if (user != null && sso != null && user.equals(sso.webSessions.get(request.headers.get("x-xyzab")))) {
            JSONObject data = new JSONObject(request.text()).getJSONObject("data").put("user", user);
            reports.add(data);
            request.status = "200 OK";
            reply = new JSONObject().put("status", "received").put("id", reports.size()).put("summary", data.optString("summary")).toString();
        }
        BrokerServer.log("feedback from " + user + " -> " + request.status + " " + reply);
        return reply;
    }
}
