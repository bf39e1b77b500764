// A plain stand-in for the broker's server (not the real one): the key service's recovery of a
// key (its data lost on the phone, or the phone's key id changed) and a user added to a key by a
// session id, answered by AuthServiceJob's HTTP part from its in-memory state.
package server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Recovery: the app asks whether its device id holds a key (PHONE_CURRENTLY_ENABLED), the user
 * signs in (SRP, AuthServiceJob), the service "sends" a code to the user's phone
 * (INIT_RECOVER_AUTH_DATA_LOSS, or INIT_RECOVER_AUTH when the key id changed), the app checks it
 * (VALIDATE_AC) and asks the key's parameters (GET_PARAMS) as an activation does, and
 * COMPLETE_RECOVER_AUTH gives the user's key a new secret, made from the sign-in's session key and
 * the device id as the app makes it. A user added to an activated key by a session id
 * (ACTIVATE_ADD_USER, COMPLETE_ADD_USER) answers the service's challenge with the key.
 */
public final class KeyRecoveryJob {
    private static final String HASH = "SHA-1";
    /** The hash of each key's PIN (sent RSA-encrypted at its activation), by serial. */
    final Map<String, String> m_pinHashes = new ConcurrentHashMap<>();
    private final List<String> m_recovered = new CopyOnWriteArrayList<>();
    private final Map<String, String> m_addedUsers = new ConcurrentHashMap<>();

    /** The serials of the keys recovered. */
    public List<String> recovered() {
        return m_recovered;
    }

    /** The users added to activated keys: the key's serial by user. */
    public Map<String, String> addedUsers() {
        return m_addedUsers;
    }

    /** The answer to a recovery or add-user request; null for another action. */
    Object answer(AuthServiceJob service, AuthServiceJob.Exchange exchange, Map<String, String> request) throws Exception {
        switch (request.getOrDefault("ACTION", "")) {
            case "PHONE_CURRENTLY_ENABLED":
                return new JSONObject().put("HAS_DYNAMIC_AUTHENTICATOR", keyOfDevice(service, request.get("H_UUID")) != null).put("FROM_STANDALONE", false);
            case "INIT_RECOVER_AUTH_DATA_LOSS":
            case "INIT_RECOVER_AUTH":
                return sendCode(service, exchange);
            case "COMPLETE_RECOVER_AUTH":
                return completeRecovery(service, exchange, request);
            case "ACTIVATE_ADD_USER":
                return activateAddUser(service, exchange, request.getOrDefault("QR_CODE_SID", ""));
            case "COMPLETE_ADD_USER":
                return completeAddUser(service, exchange, request);
            default:
                return null;
        }
    }

    private static AuthServiceJob.Key keyOfDevice(AuthServiceJob service, String hashedUuid) {
        for (AuthServiceJob.Key key : service.keys().values()) {
            if (key.hashedUuid.equals(hashedUuid)) {
                return key;
            }
        }
        return null;
    }

    private static AuthServiceJob.Key keyOfUser(AuthServiceJob service, String user) {
        for (AuthServiceJob.Key key : service.keys().values()) {
            if (key.user.equals(user)) {
                return key;
            }
        }
        return null;
    }

    /** The signed-in user's code to the user's first phone, if the user has a key to recover. */
    private static JSONObject sendCode(AuthServiceJob service, AuthServiceJob.Exchange exchange) throws Exception {
        if (!exchange.signedIn) {
            return new JSONObject().put("ERROR", "NOT_AUTHENTICATED");
        }
        List<JSONObject> phones = service.m_phones.get(exchange.user);
        if (keyOfUser(service, exchange.user) == null || phones == null || phones.isEmpty()) {
            return new JSONObject().put("RESULT", false);
        }
        exchange.activationCode = AuthServiceJob.activationCode();
        service.m_sms.put(phones.get(0).getString("PHONE_NUM"), exchange.activationCode);
        return new JSONObject().put("RESULT", true);
    }

    /** The user's key with the new secret, checked by the app's response to the challenge. */
    private JSONObject completeRecovery(AuthServiceJob service, AuthServiceJob.Exchange exchange, Map<String, String> request) throws Exception {
        AuthServiceJob.Key old = keyOfUser(service, exchange.user == null ? "" : exchange.user);
        if (!exchange.signedIn || exchange.challenge == null || old == null) {
            return new JSONObject().put("ERROR", "NOT_AUTHENTICATED");
        }
        String pin = service.rsaDecrypt(request.get("E_PIN"));
        String uuid = service.rsaDecrypt(request.get("E_DEVICE_ID"));
        String hashedSk = lorvavia.core.CryptoUtils2.hashToHex(HASH, new byte[][] {exchange.sessionKey.toByteArray()});
        String ocraKey = lorvavia.core.CryptoUtils2.hashToHex(HASH, new byte[][] {hashedSk.getBytes(), uuid.getBytes()});
        String expected = lorvavia.core.OcraCalculator.generateOcra(AuthServiceJob.OCRA_SUITE, ocraKey, "1",
                lorvavia.core.CryptoUtils2.formatChallenge(exchange.challenge), AuthServiceJob.pinHash(pin), null, null);
        exchange.challenge = null;
        if (!expected.equals(request.get("CHALLENGE_RESPONSE"))) {
            return new JSONObject().put("RESULT", false).put("ACTIVATION_RESULT", false);
        }
        service.keys().put(old.serial, new AuthServiceJob.Key(old.serial, old.user, ocraKey, lorvavia.core.KeyUtils.hashWithAlgorithm(HASH, uuid), 2));
        m_pinHashes.put(old.serial, AuthServiceJob.pinHash(pin));
        m_recovered.add(old.serial);
        return new JSONObject().put("RESULT", true).put("ACTIVATION_RESULT", true).put("SERIAL_NO", old.serial);
    }

    /** A session id of another user for the activated key: the challenge the key answers. */
    private static JSONObject activateAddUser(AuthServiceJob service, AuthServiceJob.Exchange exchange, String sid) throws Exception {
        String user = service.m_sessionIds.remove(sid);
        if (user == null) {
            return new JSONObject().put("ERROR", "INVALID_QR_CODE");
        }
        exchange.user = user;
        exchange.challenge = AuthServiceJob.newChallenge();
        return new JSONObject().put("ALGO", AuthServiceJob.OCRA_SUITE).put("HASH_ALGO", HASH).put("CHALLENGE", exchange.challenge);
    }

    /** The key's response (its OCRA with the PIN's hash at one of its counters) adds the user. */
    private JSONObject completeAddUser(AuthServiceJob service, AuthServiceJob.Exchange exchange, Map<String, String> request) throws Exception {
        AuthServiceJob.Key key = service.keys().get(request.getOrDefault("SERIAL_NO", ""));
        String challenge = exchange.challenge;
        exchange.challenge = null;
        if (key == null || challenge == null) {
            return new JSONObject().put("RESULT", false).put("ACTIVATION_RESULT", false);
        }
        for (int counter = 0; counter < key.counter + 10; counter++) {
            String expected = lorvavia.core.OcraCalculator.generateOcra(AuthServiceJob.OCRA_SUITE, key.ocraKey, Integer.toHexString(counter),
                    lorvavia.core.CryptoUtils2.formatChallenge(challenge), m_pinHashes.get(key.serial), "", "");
            if (expected.equals(request.get("CHALLENGE_RESPONSE"))) {
                m_addedUsers.put(exchange.user, key.serial);
                return new JSONObject().put("RESULT", true).put("ACTIVATION_RESULT", true);
            }
        }
        return new JSONObject().put("RESULT", false).put("ACTIVATION_RESULT", false);
    }
}
