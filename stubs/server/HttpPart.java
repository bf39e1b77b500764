// A plain part of the stand-in for the broker's server (not the real one): the HTTP server of one
// of its jobs (a server socket, a thread a connection, the request read and the reply written),
// each job giving only its answer.
package server;

import app.text.tags.FixTags;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class HttpPart {
    /** One HTTP/1.1 request: its method, target, headers (names in lower case) and body. */
    static final class Request {
        String method;
        String target;
        final Map<String, String> headers = new HashMap<>();
        byte[] body;
        /** The reply's status and its header lines beside the content's, as the answer sets them. */
        String status = "200 OK";
        String headerLines = "";

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A job's answer to a request: the reply's body. */
    interface Answer {
        String answer(Request request) throws Exception;
    }

    private final ServerSocket m_socket;
    private final String m_name;
    private final String m_contentType;
    private final Answer m_answer;

    HttpPart(InetAddress address, String name, String contentType, Answer answer) throws IOException {
        m_socket = new ServerSocket(0, 50, address);
        m_name = name;
        m_contentType = contentType;
        m_answer = answer;
        Thread accept = new Thread(this::acceptLoop, "stand-in " + name);
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return m_socket.getLocalPort();
    }

    /** The address of the path, at the address the server listens on. */
    String url(String path) {
        return "http://" + m_socket.getInetAddress().getHostAddress() + ":" + m_socket.getLocalPort() + path;
    }

    /** The links request for the key alone, answered with the part's path; false for other keys (LoginJob answers them). */
    static boolean onLink(Session session, Fix request, String key, HttpPart part, String path) {
        if (part == null || !request.getAll(FixTags.LINK_SUBTYPE.getId()).equals(List.of(key))) {
            return false;
        }
        session.send(Fix.replyTo(request).put(FixTags.RESULT_CODE.getId(), 1).put(FixTags.LINK_SUBTYPE.getId(), key)
                .put(FixTags.LINK_URL.getId(), part.url(path)));
        return true;
    }

    /** A form's (or a query's) fields, decoded. */
    static Map<String, String> form(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                values.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private void acceptLoop() {
        while (!m_socket.isClosed()) {
            try {
                Socket socket = m_socket.accept();
                Thread thread = new Thread(() -> handle(socket), "stand-in " + m_name + " request");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                BrokerServer.log(m_name + " stopped: " + e);
            }
        }
    }

    /** One HTTP/1.1 request a connection, answered by the job. */
    private void handle(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            Request request = new Request();
            String[] requestLine = readLine(in).split(" ");
            request.method = requestLine[0];
            request.target = requestLine[1];
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                request.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            request.body = in.readNBytes(Integer.parseInt(request.headers.getOrDefault("content-length", "0")));
            byte[] bytes = m_answer.answer(request).getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 " + request.status + "\r\n" + request.headerLines + "Content-Type: " + m_contentType + "\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
        } catch (Exception e) {
            BrokerServer.log(m_name + " request failed: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
