// A plain stand-in for the broker's server (not the real one): the feedback service (its link and
// the HTTP service that takes the user's feedback), from its in-memory state.
package server;

import app.text.tags.FixTags;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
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
    private final ServerSocket m_http;
    /** The feedback taken, the report's "data" object with the sender's user in "user". */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    private FeedbackJob(BrokerServer server) throws IOException {
        m_server = server;
        m_http = new ServerSocket(0, 50, server.getAddress());
        Thread accept = new Thread(this::acceptLoop, "stand-in feedback service");
        accept.setDaemon(true);
        accept.start();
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
        List<String> keys = request.getAll(FixTags.LINK_SUBTYPE.getId());
        FeedbackJob job = of(session.getServer());
        if (job == null || !keys.equals(List.of("feedback_rest"))) {
            return false;
        }
        String url = "http://" + job.m_http.getInetAddress().getHostAddress() + ":" + job.m_http.getLocalPort() + PATH;
        session.send(Fix.replyTo(request).put(FixTags.RESULT_CODE.getId(), 1).put(FixTags.LINK_SUBTYPE.getId(), keys.get(0))
                .put(FixTags.LINK_URL.getId(), url));
        return true;
    }

    private void acceptLoop() {
        while (!m_http.isClosed()) {
            try {
                Socket socket = m_http.accept();
                Thread thread = new Thread(() -> handle(socket), "stand-in feedback request");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                BrokerServer.log("feedback service stopped: " + e);
            }
        }
    }

    /** One HTTP/1.1 POST a connection: the report's JSON, from a user of an SSO web session. */
    private void handle(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            readLine(in);
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
            String user = headers.get("x-userid");
            SsoJob sso = SsoJob.of(m_server);
            String status = "403 Forbidden";
            String reply = "{\"error\":\"no web session\"}";
            if (user != null && sso != null && user.equals(sso.webSessions.get(headers.get("x-xyzab")))) {
                JSONObject data = new JSONObject(body).getJSONObject("data").put("user", user);
                reports.add(data);
                status = "200 OK";
                reply = new JSONObject().put("status", "received").put("id", reports.size()).put("summary", data.optString("summary")).toString();
            }
            BrokerServer.log("feedback from " + user + " -> " + status + " " + reply);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
        } catch (Exception e) {
            BrokerServer.log("feedback request failed: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8.name());
    }
}
