// A plain stand-in for the broker's server (not the real one): the login's second factor, answered
// with the user's mobile authentication key (AuthServiceJob's keys).
package server;

import app.text.tags.FixTags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The login of a user with an activated key asks the key's second factor: instead of the login
 * reply, an "A" with the auth params (20057 AUTH_DATA, "version;mode;pwdLevel;tokens;softLevel",
 * as AlertController.processProtocolParams reads them: version 15, mode 1, no password level, the
 * challenge-response token 5 of the DSA subtype 2, no soft token). The app's challenge-response
 * stage (AuthenticationMessageSWCR, class 775, placeholders) comes in binary auth frames ("X"):
 * its start (type 1) gets a challenge (six digits) and the verifier that the key checks it with
 * (the SHA-1 of the challenge's and the key's hashed device id's bytes, ColumnBase.verifyTwsChallenge);
 * its response (type 3) is checked with the key and its PIN's hash (AuthServiceJob.verify): a
 * right one gets PASSED (type 4) and the login's reply, a wrong one FAILED.
 */
public final class SecondFactorJob {
    private static final int CLASS_ID = 775;
    private static final String PENDING = "secondFactor.login";
    private static final String CHALLENGE = "secondFactor.challenge";
    private static final String PASSED = "secondFactor.passed";

    private SecondFactorJob() {
    }

    public static void register(BrokerServer server) {
        server.register("X", SecondFactorJob::onAuthBytes);
    }

    /** Whether the login waits for the key's second factor (then the auth params are sent). */
    static boolean asks(Session session, Fix request, String user) {
        if (session.getAttributes().remove(PASSED) != null || keyOf(session, user) == null) {
            return false;
        }
        session.getAttributes().put(PENDING, request);
        session.setUser(user);
        session.send(new Fix("A").put(FixTags.AUTH_DATA_TAG.getId(), "15;1;0;5.2;0"));
        return true;
    }

    static AuthServiceJob.Key keyOf(Session session, String user) {
        AuthServiceJob service = AuthServiceJob.of(session.getServer());
        return service == null ? null : service.keys().values().stream().filter(k -> k.user.equalsIgnoreCase(user)).findFirst().orElse(null);
    }

    static void onAuthBytes(Session session, Fix request) throws IOException {
        Fix login = (Fix) session.getAttributes().get(PENDING);
        AuthServiceJob.Key key = login == null ? null : keyOf(session, session.getUser());
        if (key == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(request.get(96))));
        int version = in.readInt();
        if (in.readInt() != CLASS_ID) {
            return;
        }
        in.readInt();
        int type = in.readInt();
        readString(in);
        String label = version >= 16 ? readString(in) : null;
        if (type == 1) {
            String challenge = AuthServiceJob.newChallenge();
            session.getAttributes().put(CHALLENGE, challenge);
            String verifier = lorvavia.core.CryptoUtils2.hashToHex("SHA-1", new byte[][] {
                lorvavia.core.CryptoUtils.hexToBytes(challenge), lorvavia.core.CryptoUtils.hexToBytes(key.hashedUuid)}).toUpperCase();
            session.sendAuthBytes(message(version, 2, label, challenge, verifier, ""));
        } else if (type == 3) {
            String response = readString(in);
            String pinHash = AuthServiceJob.of(session.getServer()).recovery().m_pinHashes.get(key.serial);
            boolean passed = AuthServiceJob.of(session.getServer()).verify(key, (String) session.getAttributes().get(CHALLENGE), pinHash, response);
            session.sendAuthBytes(message(version, 4, label, null, null, passed ? "PASSED" : "FAILED"));
            if (passed) {
                session.getAttributes().remove(PENDING);
                session.getAttributes().put(PASSED, Boolean.TRUE);
                LoginJob.onLogin(session, login);
            }
        }
    }

    /** An SWCR message as the app reads it: version, class id, 1, type, no user name, the label, the fields, the result. */
    private static byte[] message(int version, int type, String label, String challenge, String verifier, String result) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, version);
        writeInt(out, CLASS_ID);
        writeInt(out, 1);
        writeInt(out, type);
        writeString(out, "");
        if (label != null) {
            writeString(out, label);
        }
        if (type == 2) {
            writeString(out, challenge);
            writeString(out, verifier);
        }
        writeString(out, result);
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /** A string: its length, its ASCII bytes, zeros up to a multiple of four. */
    private static void writeString(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, bytes.length);
        out.write(bytes, 0, bytes.length);
        out.write(new byte[4], 0, (4 - bytes.length % 4) % 4);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        in.skipBytes((4 - bytes.length % 4) % 4);
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
