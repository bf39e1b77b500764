// A plain stand-in for the broker's server (not the real one): the mobile authentication key's
// service, over HTTP as the app's lorvavia/core and AlvoVik code write and read it, from a small
// in-memory state (users, phones, activated keys), started with the stand-in.
package server;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The key service at {@link #url()}: the SRP-6a sign-in of the app's ActivationManager (with the
 * group the app's DhSession names), the phone and the activation code sent "by SMS", the OCRA
 * key agreed from the SRP session key and the app's device id (sent RSA-encrypted with the
 * stand-in's key), the session-id activation (its key agreed by Diffie-Hellman), the allowed key
 * features, challenges checked against the activated keys, the key's money transfers
 * ({@link KeyTransfersJob}), and its recovery and added users ({@link KeyRecoveryJob}).
 */
public final class AuthServiceJob {
    /** The path the app's URLs end with (SessionExchanger's AuthenticatorMgr). */
    public static final String PATH = "/sso/AuthenticatorMgr";
    /** The key's OCRA suite and hash, as the app computes its responses with them. */
    public static final String OCRA_SUITE = "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1";
    private static final String HASH = "SHA-1";
    private static final int PREAUTH_SECONDS = 30 * 60;
    private static final String COOKIE = "JSESSIONID";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<BrokerServer, AuthServiceJob> JOBS = new ConcurrentHashMap<>();

    /** An activated key: whose, its OCRA key and the next counter, the device's hashed id. */
    public static final class Key {
        public final String serial;
        public final String user;
        public final String ocraKey;
        public final String hashedUuid;
        public volatile int counter;

        Key(String serial, String user, String ocraKey, String hashedUuid, int counter) {
            this.serial = serial;
            this.user = user;
            this.ocraKey = ocraKey;
            this.hashedUuid = hashedUuid;
            this.counter = counter;
        }
    }

    /** One exchange of the app (its JSESSIONID): what it signed in as and was sent. */
    static final class Exchange {
        String user;
        String clientPublic;
        BigInteger b;
        BigInteger serverPublic;
        BigInteger verifier;
        String salt;
        BigInteger sessionKey;
        boolean signedIn;
        String activationCode;
        String challenge;
        /** A session-id activation's Diffie-Hellman secret and challenge. */
        BigInteger dhSecret;
        BigInteger dhChallenge;
    }

    private final HttpPart m_http;
    private final KeyPair m_rsa;
    private final Map<String, Exchange> m_exchanges = new ConcurrentHashMap<>();
    /** The users' passwords the sign-in checks (the broker's login checks none). */
    private final Map<String, String> m_passwords = new ConcurrentHashMap<>();
    final Map<String, List<JSONObject>> m_phones = new ConcurrentHashMap<>();
    private final Map<String, Key> m_keys = new ConcurrentHashMap<>();
    /** The key features the service allows (ALLOWED_FEATURES). */
    private final List<String> m_features = new ArrayList<>(List.of("LORVA_VIA_ACCESS", "DEBIT_CARD", "DIRECT_DEBIT", "DEPOSIT_CHECK", "SESSION_ID_ENABLE_USER_ALLOWED"));
    private final List<String> m_preauthorized = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final List<String> m_testPushes = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final State m_state;
    private final KeyTransfersJob m_transfers;
    private final KeyRecoveryJob m_recovery = new KeyRecoveryJob();
    /** The last code sent to each phone number, as its owner reads it in the SMS. */
    final Map<String, String> m_sms = new ConcurrentHashMap<>();
    /** The session ids that the broker's web pages gave users to activate a key with. */
    final Map<String, String> m_sessionIds = new ConcurrentHashMap<>();

    private AuthServiceJob(State state) throws IOException, GeneralSecurityException {
        m_state = state;
        m_transfers = new KeyTransfersJob(state);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        m_rsa = generator.generateKeyPair();
        m_passwords.put("trader", "password");
        m_http = new HttpPart(InetAddress.getLoopbackAddress(), "key service", "application/json", this::handle);
    }

    public static void register(BrokerServer server) {
        try {
            AuthServiceJob job = new AuthServiceJob(server.getState());
            JOBS.put(server, job);
            BrokerServer.log("key service at " + job.url());
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("key service not started", e);
        }
    }

    /** The key service of that stand-in. */
    public static AuthServiceJob of(BrokerServer server) {
        return JOBS.get(server);
    }

    /** The URL the app's key service setting points at. */
    public String url() {
        return "http://127.0.0.1:" + m_http.port() + PATH;
    }

    public Map<String, String> passwords() {
        return m_passwords;
    }

    public List<String> features() {
        return m_features;
    }

    /** The last code the service sent by SMS to the number (digits of the number as typed). */
    public String smsTo(String number) {
        return m_sms.get(number);
    }

    /** The activated keys by serial number. */
    public Map<String, Key> keys() {
        return m_keys;
    }

    /** A new challenge for the key (six digits, as the key's QN06 question takes it). */
    public static String newChallenge() {
        return String.valueOf(100000 + RANDOM.nextInt(900000));
    }

    /** A new activation code, in the key's form that the app checks (XXXX-XXXX-XXXX-XXXX). */
    static String activationCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            code.append(i > 0 && i % 4 == 0 ? "-" : "").append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return code.toString();
    }

    /**
     * Whether the response is the key's answer to the challenge with its owner's PIN: the OCRA of
     * the key at one of its next counters (the app moves on one counter a response); the counter
     * then moves past it.
     */
    public boolean verify(Key key, String challenge, String pinHash, String response) {
        for (int counter = key.counter; counter < key.counter + 10; counter++) {
            String expected = lorvavia.core.OcraCalculator.generateOcra(OCRA_SUITE, key.ocraKey, Integer.toHexString(counter), challenge, pinHash, null, null);
            if (expected.equals(response)) {
                key.counter = counter + 1;
                return true;
            }
        }
        return false;
    }

    /** One HTTP/1.1 request a connection: the form's fields from the query and the body. */
    private String handle(HttpPart.Request http) throws Exception {
        String target = http.target;
        Map<String, String> request = HttpPart.form(target.indexOf('?') < 0 ? null : target.substring(target.indexOf('?') + 1));
        String type = http.headers.get("content-type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            request.putAll(HttpPart.form(http.text()));
        }
        String id = sessionId(http.headers.get("cookie"));
        if (id == null) {
            id = Long.toHexString(RANDOM.nextLong());
            http.headerLines = "Set-Cookie: " + COOKIE + "=" + id + "; Path=/\r\n";
        }
        Exchange exchange = m_exchanges.computeIfAbsent(id, k -> new Exchange());
        String reply = "HEAD".equals(http.method) ? "" : answer(exchange, request).toString().replace("\\/", "/");
        BrokerServer.log("key service " + request.get("ACTION") + " -> " + reply);
        return reply;
    }

    private Object answer(Exchange exchange, Map<String, String> request) throws Exception {
        String action = request.getOrDefault("ACTION", "");
        switch (action) {
            case "INIT":
                return request.containsKey("USER") ? srpInit(exchange, request.get("USER"), request.get("A")) : init();
            case "COMPLETEAUTH":
                return srpComplete(exchange, request.get("M1"));
            case "IS_USER_ENABLED":
                return exchange.signedIn ? new JSONObject().put("USER_ALLOWED", "0") : error("NOT_AUTHENTICATED");
            case "GET_PHONE_DATA":
                return exchange.signedIn ? new JSONArray(m_phones.getOrDefault(exchange.user, List.of())) : error("NOT_AUTHENTICATED");
            case "SET_PHONE_DATA":
                return setPhone(exchange, request);
            case "VALIDATE_AC":
                return new JSONObject().put("RESULT", exchange.activationCode != null && exchange.activationCode.equals(request.get("AC")));
            case "GET_PARAMS":
                return params(exchange);
            case "COMPLETE_SETUP":
                return completeSetup(exchange, request);
            case "ACTIVATE":
                return activate(exchange, request.getOrDefault("QR_CODE_SID", ""));
            case "COMPLETE":
                return completeActivation(exchange, request);
            case "ALLOWED_FEATURES":
                return new JSONObject().put("ALLOWED_FEATURES", new JSONArray(m_features));
            case "RECORD_PHONE_INFO_2":
            case "RECORD_SF":
            case "PUSH_MGMT":
                return key(request) == null ? error("INVALID_IB_KEY") : new JSONObject().put("RESULT", true);
            case "PUSH_TEST":
                return pushTest(key(request));
            case "CHECK_BANKING":
                return banking(key(request));
            case "MERCHANTS_DC3":
                return new JSONObject().put("DC_MERCHANTS", merchants().toString());
            case "AUTHORIZE_DC2":
                return authorize(key(request), request);
            default:
                Object recovery = m_recovery.answer(this, exchange, request);
                if (recovery != null) {
                    return recovery;
                }
                Object transfer = m_transfers.answer(this, key(request), request);
                return transfer != null ? transfer : error("UNKNOWN_ACTION");
        }
    }

    private static JSONObject init() throws Exception {
        return new JSONObject().put("VALID_VERSION", true).put("CLIENT_IP", "127.0.0.1");
    }

    private static JSONObject error(String error) throws Exception {
        return new JSONObject().put("ERROR", error);
    }

    // SRP-6a, the server's side of the app's CryptoUtils2 (same group, hash and byte forms)

    private static BigInteger modulus() {
        return new BigInteger(lorvavia.core.DhSession.CryptoParams.modulusHex, 16);
    }

    private static BigInteger generator() {
        return new BigInteger(lorvavia.core.DhSession.CryptoParams.generator, 16);
    }

    private JSONObject srpInit(Exchange exchange, String user, String clientPublic) throws Exception {
        BigInteger n = modulus();
        BigInteger g = generator();
        exchange.user = user;
        exchange.signedIn = false;
        exchange.clientPublic = clientPublic;
        exchange.salt = new BigInteger(128, RANDOM).setBit(127).toString(16);
        String password = m_passwords.get(user);
        // an unknown user gets a verifier no password gives, so that the sign-in fails at M1
        BigInteger x = password == null ? new BigInteger(160, RANDOM)
                : hash(hexBytes(exchange.salt), lorvavia.core.CryptoUtils.digest(HASH, (user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        exchange.verifier = g.modPow(x, n);
        BigInteger k = hash(n.toByteArray(), g.toByteArray());
        exchange.b = new BigInteger(256, RANDOM);
        exchange.serverPublic = k.multiply(exchange.verifier).add(g.modPow(exchange.b, n)).mod(n);
        return new JSONObject().put("hash", HASH).put("N", lorvavia.core.DhSession.CryptoParams.modulusHex)
                .put("g", lorvavia.core.DhSession.CryptoParams.generator).put("proto", lorvavia.core.DhSession.CryptoParams.dhGroup)
                .put("lp", true).put("B", exchange.serverPublic.toString(16)).put("s", exchange.salt);
    }

    private JSONObject srpComplete(Exchange exchange, String clientProof) throws Exception {
        if (exchange.clientPublic == null || clientProof == null) {
            return error("NOT_INITIALIZED");
        }
        BigInteger n = modulus();
        BigInteger g = generator();
        String serverPublic = exchange.serverPublic.toString(16);
        BigInteger a = new BigInteger(exchange.clientPublic, 16);
        BigInteger u = hash(hexBytes(exchange.clientPublic), hexBytes(serverPublic));
        BigInteger s = a.multiply(exchange.verifier.modPow(u, n)).mod(n).modPow(exchange.b, n);
        BigInteger key = hash(s.toByteArray());
        // single values are hashed as the app's CryptoUtils.digest hashes them (without a sign byte)
        byte[] hashN = lorvavia.core.CryptoUtils.digest(HASH, n.toByteArray());
        byte[] hashG = lorvavia.core.CryptoUtils.digest(HASH, g.toByteArray());
        byte[] xor = new byte[hashN.length];
        for (int i = 0; i < xor.length; i++) {
            xor[i] = (byte) (hashN[i] ^ hashG[i]);
        }
        BigInteger m1 = hash(xor, lorvavia.core.CryptoUtils.digest(HASH, exchange.user.getBytes(StandardCharsets.UTF_8)), hexBytes(exchange.salt),
                hexBytes(exchange.clientPublic), hexBytes(serverPublic), key.toByteArray());
        if (!m1.equals(new BigInteger(clientProof, 16))) {
            return new JSONObject().put("M2", "null");
        }
        exchange.signedIn = true;
        exchange.sessionKey = key;
        BigInteger m2 = hash(hexBytes(exchange.clientPublic), m1.toByteArray(), key.toByteArray());
        // no second factor device: the app goes on to the phone that the code is sent to
        return new JSONObject().put("M2", m2.toString(16)).put("sftypes", new JSONArray());
    }

    // activation

    private JSONObject setPhone(Exchange exchange, Map<String, String> request) throws Exception {
        if (!exchange.signedIn) {
            return error("NOT_AUTHENTICATED");
        }
        String number = request.getOrDefault("PHONE_NUM", "").replaceAll("[^0-9]", "");
        String country = request.getOrDefault("COUNTRY_CODE", "");
        boolean valid = number.length() >= 6;
        if (valid) {
            m_phones.computeIfAbsent(exchange.user, k -> new ArrayList<>()).removeIf(p -> number.equals(p.optString("PHONE_NUM")));
            m_phones.get(exchange.user).add(new JSONObject().put("PHONE_NUM", number).put("PHONE_TYPE", request.get("PHONE_TYPE")).put("COUNTRY_CD", country));
            exchange.activationCode = activationCode();
            m_sms.put(number, exchange.activationCode);
        }
        return new JSONObject().put("SET_PHONE_DATA", valid).put("IS_VALID_PHONE", valid)
                .put("FORMATTED_NUMBER", (country.isEmpty() ? "" : "+" + country + " ") + number);
    }

    private JSONObject params(Exchange exchange) throws Exception {
        if (!exchange.signedIn) {
            return error("NOT_AUTHENTICATED");
        }
        RSAPublicKey key = (RSAPublicKey) m_rsa.getPublic();
        exchange.challenge = newChallenge();
        return new JSONObject().put("ALGO", OCRA_SUITE).put("HASH_ALGO", HASH).put("MODULUS", key.getModulus().toString(16))
                .put("EXPONENT", key.getPublicExponent().toString(16)).put("CHALLENGE", exchange.challenge);
    }

    /**
     * The app's key: the OCRA key of the SRP session key and the device id, as the app makes it;
     * its response to the challenge (counter 1, the PIN's hash) shows that it holds the same.
     */
    private JSONObject completeSetup(Exchange exchange, Map<String, String> request) throws Exception {
        if (!exchange.signedIn || exchange.challenge == null) {
            return error("NOT_AUTHENTICATED");
        }
        String pin = rsaDecrypt(request.get("E_PIN"));
        String uuid = rsaDecrypt(request.get("E_DEVICE_ID"));
        String hashedSk = hex(digest(exchange.sessionKey.toByteArray()));
        String ocraKey = hex(digest(hashedSk.getBytes(), uuid.getBytes()));
        String pinHash = hex(digest(pin.getBytes(StandardCharsets.UTF_8))).toUpperCase();
        String expected = lorvavia.core.OcraCalculator.generateOcra(OCRA_SUITE, ocraKey, "1", exchange.challenge, pinHash, null, null);
        if (!expected.equals(request.get("CHALLENGE_RESPONSE"))) {
            return new JSONObject().put("RESULT", false).put("ACTIVATION_RESULT", false);
        }
        String serial = "K" + (1000001 + m_keys.size());
        m_keys.put(serial, new Key(serial, exchange.user, ocraKey, lorvavia.core.KeyUtils.hashWithAlgorithm(HASH, uuid), 2));
        m_recovery.m_pinHashes.put(serial, pinHash(pin));
        exchange.challenge = null;
        return new JSONObject().put("RESULT", true).put("ACTIVATION_RESULT", true).put("SERIAL_NO", serial);
    }

    /**
     * A session id for the user's key activation, as the broker's web page shows it (in the key's
     * activation code form).
     */
    public String sessionIdFor(String user) {
        String sid = activationCode();
        m_sessionIds.put(sid, user);
        return sid;
    }

    /** A session-id activation: the OCRA parameters and the stand-in's Diffie-Hellman half. */
    private JSONObject activate(Exchange exchange, String sid) throws Exception {
        String user = m_sessionIds.remove(sid);
        if (user == null) {
            return error("INVALID_QR_CODE");
        }
        RSAPublicKey key = (RSAPublicKey) m_rsa.getPublic();
        exchange.user = user;
        exchange.challenge = newChallenge();
        exchange.dhSecret = new BigInteger(256, RANDOM);
        exchange.dhChallenge = new BigInteger(128, RANDOM);
        JSONObject dh = new JSONObject().put("p", modulus().toString(16)).put("g", generator().toString(16))
                .put("A", generator().modPow(exchange.dhSecret, modulus()).toString(16)).put("challenge", exchange.dhChallenge.toString(16));
        return new JSONObject().put("ALGO", OCRA_SUITE).put("HASH_ALGO", HASH).put("MODULUS", key.getModulus().toString(16))
                .put("EXPONENT", key.getPublicExponent().toString(16)).put("CHALLENGE", exchange.challenge).put("dh", dh);
    }

    /**
     * The key of a session-id activation, made from the Diffie-Hellman secret and the device id as
     * the app makes it; the app's proof of the secret and its response to the challenge (counter 1,
     * the PIN's hash) show that it holds the same.
     */
    private JSONObject completeActivation(Exchange exchange, Map<String, String> request) throws Exception {
        if (exchange.dhSecret == null) {
            return error("NOT_INITIALIZED");
        }
        BigInteger shared = new BigInteger(request.get("B"), 16).modPow(exchange.dhSecret, modulus());
        BigInteger x = lorvavia.core.CryptoUtils2.hashToBigInteger(HASH, new byte[][] {shared.toByteArray()});
        BigInteger proof = lorvavia.core.CryptoUtils2.hashToBigInteger(HASH, new byte[][] {exchange.dhChallenge.toByteArray(), x.toByteArray()});
        String uuid = rsaDecrypt(request.get("E_DEVICE_ID"));
        String pin = rsaDecrypt(request.get("E_PIN"));
        String ocraKey = lorvavia.core.CryptoUtils2.hashToHex(HASH, new byte[][] {
                new BigInteger(1, lorvavia.core.CryptoUtils.digest(HASH, x.toByteArray())).toString(16).getBytes(StandardCharsets.US_ASCII), uuid.getBytes(StandardCharsets.US_ASCII)});
        String expected = lorvavia.core.OcraCalculator.generateOcra(OCRA_SUITE, ocraKey, "1",
                lorvavia.core.CryptoUtils2.formatChallenge(exchange.challenge), pinHash(pin), "", "");
        exchange.dhSecret = null;
        if (!proof.toString(16).equals(request.get("DCR")) || !expected.equals(request.get("CHALLENGE_RESPONSE"))) {
            return new JSONObject().put("ACTIVATION_RESULT", false);
        }
        String serial = "K" + (1000001 + m_keys.size());
        m_keys.put(serial, new Key(serial, exchange.user, ocraKey, lorvavia.core.KeyUtils.hashWithAlgorithm(HASH, uuid), 2));
        m_recovery.m_pinHashes.put(serial, pinHash(pin));
        return new JSONObject().put("ACTIVATION_RESULT", true).put("SERIAL_NO", serial);
    }

    String rsaDecrypt(String hex) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, m_rsa.getPrivate());
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
    }

    // the key's banking: its user's debit card (a number of the stand-in's own from the serial),
    // the merchants, and the broker's accounts for direct debits and check deposits

    /** The activated key that the request names (its serial and the device id's hash). */
    private Key key(Map<String, String> request) {
        Key key = m_keys.get(request.getOrDefault("SERIAL_NO", ""));
        return key != null && key.hashedUuid.equals(request.get("H_UUID")) ? key : null;
    }

    /** The card number of the key's user (PRN). */
    public static String cardOf(Key key) {
        return "5399" + String.format("%012d", Math.abs((long) key.user.hashCode()));
    }

    /** The merchants, each with the seconds its pre-authorisations last. */
    private static JSONArray merchants() throws Exception {
        return new JSONArray().put(new JSONObject().put("NAME", "ONLINE").put("TIMEOUT", PREAUTH_SECONDS).put("TRANSLATE_NAME", false));
    }

    private JSONObject banking(Key key) throws Exception {
        if (key == null) {
            return error("INVALID_IB_KEY");
        }
        JSONArray accounts = new JSONArray();
        for (Account account : m_state.getAccounts()) {
            accounts.put(new JSONObject().put("ib_acct_id", account.getId()).put("acct_id", account.getId()).put("enrolled", true));
        }
        JSONObject services = new JSONObject()
                .put("DEBIT_CARD", new JSONObject().put("DC_PRN", new JSONArray().put(new JSONArray().put(cardOf(key)).put(false))).put("DC_MERCHANTS", merchants()))
                .put("DIRECT_DEBIT", new JSONObject().put("ACCOUNT_LIST", accounts))
                .put("CHECK_SCAN", new JSONObject().put("ACCOUNT_LIST", accounts).put("disclaimer_html", "Checks are deposited to the account chosen."));
        return new JSONObject().put("BANKING", true).put("SERVICES", services);
    }

    /**
     * A pre-authorisation signed by the key: the HMAC (with the OCRA key) of the SHA-256 of
     * card, amount, currency and the key's counter, which moves on one for each signature.
     */
    private JSONObject authorize(Key key, Map<String, String> request) throws Exception {
        if (key == null || !cardOf(key).equals(request.get("PRN"))) {
            return error("DC_101_INVALID_IB_KEY");
        }
        String signed = request.get("PRN") + ":" + request.get("AMOUNT") + ":" + request.get("CURRENCY") + ":";
        for (int counter = key.counter; counter < key.counter + 10; counter++) {
            String challenge = lorvavia.core.CryptoUtils2.hashString(signed + counter);
            String expected = lorvavia.core.CryptoUtils.bytesToHex(lorvavia.core.CryptoUtils2.hmac(
                    lorvavia.core.CryptoUtils.stripLeadingZero(lorvavia.core.CryptoUtils.hexToBytes(key.ocraKey)), challenge.getBytes()));
            if (expected.equalsIgnoreCase(request.get("H"))) {
                key.counter = counter + 1;
                m_preauthorized.add(signed.substring(0, signed.length() - 1));
                return new JSONObject().put("RESULT", true).put("EXPIRATION", String.valueOf(System.currentTimeMillis() + PREAUTH_SECONDS * 1000L));
            }
        }
        return error("DC_103_INVALID_HMAC");
    }

    /**
     * Whether h is the key's signature of the message with one of its next counters: the HMAC
     * (with the OCRA key) of the SHA-256 of message and counter; the counter then moves past it.
     */
    boolean signed(Key key, String message, String h) {
        for (int counter = Math.max(0, key.counter - 1); counter < key.counter + 10; counter++) {
            String challenge = lorvavia.core.CryptoUtils2.hashString(message + counter);
            String expected = lorvavia.core.CryptoUtils.bytesToHex(lorvavia.core.CryptoUtils2.hmac(
                    lorvavia.core.CryptoUtils.stripLeadingZero(lorvavia.core.CryptoUtils.hexToBytes(key.ocraKey)), challenge.getBytes()));
            if (expected.equalsIgnoreCase(h)) {
                key.counter = Math.max(key.counter, counter + 1);
                return true;
            }
        }
        return false;
    }

    /** The keys' recoveries and added users. */
    public KeyRecoveryJob recovery() {
        return m_recovery;
    }

    /** The money transfers that the key authorises. */
    public KeyTransfersJob transfers() {
        return m_transfers;
    }

    /** A test push to the key's device: the stand-in sends none, it counts them. */
    private JSONObject pushTest(Key key) throws Exception {
        if (key == null) {
            return error("INVALID_IB_KEY");
        }
        m_testPushes.add(key.serial);
        return new JSONObject().put("RESULT", true);
    }

    /** The serials of the keys that asked for a test push. */
    public List<String> testPushes() {
        return m_testPushes;
    }

    /** The pre-authorisations granted: card, amount and currency. */
    public List<String> preauthorized() {
        return m_preauthorized;
    }

    // helpers

    private static byte[] hexBytes(String hex) {
        return new BigInteger(hex, 16).toByteArray();
    }

    private static byte[] digest(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH);
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BigInteger hash(byte[]... parts) {
        return new BigInteger(1, digest(parts));
    }

    /** The PIN's hash as the app's key hashes it (upper case hex of its SHA-1). */
    public static String pinHash(String pin) {
        return hex(digest(pin.getBytes(StandardCharsets.UTF_8))).toUpperCase();
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static String sessionId(String cookies) {
        if (cookies != null) {
            for (String part : cookies.split(";")) {
                if (part.trim().startsWith(COOKIE + "=")) {
                    return part.trim().substring(COOKIE.length() + 1);
                }
            }
        }
        return null;
    }
}
