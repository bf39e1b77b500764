// A plain stand-in for the broker's server (not the real one): one connected client.
package server;

import app.fix.EncryptedTextMessage;

import com.connection.connect.FixMessage;
import com.connection.fix.FixUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One connected client, read on a thread of its own. The client's bytes come framed as the app
 * writes them (Connection.sendMessage, MessageWriter, FixUtils.build; | stands for SOH):
 * <ul>
 * <li>text FIX, "8=FIX.4.1|9=NNNN|35=..|...|10=CCC|", or the encrypted envelope
 * "8=FIX.4.1|9=NNNN|90=len|91=base64|10=CCC|" whose 91 holds such a message;</li>
 * <li>the secure hello, "#%#%0000" and "38;532;flags;version;b64(random);b64(DH public);": the
 * app writes the four length bytes as the text "0000", so the hello is read up to its sixth ';'
 * (a real big-endian length is read as one);</li>
 * <li>binary authentication frames, "8=1|9=NNNN|35=X|" and the bytes (no checksum), dispatched
 * as type "X" with the bytes in base64 in tag 96 and their count in tag 95;</li>
 * <li>"MMMM", the app's conman SSL probe (app/connection/logic/MiscUrls): the stand-in serves no
 * SSL, so it answers "nossl=1" (the key MiscUrlChecker reads) and the misc URLs of its HTTP
 * parts ({@link PartnerAuthJob#miscUrls}), and closes.</li>
 * </ul>
 * Once the secure connect is done every message to the client goes encrypted in the envelope.
 */
public class Session implements Runnable {
    private static final int SOH = FixUtils.SOH;

    private final BrokerServer m_server;
    private final Socket m_socket;
    private final int m_id;
    private final InputStream m_in;
    private final OutputStream m_out;
    private final Object m_writeLock = new Object();
    private final Map<String, Object> m_attributes = new ConcurrentHashMap<>();
    private volatile SecureConnect m_secure;
    private volatile String m_user;
    private volatile String m_account;
    private volatile boolean m_loggedIn;
    private volatile boolean m_closed;

    Session(BrokerServer server, Socket socket, int id) throws IOException {
        m_server = server;
        m_socket = socket;
        m_id = id;
        m_in = new BufferedInputStream(socket.getInputStream());
        m_out = socket.getOutputStream();
        socket.setTcpNoDelay(true);
    }

    public BrokerServer getServer() {
        return m_server;
    }

    /** The number of this connection, as the log shows it ("#3"). */
    public int getId() {
        return m_id;
    }

    /** The user name that logged in on this connection, or null before the login. */
    public String getUser() {
        return m_user;
    }

    public void setUser(String user) {
        m_user = user;
    }

    /** The account the client works on: the login's primary account until the client picks another. */
    public String getAccount() {
        return m_account;
    }

    public void setAccount(String account) {
        m_account = account;
    }

    public boolean isLoggedIn() {
        return m_loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        m_loggedIn = loggedIn;
    }

    /** Whatever the jobs keep for this connection (subscriptions, say), by a key of their own. */
    public Map<String, Object> getAttributes() {
        return m_attributes;
    }

    /** Whether the secure connect is done, so that messages go encrypted. */
    public boolean isSecure() {
        return m_secure != null;
    }

    /** Sends one message: in the encrypted envelope once the secure connect is done, as it is before. */
    public void send(Fix message) {
        synchronized (m_writeLock) {
            String text = message.encode();
            SecureConnect secure = m_secure;
            if (secure != null) {
                // encrypted and written under one lock, so the IV chain follows the write order
                text = new EncryptedTextMessage(secure.encrypt(text), null).encode();
            }
            if (write(FixUtils.toLatin1Bytes(text))) {
                log("sent " + message.type() + (secure != null ? " (encrypted)" : ""));
            }
        }
    }

    /** Sends authentication bytes in a binary frame, "8=1|9=NNNN|35=X|" and the bytes. */
    public void sendAuthBytes(byte[] bytes) {
        synchronized (m_writeLock) {
            if (write(new FixMessage(bytes).toBytes())) {
                log("sent X (" + bytes.length + " authentication bytes)");
            }
        }
    }

    public void close() {
        if (!m_closed) {
            m_closed = true;
            try {
                m_socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            m_server.remove(this);
            log("closed");
        }
    }

    @Override
    public void run() {
        try {
            while (!m_closed) {
                int first = m_in.read();
                if (first < 0) {
                    break;
                }
                int second = read();
                if (first == '8' && second == '=') {
                    readFix();
                } else if (first == '#' && second == '%') {
                    readSecureFrame();
                } else if (first == 'M' && second == 'M' && read() == 'M' && read() == 'M') {
                    log("received the conman SSL probe (MMMM): answering nossl=1 and the misc URLs, closing");
                    synchronized (m_writeLock) {
                        m_out.write(("nossl=1\n" + PartnerAuthJob.miscUrls(m_server)).getBytes(StandardCharsets.US_ASCII));
                        m_out.flush();
                    }
                    break;
                } else {
                    log("received bytes that are no frame (" + first + "," + second + "): closing");
                    break;
                }
            }
        } catch (IOException e) {
            if (!m_closed) {
                log("connection ended: " + e);
            }
        } catch (RuntimeException e) {
            log("closing after an error: " + e);
        } finally {
            close();
        }
    }

    /** A FIX frame after its "8=": the rest of 8, the 9 length, the body, and but for 35=X the 10 checksum. */
    private void readFix() throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write('8');
        frame.write('=');
        readField(frame);
        int lengthStart = frame.size();
        readField(frame);
        String lengthField = latin1(Arrays.copyOfRange(frame.toByteArray(), lengthStart, frame.size() - 1));
        if (!lengthField.startsWith("9=")) {
            throw new IOException("FIX frame without its length field: " + lengthField);
        }
        byte[] body = readFully(Integer.parseInt(lengthField.substring(2).trim()));
        String bodyText = latin1(body);
        if (bodyText.startsWith("35=X" + FixUtils.SOH_STRING)) {
            byte[] bytes = Arrays.copyOfRange(body, 5, body.length);
            log("received X (" + bytes.length + " authentication bytes)");
            m_server.dispatch(this, new Fix("X").put(95, bytes.length).put(96, Base64.getEncoder().encodeToString(bytes)));
            return;
        }
        frame.write(body);
        String text = latin1(frame.toByteArray());
        ByteArrayOutputStream trailer = new ByteArrayOutputStream();
        readField(trailer);
        String checksum = latin1(trailer.toByteArray()).trim();
        if (!checksum.equals("10=" + checksumOf(text))) {
            log("dropped a FIX message with checksum " + checksum + " instead of 10=" + checksumOf(text));
            return;
        }
        onFix(Fix.parse(text));
    }

    /** A text FIX message: the envelope's 91 is decrypted and its message dispatched; any other is dispatched as it is. */
    private void onFix(Fix message) {
        String secureData = message.get(91);
        if (secureData == null) {
            log("received " + message.type());
            m_server.dispatch(this, message);
            return;
        }
        if (!String.valueOf(secureData.length()).equals(message.get(90))) {
            throw new SecurityException("secure data length " + message.get(90) + " does not match " + secureData.length());
        }
        SecureConnect secure = m_secure;
        if (secure == null) {
            throw new SecurityException("encrypted message before the secure connect");
        }
        Fix inner = Fix.parse(latin1(secure.decrypt(secureData)));
        log("received " + inner.type() + " (encrypted)");
        m_server.dispatch(this, inner);
    }

    /** A binary frame after its "#%": the secure hello the app writes, answered with the start (533). */
    private void readSecureFrame() throws IOException {
        byte[] header = readFully(6);
        String text;
        if (latin1(header).equals("#%0000")) {
            // the app's literal length: the hello's six fields, each ending in ';'
            ByteArrayOutputStream hello = new ByteArrayOutputStream();
            for (int fields = 0; fields < 6; ) {
                int b = read();
                hello.write(b);
                if (b == ';') {
                    fields++;
                }
            }
            text = latin1(hello.toByteArray());
        } else {
            int length = (header[2] & 0xFF) << 24 | (header[3] & 0xFF) << 16 | (header[4] & 0xFF) << 8 | header[5] & 0xFF;
            text = latin1(readFully(length));
        }
        String[] fields = text.split(";", 3);
        log("received " + (fields.length > 1 ? fields[1] : "?") + " (secure connect)");
        try {
            SecureConnect secure = SecureConnect.answer(text);
            synchronized (m_writeLock) {
                if (write(secure.startFrame())) {
                    log("sent " + SecureConnect.START + " (secure connect start)");
                }
                m_secure = secure;
            }
        } catch (Exception e) {
            log("cannot answer the secure connect: " + e);
            close();
        }
    }

    private boolean write(byte[] bytes) {
        try {
            m_out.write(bytes);
            m_out.flush();
            return true;
        } catch (IOException e) {
            log("cannot send: " + e);
            close();
            return false;
        }
    }

    /** Reads up to and with the next SOH. */
    private void readField(ByteArrayOutputStream into) throws IOException {
        int b;
        do {
            b = read();
            into.write(b);
        } while (b != SOH);
    }

    private int read() throws IOException {
        int b = m_in.read();
        if (b < 0) {
            throw new EOFException("the client closed the connection");
        }
        return b;
    }

    private byte[] readFully(int length) throws IOException {
        byte[] bytes = m_in.readNBytes(length);
        if (bytes.length < length) {
            throw new EOFException("the client closed the connection in a frame");
        }
        return bytes;
    }

    /** FixUtils.appendChecksum's: the sum of the characters before 10=, mod 256, three digits. */
    private static String checksumOf(String text) {
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            sum += text.charAt(i);
        }
        return String.format("%03d", sum % 256);
    }

    private static String latin1(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private void log(String text) {
        BrokerServer.log("#" + m_id + " " + text);
    }
}
