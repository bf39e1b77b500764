// A plain stand-in for the broker's server (not the real one): the push service (RaltaRa), as the
// app's com.raltara code writes and reads it: the registration over HTTP (PushRegistrar) and the
// push connection on the stand-in's own port (PushDispatcher), from a small in-memory state.
package server;

import com.connection.auth2.ByteArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The registration (PushRegistrar.register): INIT_GEN answers a Diffie-Hellman group, the
 * stand-in's half B and a challenge c; COMPL_GEN brings the app's half A and CR = sha256(c, k),
 * k = sha256(the shared secret); the stand-in checks CR and answers the endpoint (the id it knows
 * the device by) and the endpoint URL "raltara://127.0.0.1:port@endpoint" of the push connection.
 * The push connection's logon (35=A, 96 "token/17/device" with the endpoint as the token, 6035 the
 * user) is answered with A when the endpoint is registered; then a notification of the user's
 * account is pushed as U 6040=245 (6556 its id, 58 its JSON: ID, title, body, badge), which the app
 * acknowledges (U 6040=246 with the id).
 */
public final class PushJob {
    /** The registration's path (a placeholder: the code takes the whole URL from its setting). */
    public static final String PATH = "/raltara/register";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<BrokerServer, PushJob> JOBS = new ConcurrentHashMap<>();
    private static final String PUSH_USER = "push.user";

    private final BrokerServer m_server;
    private final ServerSocket m_http;
    /** The registration exchanges by their session id: b, B and c. */
    private final Map<String, BigInteger[]> m_exchanges = new ConcurrentHashMap<>();
    /** The registered endpoints and their shared keys. */
    private final Map<String, BigInteger> m_endpoints = new ConcurrentHashMap<>();
    private final List<String> m_acks = new CopyOnWriteArrayList<>();
    private final AtomicInteger m_next = new AtomicInteger(1);

    private PushJob(BrokerServer server) throws IOException {
        m_server = server;
        m_http = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!m_http.isClosed()) {
                try (Socket socket = m_http.accept()) {
                    onRegister(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    BrokerServer.log("push registration: " + e);
                }
            }
        }, "stand-in push registration");
        accept.setDaemon(true);
        accept.start();
    }

    public static void register(BrokerServer server) {
        try {
            PushJob job = new PushJob(server);
            JOBS.put(server, job);
            server.register("A", job::onLogon);
            server.register("U", job::onAck);
            BrokerServer.log("push registration at " + job.url());
        } catch (IOException e) {
            throw new IllegalStateException("push service not started", e);
        }
    }

    public static PushJob of(BrokerServer server) {
        return JOBS.get(server);
    }

    /** The registration URL: the app's push service farm setting. */
    public String url() {
        return "http://127.0.0.1:" + m_http.getLocalPort() + PATH;
    }

    /** The ids of the pushes that the app acknowledged. */
    public List<String> acks() {
        return m_acks;
    }

    /** One HTTP/1.1 POST: its request line and headers, its body (Content-Length), answered and closed. */
    private void onRegister(InputStream in, OutputStream out) throws IOException {
        String path = null;
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (path == null) {
                path = line.split(" ")[1];
            } else if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        JSONObject answer;
        String cookie = null;
        try {
            JSONObject request = new JSONObject(new String(in.readNBytes(length), StandardCharsets.UTF_8));
            BigInteger p = new BigInteger(lorvavia.core.DhSession.CryptoParams.modulusHex, 16);
            BigInteger g = new BigInteger(lorvavia.core.DhSession.CryptoParams.generator, 16);
            if ("INIT_GEN".equals(request.optString("action"))) {
                BigInteger b = new BigInteger(1024, RANDOM);
                BigInteger[] exchange = {b, g.modPow(b, p), new BigInteger(256, RANDOM)};
                cookie = Integer.toHexString(RANDOM.nextInt());
                m_exchanges.put(cookie, exchange);
                answer = new JSONObject().put("RESULT", true).put("p", p.toString(16)).put("g", g.toString(16))
                        .put("B", exchange[1].toString(16)).put("c", exchange[2].toString(16));
            } else {
                BigInteger[] exchange = m_exchanges.remove(path.substring(path.indexOf("jsessionid=") + 11));
                BigInteger k = new BigInteger(request.getString("A"), 16).modPow(exchange[0], p);
                BigInteger kk = new BigInteger(1, sha256(strip(k)));
                BigInteger cr = new BigInteger(1, sha256(strip(exchange[2]), strip(kk)));
                if (!cr.equals(new BigInteger(request.getString("CR"), 16))) {
                    answer = new JSONObject().put("RESULT", false);
                } else {
                    String endpoint = "EP" + m_next.getAndIncrement();
                    m_endpoints.put(endpoint, kk);
                    answer = new JSONObject().put("RESULT", true).put("t", String.valueOf(System.currentTimeMillis()))
                            .put("ENDPOINT", endpoint).put("ENDPOINT_URL", "raltara://127.0.0.1:" + m_server.getPort() + "@" + endpoint);
                }
            }
        } catch (Exception e) {
            answer = new JSONObject(Map.of("ERROR", String.valueOf(e)));
        }
        BrokerServer.log("push registration answers " + answer.keySet());
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                + (cookie != null ? "\r\nSet-Cookie: JSESSIONID=" + cookie : "") + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /** The push logon: its token is a registered endpoint, or it gets no answer. */
    private void onLogon(Session session, Fix request) {
        String raw = request.get(96);
        if (raw == null || !raw.contains("/17/")) {
            return; // the broker's login: LoginJob's
        }
        String endpoint = raw.substring(0, raw.indexOf("/17/"));
        if (!m_endpoints.containsKey(endpoint)) {
            BrokerServer.log("#" + session.getId() + " push logon with an unknown endpoint " + endpoint + ": closing");
            session.close();
            return;
        }
        session.getAttributes().put(PUSH_USER, request.get(6035));
        session.send(new Fix("A"));
    }

    private void onAck(Session session, Fix request) {
        if ("246".equals(request.get(6040))) {
            m_acks.add(request.get(6556));
        }
    }

    /** Pushes a notification of the account to the push connections of the users working on it. */
    public static void push(BrokerServer server, String account, String id, String text, int unread) {
        PushJob job = JOBS.get(server);
        for (Session main : server.getSessions()) {
            if (!account.equals(main.getAccount())) {
                continue;
            }
            for (Session push : server.getSessions()) {
                if (main.getUser() != null && main.getUser().equals(push.getAttributes().get(PUSH_USER))) {
                    String json = new JSONObject(Map.of("ID", id, "title", "Notification", "body", text, "badge", unread)).toString();
                    push.send(new Fix("U").put(6040, "245").put(6556, "P" + job.m_next.getAndIncrement()).put(58, json));
                }
            }
        }
    }

    private static byte[] strip(BigInteger value) {
        return ByteArrayUtils.stripLeadingZeros(value.toByteArray());
    }

    private static byte[] sha256(byte[]... parts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }
}
