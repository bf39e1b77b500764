/*
 * Runs a device activation against two server endpoints: a password-based SRP login on the auth
 * URL, then second-factor, user-enabled and phone-number steps, and finally an OCRA
 * challenge-response setup on the management URL, after which keys are saved. Each step reports
 * through a callback rather than a return value, and each server call returns its response text
 * directly, so a chain of steps runs on the calling thread. Steps share state in instance fields:
 * the SRP session and its key, the chosen second-factor type, the challenge parameters and the
 * activation parameters. The key from the login is reused later, so checkKeys needs an earlier
 * successful login on the same instance.
 */
package lorvavia.core;

import static AlvoVik.AlvoVikClient.mapServerError;
import static lorvavia.core.Account.getJsonValue;
import static lorvavia.core.Account.jsonPropExists;

import AlvoVik.AlvoVikClient;
import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneType;
import AlvoVik.PlatformAccessorDelegate;
import AlvoVik.SecondFactorType;
import AlvoVik.ServerEnvironment;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries a single activation from login to key saving; its public fields are read
 * and replaced by the methods below, so overlapping calls on one instance would share and
 * overwrite the same fields.
 */
public class ActivationManager {

    /**
     * Client context that supplies the auth and management URLs, app and device descriptors,
     * preferences, file storage and the helpers used to detect and extract errors in response
     * text.
     */
    public AlvoVik.AlvoVikClient context;
    /**
     * Reset to null by initialize, set by srpComplete when the server offers exactly one type or
     * by secondFactorChosen, and read by secondFactorWithCurrentType.
     */
    public SecondFactorType secondFactorType;
    /**
     * Besides the exchanged values it keeps the hash algorithm, modulus, generator and group that
     * srpInit may replace with the server's; the session key stored through setDhPrime outlives
     * the login and feeds the OCRA key in constructChallengeResponse.
     */
    public DhSession srpSession;
    /**
     * Filled with "sftype" and "challenge" by secondFactorTypeReturn, then read and extended with
     * "challengeResponse" by secondFactor; nothing here clears it, so values from an earlier
     * challenge stay until overwritten.
     */
    public JSONObject secondFactorParams = new JSONObject();
    /**
     * Gathers the OCRA parameters from startOcraInitialization, the derived key and counter from
     * constructChallengeResponse and the server's results from sendChallengeResponseAsFirstUser;
     * the whole object is then handed to saveKeysAsFirstUser.
     */
    public JSONObject activationParams = new JSONObject();
    /**
     * Sends each request and returns the raw response text; its getSession value is reused in the
     * image challenge URL, so the same instance must serve the whole activation.
     */
    public Account serverRequests;
    /**
     * Reset to 0 by initialize; srpInit gives up once this reaches 5.
     */
    public int srpRetryCount = 0; // Number of srpInit() retries after the server's SRP values did not match ours

    /**
     * The Account is created once here and kept for the object's life, so whatever session it
     * tracks carries from login through activation.
     */
    public ActivationManager(AlvoVik.AlvoVikClient context) {
        this.context = context;
        this.serverRequests = new Account();
    }


    /**
     * Authenticate user with the server and determine second factor type.
     * @param verbose Whether LorvaVia debug logging is on
     * @param verboseSecrets Whether LorvaVia secrets logging is on
     * @param deviceId User's username
     * @param password User's password or access key
     * @param serverEnv Server environment to connect to
     * @param cb Callback for status updates and result
     */
    public void initialize(final boolean verbose, final boolean verboseSecrets, final String deviceId, final String password, final ServerEnvironment serverEnv, final IPlatformAccessor platformAccessor, final SecondFactorCallback cb) {
        // Any exception from the nested steps, including JSONException and the
        // InterruptedException that srpInit's retry pause can raise, ends here as ERROR; every
        // step below runs synchronously inside this call, so this catch covers the login and the
        // second-factor lookup that follows it.
        try {
            if (verbose) platformAccessor.log2("LorvaVia Activate", 1, "Initialize called");

            // verify we have a server environment set
            if (serverEnv == null) {
                platformAccessor.log2("LorvaVia Activate", 4, "initialize(): No Server Environment.");

                cb.onError(KeyCallbackError.NO_SERVER_ENVIRONMENT);
                return;
            }

            // When this check returns false nothing more runs here and no callback is made from
            // this method.
            if (!CellHolder.requireNetwork(platformAccessor, cb)) return;

            // create a new SRP session if there is none or it has no hash algorithm
            if (srpSession == null || !CellHolder.isNonEmpty(srpSession.getHashAlgorithm())) {
                // A session that already has a hash algorithm is kept, together with any modulus,
                // generator and group an earlier srpInit copied from the server, so a repeated
                // initialize starts from those values.
                srpSession = new DhSession(platformAccessor);
            }
            // Cleared so a type recorded in an earlier attempt cannot be used by
            // secondFactorWithCurrentType before this login offers or records a new one.
            secondFactorType = null;
            // Same pattern as the network check: false stops here without a callback from this
            // method.
            if (!CellHolder.initServer(verbose, "ENABLE_USER", platformAccessor, serverRequests, context, cb)) {
                return;
            }

            // Without this reset a count left from an earlier attempt would shorten the retries; a
            // count left at 4 would fail on the very first mismatch.
            srpRetryCount = 0;
            srpInit(verbose, verboseSecrets, deviceId, password, platformAccessor, cb);
        } catch (Exception e) {
            platformAccessor.log2("LorvaVia Activate", 4, "initialize() failed");
            platformAccessor.logException("LorvaVia Activate", "Exception: ", e);
            cb.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Initialize secure remote password protocol exchange, part 1
     */
    public final void srpInit(final boolean verbose, final boolean verboseSecrets, final String deviceId, final String password, final IPlatformAccessor platformAccessor, final SecondFactorCallback cb) throws InterruptedException, JSONException {
        // Sends the username and A, reads the server's parameters, restarts itself with the
        // server's values on a mismatch, then stores B and the salt and continues into
        // srpComplete, so one call runs the whole exchange.
        if (verbose) platformAccessor.log2("LorvaVia Activate", 1, "srpInit() called");

        // The password is kept in the session through setServerChallenge; later steps read it back
        // from there, including the shortened form made below.
        srpSession.setDeviceId(deviceId);
        // The next steps draw a random secret, logged later as a, with up to as many bits as the
        // default modulus constant (for a 2048-bit modulus, a value from 0 to 2^2048 − 1), derive
        // the public value A from it with the session generator and modulus, and send A with the
        // username to the auth URL.
        srpSession.setServerChallenge(password);
        // generate a random number as long as the modulus
        srpSession.setDhPublicValue(new BigInteger(new BigInteger(DhSession.CryptoParams.modulusHex, 16).bitLength(), new SecureRandom()));
        // compute the public activation key A from the random number
        srpSession.setActivationKey(CryptoUtils2.computeClientPublic(srpSession.getDhPublicValue(), srpSession.getGenerator(), srpSession.getModulus()));

        // Send username (deviceId) and our calculated activation key
        String login = serverRequests.initLogin(verbose, verboseSecrets, deviceId, srpSession.getActivationKey(), context.authUrl, platformAccessor);
        // The response is logged here only when verbose; on an error it is logged below
        // regardless.
        if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "httpAuthResponse: " + login);
        // An error in the response text is mapped to a callback error and the exchange stops
        // before any SRP value is read.
        if (context.hasErrorInResponse(login)) {
            KeyCallbackError e = mapServerError(context.getErrorFromResponse(login));
            platformAccessor.log2("LorvaVia Activate", 4, "httpAuthResponse: " + login);
            cb.onError(e);
            return;
        }

        // This protocol requires an agreed-upon hash algorithm and other parameters - check that the server's values match the default values
        if (!srpSession.getHashAlgorithm().equals(getJsonValue(login, "hash", platformAccessor))
                || !srpSession.getModulus().equals(getJsonValue(login, "N", platformAccessor))
                || !srpSession.getGenerator().equals(getJsonValue(login, "g", platformAccessor))
                || !srpSession.getDhGroup().equals(getJsonValue(login, "proto", platformAccessor))) {

            // A difference in any one of hash, N, g or proto triggers a retry. Trace: the count is
            // 0 on the first call; each mismatch raises it and pauses one second, and a retry
            // happens while it is below 5, so five mismatches in a row mean five login requests
            // and five pauses, then SRPINIT_LOOP_SAFEGUARD.
            platformAccessor.log2("LorvaVia Activate", 2, "server values did not match with defaults, calling srpInit() again for try: " + srpRetryCount);

            // change default values to match server values
            srpSession.setHashAlgorithm(getJsonValue(login, "hash", platformAccessor));
            // The server's values replace the session's so the next attempt computes A with them;
            // they also stay in the session for a later initialize, which keeps this session.
            srpSession.setModulus(getJsonValue(login, "N", platformAccessor));
            srpSession.setGenerator(getJsonValue(login, "g", platformAccessor));
            srpSession.setDhGroup(getJsonValue(login, "proto", platformAccessor));

            // Let's do this again with the new values
            srpRetryCount++;
            // The pause comes before the limit test, so even the failing fifth mismatch waits one
            // second; an interrupt here throws InterruptedException to the caller.
            TimeUnit.SECONDS.sleep(1);
            if (srpRetryCount < 5) {
                // The recursive call draws a new secret and sends a new A; the return keeps this
                // frame from going on with the mismatched response.
                srpInit(verbose, verboseSecrets, deviceId, password, platformAccessor, cb);
                return;
            } else {
                platformAccessor.log2("LorvaVia Activate", 4, "srpInit() was called too many times. Executing callback.fail()");
                cb.onError(KeyCallbackError.SRPINIT_LOOP_SAFEGUARD);
                return;
            }
        }

        // Boolean.parseBoolean makes only "true", in any case, enable long passwords; a null value
        // or any other text counts as false.
        final boolean longPasswordProtocol = Boolean.parseBoolean(getJsonValue(login, "lp", platformAccessor));
        platformAccessor.log2("LorvaVia Activate", 2, "long passwords enabled: " + longPasswordProtocol);

        // If the server does not support long password protocol, shorten the user-submitted password to 8 characters for compatibility
        if (!longPasswordProtocol) {
            // For example "correcthorse" (12 characters) becomes "correcth". A has already been
            // sent and does not use the password, while srpComplete derives the key from this
            // shortened value.
            if (srpSession.getServerChallenge().length() > 8) srpSession.setServerChallenge(srpSession.getServerChallenge().substring(0, 8));
        }

        // store server public parameters B and s
        srpSession.setDhPrivateValue(new BigInteger(getJsonValue(login, "B", platformAccessor), 16));
        // B arrives as hex, is parsed base 16 and stored through setDhPrivateValue (it is logged
        // as B); s stays as text and serves as the salt in the key and proof computations.
        srpSession.setSignature(getJsonValue(login, "s", platformAccessor));

        srpComplete(verbose, verboseSecrets, deviceId, platformAccessor, cb);
    }

    /**
     * Secure remote password protocol exchange part 2. Called after srpInit.
     * @throws JSONException
     */
    public final void srpComplete(final boolean verbose, final boolean verboseSecrets, final String deviceId, final IPlatformAccessor platformAccessor, final SecondFactorCallback cb) throws JSONException {
        // Derives the session key and both proofs, sends the client proof, checks the server's
        // reply and proof, then branches on how many second-factor types the server offers.
        if (verbose) platformAccessor.log2("LorvaVia Activate", 1, "srpComplete() called");

        // this section is doing SRP calculations
        // an SRP session is contained in the object srpSession

        srpSession.setDhPrime(CryptoUtils2.computeSessionKey(srpSession.getDeviceId(), srpSession.getServerChallenge(), srpSession.getDhPublicValue().toString(16), srpSession.getActivationKey(), srpSession.getSignature(), srpSession.getModulus(), srpSession.getGenerator(), srpSession.getDhPrivateValue().toString(16), srpSession.getHashAlgorithm()));
        // K, stored through setDhPrime, comes from username, password, secret a, A, salt, N, g, B
        // and the hash algorithm; M1, computed here from the same inputs, is the proof sent to the
        // server, and both depend on the possibly shortened password.
        srpSession.setDhServerPublic(CryptoUtils2.computeClientProof(srpSession.getDeviceId(), srpSession.getServerChallenge(), srpSession.getDhPublicValue().toString(16), srpSession.getActivationKey(), srpSession.getSignature(), srpSession.getModulus(), srpSession.getGenerator(), srpSession.getDhPrivateValue().toString(16), srpSession.getHashAlgorithm(), platformAccessor));
        // The expected server proof M2 is built from A, K and M1, so it must be computed after the
        // two lines above.
        srpSession.setDhSecret(CryptoUtils2.computeServerProof(srpSession.getActivationKey(), srpSession.getDhPrime(), srpSession.getDhServerPublic(), srpSession.getHashAlgorithm(), platformAccessor));

        // Secret values, including the password-derived key, are logged only when both flags are
        // set; readSecondary is applied to the username and K before they are logged.
        if (verbose && verboseSecrets) {
            platformAccessor.log2("LorvaVia Activate", 2, "SRP username " + platformAccessor.readSecondary(srpSession.getDeviceId()));
            platformAccessor.log2("LorvaVia Activate", 2, "SRP salt " + srpSession.getSignature());
            platformAccessor.log2("LorvaVia Activate", 2, "SRP a " + srpSession.getDhPublicValue().toString(16));
            platformAccessor.log2("LorvaVia Activate", 2, "SRP A " + srpSession.getActivationKey());
            platformAccessor.log2("LorvaVia Activate", 2, "SRP B " + srpSession.getDhPrivateValue().toString(16));
            platformAccessor.log2("LorvaVia Activate", 2, "SRP K " + platformAccessor.readSecondary(srpSession.getDhPrime().toString()));
            platformAccessor.log2("LorvaVia Activate", 2, "SRP M1 " + srpSession.getDhServerPublic().toString(16));
            platformAccessor.log2("LorvaVia Activate", 2, "SRP M2 Client " + srpSession.getDhSecret().toString(16));
        }

        // completeAuth, part 1 sends our generated M1 to the server, and should get back M2. If M2 does not match what the client generated then authentication failed!
        String completeAuth = serverRequests.completeAuth(verbose, verboseSecrets, srpSession.getDhServerPublic().toString(16), context.authUrl, platformAccessor);
        // M1 goes out as lowercase hex from BigInteger.toString(16); an error in the response ends
        // the exchange with the mapped callback error.
        if (context.hasErrorInResponse(completeAuth)) {
            KeyCallbackError e = mapServerError(context.getErrorFromResponse(completeAuth));
            platformAccessor.log2("LorvaVia Activate", 4, "httpCompleteAuthResponse: " + completeAuth);
            cb.onError(e);
            return;
        }

        if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "httpCompleteAuthResponse: " + completeAuth);

        // reached_max_login counts only if present and its text parses as true; it is checked
        // before M2, so a locked-out user gets MAX_LOGINS_REACHED rather than an M2 error.
        if (jsonPropExists(completeAuth, "reached_max_login", platformAccessor) && Boolean.parseBoolean(getJsonValue(completeAuth, "reached_max_login", platformAccessor))) {
            platformAccessor.log2("LorvaVia Activate", 4, "Reached max login for " + platformAccessor.readSecondary(srpSession.getDeviceId()) + "when attempting to COMPLETEAUTH");
            cb.onError(KeyCallbackError.MAX_LOGINS_REACHED);
            return;
        }

        // Server might have rejected M1 and returned null as M2.
        if (jsonPropExists(completeAuth, "M2", platformAccessor) && getJsonValue(completeAuth, "M2", platformAccessor).equalsIgnoreCase("null")) {
            // A literal "null" for M2, in any case, is reported as M1_REJECTED; a response with no
            // M2 field skips this test and goes on to verification.
            platformAccessor.log2("LorvaVia Activate", 4, "Server rejected our M1");
            cb.onError(KeyCallbackError.M1_REJECTED);
            return;
        }

        // Compare M2 from server with M2 we generated
        String M2serv = getJsonValue(completeAuth, "M2", platformAccessor);
        // The server's M2 is checked against values recomputed from A, K and M1; only a match lets
        // the flow reach the second-factor step.
        boolean mvalid = CryptoUtils2.verifyServerProof(M2serv, srpSession.getActivationKey(), srpSession.getDhPrime(), srpSession.getDhServerPublic(), srpSession.getHashAlgorithm(), platformAccessor);
        if (!mvalid) {
            platformAccessor.log2("LorvaVia Activate", 4, "verifyM2 failed, server and client M2 do not match.");
            platformAccessor.log2("LorvaVia Activate", 4, "Server M2: " + M2serv);
            platformAccessor.log2("LorvaVia Activate", 4, "Client M2: " + srpSession.getServerNonce());

            cb.onError(KeyCallbackError.CLIENT_SERVER_M2_MISMATCH);
            return;
        }
        platformAccessor.log2("LorvaVia Activate", 2, "Server M2 verified successfully.");


        // Starts empty; the else branch at the end handles a missing field without reading this
        // array.
        JSONArray sftypes = new JSONArray();
        if (jsonPropExists(completeAuth, "sftypes", platformAccessor)) {
            // The response is parsed once more as a JSONObject so sftypes can be read in its own
            // shape.
            JSONObject authDetails = new JSONObject(completeAuth);

            String sftypesVal = authDetails.getString("sftypes");
            // The first character decides the shape: a value like ["5","4.2"] is read as an array,
            // while a plain value like 5.1 is wrapped into the one-element array ["5.1"].
            if (sftypesVal.charAt(0) == '[') {
                sftypes = authDetails.getJSONArray("sftypes");
            }
            else {
                /* Edge cases: convert a single sftypes String into a JSONArray of length 1 */
                sftypes.put(authDetails.getString("sftypes"));
            }

            if (sftypes.length() == 0) {
                // No types offered: the user-enabled check runs with secondFactorCompleted false,
                // so cb is used as a SecondFactorCallback and, for an enabled user, the flow ends
                // in onDevicesListed with the phone list.
                isUserEnabled(verbose, cb, false, false, platformAccessor);
            }

            /* Exactly one second factor type */
            else if (sftypes.length() == 1) {
                if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "sftypes[0]: " + sftypes.getString(0));

                /* Call completeAuth(1) to get the challenge and call the callback. sftypes[0] is the only possible sftype. */
                final String sftypes0 = sftypes.getString(0);
                // The single type is recorded so secondFactorWithCurrentType can use it without
                // the caller choosing; completeAuth1 then fetches that type's challenge from the
                // server.
                secondFactorType = SecondFactorType.fromString(sftypes0);
                final String completeAuth2 = serverRequests.completeAuth1(verbose, sftypes0, context.authUrl, platformAccessor);
                if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "httpCompleteAuth2Response: " + completeAuth2);
                if (context.hasErrorInResponse(completeAuth2)) {
                    KeyCallbackError e = mapServerError(context.getErrorFromResponse(completeAuth2));
                    platformAccessor.log2("LorvaVia Activate", 4, "httpCompleteAuth2Response: " + completeAuth2);
                    cb.onError(e);
                    return;
                }

                // secondFactorTypeReturn stores this challenge for secondFactor and picks the
                // callback method by type.
                String challenge = getJsonValue(completeAuth2, "challenge", platformAccessor);
                secondFactorTypeReturn(verbose, deviceId, challenge, sftypes0, platformAccessor, cb);
            }

            else { // length >= 2
                // The flow stops here with the list; secondFactorChosen takes the picked type and
                // fetches its challenge the same way the single-type branch does.
                platformAccessor.log2("LorvaVia Activate", 2, "Multiple second factor devices enabled. Calling back with list of enabled devices: " + sftypes);

                ArrayList<SecondFactorType> sfTypesList = new ArrayList<SecondFactorType>();
                // Map the JSONArray to an ArrayList.
                for (int i = 0; i < sftypes.length(); i++) {
                    // Entries are converted in server order and duplicates are kept as sent.
                    sfTypesList.add(SecondFactorType.fromString(sftypes.getString(i)));
                }

                platformAccessor.log2("LorvaVia Activate", 2, "Returning list of multiple second factor types.");
                cb.onSecondFactorTypes(sfTypesList);
            }
        }

        else {
            // Server did not return sftypes value, sftypes list is empty.
            isUserEnabled(verbose, cb, false, false, platformAccessor);
        }

    }

    /**
     * Completes second factor authentication with the previously selected second factor type.
     */
    public void secondFactorWithCurrentType(final boolean verbose, final boolean verboseSecrets, final String deviceId, final String sfType, final boolean many, final IPlatformAccessor platformAccessor, final PhoneNumbersCallback cb) {
        // Uses the type stored by srpComplete or secondFactorChosen; between an initialize reset
        // and either of those, it is null and secondFactor reports ERROR. The string passed here
        // as sfType becomes the challenge response.
        secondFactor(verbose, verboseSecrets, deviceId, sfType, secondFactorType, many, platformAccessor, cb);
    }

    /**
     * Completes second factor authentication, then checks whether the user is enabled.
     */
    public void secondFactor(final boolean verbose, final boolean verboseSecrets, final String deviceId, final String sfValue, final SecondFactorType sfType, final boolean many, final IPlatformAccessor platformAccessor, final PhoneNumbersCallback cb) {
        if (verbose) platformAccessor.log2("LorvaVia Activate", 1, "secondFactor() called");
        if (sfType == null) {
            platformAccessor.log2("LorvaVia Activate", 4, "secondFactor() called with sftype=null");
            cb.onError(KeyCallbackError.ERROR);
            return;
        }

        try {
            // The response is uppercased first, so "ab12cd" becomes "AB12CD"; a null sfValue
            // throws here and the catch below reports ERROR.
            secondFactorParams.put("challengeResponse", sfValue.toUpperCase());

            // sftype was stored by secondFactorTypeReturn, and optString yields "" when it is
            // missing. For type 6 the uppercased response is replaced by a hash of the stored
            // challenge with spaces removed ("12 34 56" becomes "123456") and that response; if no
            // challenge was stored, getString throws and the catch reports ERROR.
            if (secondFactorParams.optString("sftype").equals("6")) {
                if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "IBTK challenge: " + secondFactorParams.getString("challenge").replaceAll(" ", "") + ", IBTK response: " + secondFactorParams.getString("challengeResponse"));
                secondFactorParams.put("challengeResponse", CryptoUtils.hashSeamlessChallenge(secondFactorParams.getString("challenge").replaceAll(" ", ""), secondFactorParams.getString("challengeResponse")));
                if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "IBTK calculated challengeResponse: " + secondFactorParams.get("challengeResponse"));
            }

            // send second factor response to server
            final String twoFactResponse = serverRequests.completeTwoFactor(verbose, verboseSecrets, deviceId, secondFactorParams.getString("challengeResponse"), sfType.getType(), context.authUrl, platformAccessor);
            // The request carries the type from the sfType argument, not the stored sftype,
            // together with the response computed above.
            if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "httpCompleteTwoFactResponse: " + twoFactResponse);
            if (context.hasErrorInResponse(twoFactResponse)) {
                KeyCallbackError e = mapServerError(context.getErrorFromResponse(twoFactResponse));
                platformAccessor.log2("LorvaVia Activate", 4, "httpCompleteTwoFactResponse: " + twoFactResponse);
                cb.onError(e);
                return;
            }

            // check the result of two factor authentication
            final Boolean authRes = Boolean.parseBoolean(getJsonValue(twoFactResponse, "auth_res", platformAccessor));
            // auth_res must parse as true; a missing value or any other text gives
            // SECOND_FACTOR_AUTH_FAILED, and the server's error text is only logged.
            if (!authRes) {
                String error = getJsonValue(twoFactResponse, "error", platformAccessor);
                platformAccessor.log2("LorvaVia Activate", 4, "Challenge response is invalid, auth_res is false. Error: " + error);
                cb.onError(KeyCallbackError.SECOND_FACTOR_AUTH_FAILED);
                return;
            }

            if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "Challenge response is valid. Calling isUserEnabled()");

            // Passing true makes isUserEnabled treat cb as a PhoneNumbersCallback, which this
            // method's callback is; many is passed through and, when set, skips the phone lookup.
            isUserEnabled(verbose, cb, true, many, platformAccessor);

        } catch (Exception e) {
            platformAccessor.log2("LorvaVia Activate", 4, "secondFactor() hit an exception in execution");
            platformAccessor.logException("LorvaVia Activate", "Exception: ", e);
            cb.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Saves the secondFactor type selected by the user, before requesting the second factor
     */
    public void secondFactorChosen(final boolean verbose, final boolean verboseSecrets, final String deviceId, final SecondFactorType sfType, final IPlatformAccessor platformAccessor, final SecondFactorCallback cb) {
        try {
            if (verbose) platformAccessor.log2("LorvaVia Activate", 1, "secondFactorChosen() called");

            // Recorded first so secondFactorWithCurrentType can use it later; a null sfType fails
            // at getType on the next call and is reported as ERROR by the catch.
            secondFactorType = sfType;

            // call completeAuth(1) to get the challenge and call the callback
            final String completeAuth2 = serverRequests.completeAuth1(verbose, sfType.getType(), context.authUrl, platformAccessor);
            if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "httpCompleteAuth2Response: " + completeAuth2);
            if (context.hasErrorInResponse(completeAuth2)) {
                KeyCallbackError e = mapServerError(context.getErrorFromResponse(completeAuth2));
                platformAccessor.log2("LorvaVia Activate", 4, "httpCompleteAuth2Response: " + completeAuth2);
                cb.onError(e);
                return;
            }

            // The challenge is handled exactly as in srpComplete's single-type branch.
            final String challenge = getJsonValue(completeAuth2, "challenge", platformAccessor);
            secondFactorTypeReturn(verbose, deviceId, challenge, sfType.getType(), platformAccessor, cb);
        } catch (Exception e) {
            platformAccessor.log2("LorvaVia Activate", 4, "secondFactorChosen() hit an exception in execution");
            platformAccessor.logException("LorvaVia Activate", "Exception: ", e);
            cb.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Executes the appropriate callback based on the second factor chosen by the user.
     */
    public final void secondFactorTypeReturn(final boolean verbose, final String deviceId, final String challenge, final String sfValue, final IPlatformAccessor platformAccessor, final SecondFactorCallback cb) throws JSONException {
        if (verbose) platformAccessor.log2("LorvaVia Activate", 1, "secondFactorTypeReturn() called");

        // Get config about second factor device to read HAS_DYNAMIC_AUTHENTICATOR.
        String config = serverRequests.getSecondFactorConfig(verbose, context.mgmtUrl, platformAccessor);
        if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "httpSecondFactorConfigResponse: " + config);
        // A failing config request stops here before the type and challenge are stored, so
        // secondFactorParams keeps whatever an earlier call left there.
        if (context.hasErrorInResponse(config)) {
            KeyCallbackError e = mapServerError(context.getErrorFromResponse(config));
            platformAccessor.log2("LorvaVia Activate", 4, "httpSecondFactorConfigResponse: " + config);
            cb.onError(e);
            return;
        }

        // Read once and passed to whichever success callback runs below; parseBoolean turns
        // anything but "true", in any case, into false.
        String hasDynamicAuthenticator = getJsonValue(config, "HAS_DYNAMIC_AUTHENTICATOR", platformAccessor);
        boolean dynamic = Boolean.parseBoolean(hasDynamicAuthenticator);

        // Stored for secondFactor, which reads sftype to decide on hashing and uses challenge for
        // type 6.
        secondFactorParams.put("sftype", sfValue);
        secondFactorParams.put("challenge", challenge);

        // Types are compared ignoring case, so "5.2A" takes the same branch as "5.2a"; matches are
        // exact, so a bare "4" reaches the final else and gives UNKNOWN_SECOND_FACTOR_TYPE. Each
        // branch calls a different callback method.
        if (sfValue.equalsIgnoreCase("6")) { // IBTK
            platformAccessor.log2("LorvaVia Activate", 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for IBTK/Temp");
            cb.onVerified(dynamic);
        }

        else if (sfValue.equalsIgnoreCase("3")) { // BINGO image challenge
            final String bingoUrl;
            try {
                // The image URL base comes from the management URL; a malformed URL ends this step
                // with INCOMPLETE_SERVER_RESPONSE.
                bingoUrl = AlvoVikClient.getBaseUrl(context.mgmtUrl);
            } catch (MalformedURLException mue) {
                platformAccessor.logException("LorvaVia Activate", "Bingo image URL parse failed.", mue);
                cb.onError(KeyCallbackError.INCOMPLETE_SERVER_RESPONSE);
                return;
            }
            if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "bingoImgPrefix: " + bingoUrl);

            if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "bingoImg challenge: " + challenge);
            // The challenge must contain "?" or temp[1] throws. For "img/c.png?id=7" the path is
            // "img/c.png" and the query "id=7"; the result is base + "img/c.png;jsessionid=" +
            // session + "?id=7&USER=" + deviceId + "&rand=" + a random double, so every URL built
            // differs.
            final String[] temp = challenge.split("\\?");
            final String imageChallenge = temp[0];
            final String randomRequest = temp[1];
            final String sessionId = serverRequests.getSession();
            String completedBingoImgUrl = bingoUrl + imageChallenge + ";jsessionid=" + sessionId + "?" + randomRequest + "&USER=" + deviceId + "&rand=" + new SecureRandom().nextDouble();

            cb.onChallengeReceived(dynamic, challenge, completedBingoImgUrl);
        }

        else if (sfValue.equalsIgnoreCase("4.1")) { // Alpine/Silver
            platformAccessor.log2("LorvaVia Activate", 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for SWTK/Alpine/Silver");
            cb.onResult(dynamic);
        }

        else if (sfValue.equalsIgnoreCase("5") || sfValue.equalsIgnoreCase("5.1") || sfValue.equalsIgnoreCase("5.2a") || sfValue.equalsIgnoreCase("5.2i")) { // SWCR
            platformAccessor.log2("LorvaVia Activate", 2, "Type " + sfValue + ", returning SWCR challenge: " + challenge);
            // This local variable shadows the field, so the field keeps the type recorded earlier.
            SecondFactorType secondFactorType = SecondFactorType.fromString(sfValue);
            cb.onSecondFactorPrompt(dynamic, challenge, secondFactorType);
        }

        else if (sfValue.equalsIgnoreCase("4.2")) { // SMS validation
            platformAccessor.log2("LorvaVia Activate", 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for SMS validation");
            cb.onActivated(dynamic);
        }

        else {
            // Unknown second factor type selected.
            cb.onError(KeyCallbackError.UNKNOWN_SECOND_FACTOR_TYPE);
        }
    }

    /**
     * Call the backend to check whether the user is enabled. Execute relevant callbacks based on result.
     * @param verbose Whether LorvaVia debug logging is on
     * @param cb A PhoneNumbersCallback if secondFactorCompleted is true, a SecondFactorCallback otherwise
     * @param secondFactorCompleted True after the second factor was completed, false otherwise
     * @param many If true, phone data is not fetched and null is passed to the callback
     * @param platformAccessor interface for logging
     * @throws JSONException
     */
    public final void isUserEnabled(final boolean verbose, final Object cb, final boolean secondFactorCompleted, final boolean many, final IPlatformAccessor platformAccessor) throws JSONException {
        if (verbose) platformAccessor.log2("LorvaVia Activate", 1, "isUserEnabled called with isSecondFactor = " + secondFactorCompleted);
        // The request names the app through context.appName and goes to the management URL.
        final String http = serverRequests.isUserEnabled(verbose, context.appName, context.mgmtUrl, platformAccessor);
        if (verbose) {
            platformAccessor.log2("LorvaVia Activate", 2, "isUserEnabled() response for platform " + context.appName + ": " + http);
        }
        // Errors and a disabled user go to the callback type chosen by secondFactorCompleted:
        // SecondFactorCallback when false, PhoneNumbersCallback when true; a cb of the other type
        // would throw ClassCastException.
        if (context.hasErrorInResponse(http)) {
            if (!secondFactorCompleted) {
                SecondFactorCallback authCb = (SecondFactorCallback) cb;
                KeyCallbackError e = mapServerError(context.getErrorFromResponse(http));
                platformAccessor.log2("LorvaVia Activate", 4, "httpUserEnabledResponse: " + http);
                authCb.onError(e);
            }
            else {
                PhoneNumbersCallback phoneCb = (PhoneNumbersCallback) cb;
                KeyCallbackError e = mapServerError(context.getErrorFromResponse(http));
                platformAccessor.log2("LorvaVia Activate", 4, "(" + (secondFactorCompleted ? "secondFactor" : "") + ") httpUserEnabledResponse: " + http);
                phoneCb.onError(e);
            }
            return;
        }

        // USER_ALLOWED is compared as exact text, so "00", a missing value or any other value
        // gives USER_NOT_ALLOWED.
        final String userAllowed = getJsonValue(http, "USER_ALLOWED", platformAccessor);
        // USER_ALLOWED of "0" means the user is enabled
        if (userAllowed != null && userAllowed.equals("0")) {
            if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "User is enabled. Calling getCellPhoneData()");

            // With many false the list is fetched and delivered by getCellPhoneData; with many
            // true cb is cast to PhoneNumbersCallback whatever secondFactorCompleted is, so many
            // may only be set with that callback type.
            if (!many) {
                getCellPhoneData(verbose, cb, secondFactorCompleted, platformAccessor);
            } else {
                /* Phone data is not fetched; null is passed to the callback */
                ((PhoneNumbersCallback) cb).onPhoneNumbersReceived(null);
            }

        } else {
            platformAccessor.log2("LorvaVia Activate", 4, "User is not enabled. USER_ALLOWED = " + userAllowed);
            if (!secondFactorCompleted) {
                SecondFactorCallback authCb = (SecondFactorCallback) cb;
                authCb.onError(KeyCallbackError.USER_NOT_ALLOWED);
            }
            else {
                PhoneNumbersCallback phoneCb = (PhoneNumbersCallback) cb;
                phoneCb.onError(KeyCallbackError.USER_NOT_ALLOWED);
            }
        }
    }

    /**
     * Get cell phone data from backend
     * @param secondFactorCompleted True when the second factor is completed, false when secondFactor is skipped
     * @throws JSONException
     */
    public final void getCellPhoneData(final boolean verbose, final Object cb, final boolean secondFactorCompleted, final IPlatformAccessor platformAccessor) throws JSONException {
        if (verbose) platformAccessor.log2("LorvaVia Activate", 1, "getCellPhoneData() called");

        final String phoneDataResponse = serverRequests.getPhoneData(verbose, context.mgmtUrl, platformAccessor);
        if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "getCellPhoneData() response: " + phoneDataResponse);

        // A response starting with "[" is taken as the phone list and not checked for errors; any
        // other response is checked, and one without an error falls through, fails to parse as an
        // array below and throws JSONException to the caller.
        if (phoneDataResponse.charAt(0) != '[' && context.hasErrorInResponse(phoneDataResponse)) {
            platformAccessor.log2("LorvaVia Activate", 4, "getCellPhoneData() error: " + context.getErrorFromResponse(phoneDataResponse));
            if (!secondFactorCompleted) {
                SecondFactorCallback authCb = (SecondFactorCallback) cb;
                KeyCallbackError e = mapServerError(context.getErrorFromResponse(phoneDataResponse));
                platformAccessor.log2("LorvaVia Activate", 4, "httpCellPhoneResponse: " + phoneDataResponse);
                authCb.onError(e);
            }
            else {
                PhoneNumbersCallback phoneCb = (PhoneNumbersCallback) cb;
                KeyCallbackError e = mapServerError(context.getErrorFromResponse(phoneDataResponse));
                platformAccessor.log2("LorvaVia Activate", 4, "(" + (secondFactorCompleted ? "secondFactor" : "") + ") httpCellPhoneResponse: " + phoneDataResponse);
                phoneCb.onError(e);
            }
            return;
        }

        // Both branches build the same list and differ only in the callback: onDevicesListed on a
        // SecondFactorCallback when no second factor was done, onPhoneNumbersReceived on a
        // PhoneNumbersCallback otherwise.
        if (!secondFactorCompleted) {
            SecondFactorCallback authCb = (SecondFactorCallback) cb;

            final JSONArray phones = new JSONArray(phoneDataResponse);
            ArrayList<CellPhoneEntry> cellPhoneList = new ArrayList<CellPhoneEntry>();

            if (phones.length() > 0) {
                /* Build the array of phone numbers and return it to the callback. */
                for (int i = 0; i < phones.length(); i++) {
                    // Each element is read as text and parsed as its own JSON object; a missing
                    // PHONE_NUM or COUNTRY_CD becomes an empty string through optString, and
                    // PHONE_TYPE goes through PhoneType.fromString.
                    JSONObject phoneEntry = new JSONObject(phones.getString(i));
                    PhoneType phoneType = PhoneType.fromString(phoneEntry.optString("PHONE_TYPE"));

                    CellPhoneEntry entry = new CellPhoneEntry(phoneEntry.optString("PHONE_NUM"), phoneType, phoneEntry.optString("COUNTRY_CD"));
                    cellPhoneList.add(entry);
                }
            } else {
                // An empty array still reaches the callback, as an empty list rather than null.
                platformAccessor.log2("LorvaVia Activate", 2, "No phone numbers listed");
            }

            platformAccessor.log2("LorvaVia Activate", 2, "No existing second factors, returning phone numbers.");
            authCb.onDevicesListed(cellPhoneList);
        }
        else {
            PhoneNumbersCallback phoneCb = (PhoneNumbersCallback) cb;

            final JSONArray phones = new JSONArray(phoneDataResponse);
            ArrayList<CellPhoneEntry> cellPhoneList = new ArrayList<CellPhoneEntry>();

            if (phones.length() > 0) {
                /* Build the array of phone numbers and return it to the callback. */
                for (int i = 0; i < phones.length(); i++) {
                    JSONObject phoneEntry = new JSONObject(phones.getString(i));
                    PhoneType phoneType = PhoneType.fromString(phoneEntry.optString("PHONE_TYPE"));

                    CellPhoneEntry entry = new CellPhoneEntry(phoneEntry.optString("PHONE_NUM"), phoneType, phoneEntry.optString("COUNTRY_CD"));
                    cellPhoneList.add(entry);
                }
            } else {
                platformAccessor.log2("LorvaVia Activate", 2, "No phone numbers listed");
            }

            phoneCb.onPhoneNumbersReceived(cellPhoneList);
        }
    }

    /**
     * Sends the user's phone number data to the backend.
     */
    public void sendCellPhoneData(final boolean verbose, final String number, final PhoneType type, final String countryCode, final IPlatformAccessor platformAccessor, final CellPhoneCallback cb) {
        try {
            if (verbose) platformAccessor.log2("LorvaVia Activate", 1, "sendCellPhoneData() called");

            // The phone type is sent as its enum constant name from name().
            final String phoneResponse = serverRequests.setPhoneData(verbose, number, type.name(), countryCode, context.mgmtUrl, platformAccessor);
            if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "sendCellPhoneData() response: " + phoneResponse);

            if (context.hasErrorInResponse(phoneResponse)) {
                KeyCallbackError e = mapServerError(context.getErrorFromResponse(phoneResponse));
                platformAccessor.log2("LorvaVia Activate", 4, "httpSetPhoneDataResponse: " + phoneResponse);
                cb.onError(e);
                return;
            }

            // check that the phone data was set
            final Boolean phoneDataSet = Boolean.parseBoolean(getJsonValue(phoneResponse, "SET_PHONE_DATA", platformAccessor));
            // SET_PHONE_DATA must parse as true; anything else gives PHONE_DATA_NOT_SET.
            if (!phoneDataSet) {
                platformAccessor.log2("LorvaVia Activate", 4, "httpSetPhoneDataResponse is invalid. Failed to send cell phone data.");
                cb.onError(KeyCallbackError.PHONE_DATA_NOT_SET);
                return;
            }

            platformAccessor.log2("LorvaVia Activate", 2, "sendCellPhoneData() succeeded for phone number: " + number);
            // SET_PHONE_DATA is read again, so the first flag passed to onStatus is true whenever
            // this line runs; IS_VALID_PHONE follows the same parseBoolean rule, and
            // FORMATTED_NUMBER is passed as raw text.
            cb.onStatus(Boolean.parseBoolean(getJsonValue(phoneResponse, "SET_PHONE_DATA", platformAccessor)), Boolean.parseBoolean(getJsonValue(phoneResponse, "IS_VALID_PHONE", platformAccessor)), getJsonValue(phoneResponse, "FORMATTED_NUMBER", platformAccessor));

        } catch (Exception e) {
            platformAccessor.log2("LorvaVia Activate", 4, "sendCellPhoneData() hit an exception in execution");
            platformAccessor.logException("LorvaVia Activate", "Exception: ", e);
            cb.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Checks that the stored UUID has not changed, then continues with checkKeys().
     */
    public void checkUUID(final boolean verbose, final String deviceId, final String uuid, final String activationCode, final IPlatformAccessor platformAccessor, final ActionCallback cb) {
        try {
            if (verbose) platformAccessor.log2("LorvaVia Activate", 1, "checkUUID() called");

            // The helper decides whether activation may go on; when it returns false nothing
            // further runs here and this method makes no callback.
            boolean makeCall = CellHolder.checkUuid(verbose, uuid, platformAccessor, context, context.preferences, cb);

            // UUID hasn't changed
            if (makeCall) {
                platformAccessor.log2("LorvaVia Activate", 2, "UUID not changed, proceeding to call checkKeys()");
                // activationCode is passed on as pkey, so a null code skips validation in
                // checkKeys.
                checkKeys(verbose, deviceId, uuid, activationCode, platformAccessor, context.preferences, cb);
            }
        } catch (Exception e) {
            platformAccessor.log2("LorvaVia Activate", 4, "activateFinish() hit an exception in execution");
            platformAccessor.logException("LorvaVia Activate", "Exception: ", e);
            cb.onError(KeyCallbackError.ERROR);
        }
    }

    /**
     * Starts OCRA initialization, validating the activation code first if one is given.
     * @param verbose Whether LorvaVia debug logging is on
     */
    public final void checkKeys(final boolean verbose, final String deviceId, final String uuid, final String pkey, final IPlatformAccessor platformAccessor, final PreferenceStore preferences, final ActionCallback cb) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (verbose) platformAccessor.log2("LorvaVia Activate", 1, "checkKeys() called for first user");

        // With no code, OCRA setup starts at once; with a code, validate must succeed first and
        // then starts the same setup.
        if (pkey == null) startOcraInitialization(verbose, deviceId, uuid, platformAccessor, preferences, cb);
        else validate(verbose, deviceId, uuid, pkey, platformAccessor, preferences, cb);
    }

    public final void startOcraInitialization(final boolean verbose, final String deviceId, final String uuid, final IPlatformAccessor platformAccessor, final PreferenceStore preferences, final ActionCallback cb) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (verbose) platformAccessor.log2("LorvaVia Activate", 1, "startOcraInitialization() called");

        // Fetches the OCRA and RSA parameters from the management URL.
        final String ocraInitialization = serverRequests.getParams(verbose, context.mgmtUrl, platformAccessor);
        if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "ocraInitializationResponse: " + ocraInitialization);
        if (context.hasErrorInResponse(ocraInitialization)) {
            KeyCallbackError e = mapServerError(context.getErrorFromResponse(ocraInitialization));
            platformAccessor.log2("LorvaVia Activate", 4, "ocraInitializationResponse: " + ocraInitialization);
            cb.onError(e);
            return;
        }

        // The five server values are copied under the lower-case names later steps read; spaces
        // are removed from the challenge, so "AB CD" becomes "ABCD".
        activationParams.put("algo", getJsonValue(ocraInitialization, "ALGO", platformAccessor));
        activationParams.put("exponent", getJsonValue(ocraInitialization, "EXPONENT", platformAccessor));
        activationParams.put("modulus", getJsonValue(ocraInitialization, "MODULUS", platformAccessor));
        activationParams.put("hashAlgo", getJsonValue(ocraInitialization, "HASH_ALGO", platformAccessor));
        activationParams.put("challenge", getJsonValue(ocraInitialization, "CHALLENGE", platformAccessor).replace(" ", ""));

        if (verbose) {
            platformAccessor.log2("LorvaVia Activate", 2, "ocra.exponent: " + activationParams.getString("exponent"));
            platformAccessor.log2("LorvaVia Activate", 2, "ocra.modulus: " + activationParams.getString("modulus"));
        }

        // Modulus and exponent are parsed as hex RSA key parts when encrypting, so an empty one
        // stops the flow before any key is derived.
        if (activationParams.getString("modulus") == null || activationParams.getString("modulus").isEmpty() ||
                activationParams.getString("exponent") == null || activationParams.getString("exponent").isEmpty()) {

            platformAccessor.log2("LorvaVia Activate", 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
            cb.onError(KeyCallbackError.MISSING_MODULUS_OR_EXPONENT);
            return;
        }

        constructChallengeResponse(verbose, deviceId, uuid, platformAccessor, preferences, cb);
    }

    public final void constructChallengeResponse(final boolean verbose, final String deviceId, final String uuid, final IPlatformAccessor platformAccessor, final PreferenceStore preferences, final ActionCallback cb) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (verbose) platformAccessor.log2("LorvaVia Activate", 1, "constructChallengeResponse() called");

        // Decode the challenge before giving it to the OcraCalculator
        String decodedChallenge = CryptoUtils2.formatChallenge(activationParams.getString("challenge"));
        // The server's HASH_ALGO drives all three hashes here: the uppercased deviceId hash goes
        // into the OCRA calculation, while the SRP session key and the uuid feed the OCRA key.
        String firstBytes = CryptoUtils2.hashStrings(activationParams.getString("hashAlgo"), new String[]{deviceId}).toUpperCase();
        new String(srpSession.getDhPrime().toByteArray());
        // K from srpComplete is hashed from BigInteger.toByteArray, the two's-complement
        // big-endian form that can carry a leading zero byte; changing how these bytes are
        // produced changes the derived key.
        String hashedSk = CryptoUtils2.hashToHex(activationParams.getString("hashAlgo"), new byte[][]{srpSession.getDhPrime().toByteArray()});
        // The OCRA key hashes hashedSk's text bytes followed by the uuid's bytes, tying it to both
        // the login and the device fingerprint; getBytes uses the platform default charset.
        activationParams.put("ocraKey", CryptoUtils2.hashToHex(activationParams.getString("hashAlgo"), new byte[][]{hashedSk.getBytes(), uuid.getBytes()}));
        // The counter starts at 1 and is passed through Integer.toHexString, which gives "1".
        activationParams.put("counter", 1);

        // Key material is logged only when both verbose and test mode are on.
        if (verbose && AlvoVikClient.testMode){
            platformAccessor.log2("LorvaVia Activate", 2, "hashedSK: " + hashedSk);
            platformAccessor.log2("LorvaVia Activate", 2, "ocraKey: " + activationParams.getString("ocraKey"));
        }

        // The server's algo string, the derived key, the hex counter, the decoded challenge and
        // the deviceId hash go in; the two trailing arguments are left null.
        String ocraResponse = OcraCalculator.generateOcra(activationParams.getString("algo"), activationParams.getString("ocraKey"), Integer.toHexString(activationParams.getInt("counter")),
                decodedChallenge, firstBytes, null, null);

        if (verbose) {
            platformAccessor.log2("LorvaVia Activate", 2, "Generated OCRA response: " + ocraResponse);
        }

        sendChallengeResponseAsFirstUser(verbose, deviceId, uuid, ocraResponse, platformAccessor, preferences, cb);
    }

    public final void sendChallengeResponseAsFirstUser(final boolean verbose, final String deviceId, final String uuid, final String ocraResponse, final IPlatformAccessor platformAccessor, final PreferenceStore preferences, final ActionCallback cb) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (verbose) platformAccessor.log2("LorvaVia Activate", 1, "sendChallengeResponseAsFirstUser()");

        // The file storage delegate is taken here only to pass it on to saveKeysAsFirstUser.
        PlatformAccessorDelegate delegate = this.context.fileStorage;

        // uuid is the fingerprint for the device
        // we encrypt both UUID and deviceId to send to the backend
        String encryptedFP = CryptoUtils2.rsaEncrypt(uuid, new BigInteger(activationParams.getString("modulus"), 16), new BigInteger(activationParams.getString("exponent"), 16));
        // Both the uuid and the deviceId are RSA-encrypted with the hex modulus and exponent
        // stored by startOcraInitialization.
        String encryptedUserName = CryptoUtils2.rsaEncrypt(deviceId, new BigInteger(activationParams.getString("modulus"), 16), new BigInteger(activationParams.getString("exponent"), 16));

        // Besides the OCRA response and both encrypted values, the request carries app name,
        // device model, platform version and type, locale code and the platform's current locale.
        final String response = serverRequests.completeSetup(verbose, ocraResponse, encryptedUserName, encryptedFP, context.appName, context.deviceModel, context.platformVersion, context.localeCode, context.platformType, platformAccessor.getLocale(), context.mgmtUrl, platformAccessor);
        if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "sendChallengeResponseAsFirstUser() response: " + response);

        if (context.hasErrorInResponse(response)) {
            KeyCallbackError e = mapServerError(context.getErrorFromResponse(response));
            platformAccessor.log2("LorvaVia Activate", 4, "httpChallengeResponse: " + response);
            cb.onError(e);
            return;
        }

        // the calculation was accepted but the activation did not succeed
        if (Boolean.parseBoolean(getJsonValue(response, "RESULT", platformAccessor)) && !Boolean.parseBoolean(getJsonValue(response, "ACTIVATION_RESULT", platformAccessor))) {
            // Outcomes: RESULT true with ACTIVATION_RESULT true goes on; RESULT true with anything
            // else gives ACTIVATION_FAILED; RESULT not true gives ACTIVATION_FAILED_OCRA whatever
            // ACTIVATION_RESULT is.
            platformAccessor.log2("LorvaVia Activate", 3, "sendChallengeResponse() could not activate, try again later");
            platformAccessor.log2("LorvaVia Activate", 4, "httpChallengeResponse: " + response);
            cb.onError(KeyCallbackError.ACTIVATION_FAILED);
            return;
        }

        // check the calculation result
        if (!Boolean.parseBoolean(getJsonValue(response, "RESULT", platformAccessor))) {
            platformAccessor.log2("LorvaVia Activate", 3, "sendChallengeResponse() calculation failed");
            platformAccessor.log2("LorvaVia Activate", 4, "httpChallengeResponse: " + response);
            cb.onError(KeyCallbackError.ACTIVATION_FAILED_OCRA);
            return;
        }

        // Store server response in keys object for saving
        activationParams.put("activation_result", getJsonValue(response, "ACTIVATION_RESULT", platformAccessor));
        // The results are stored as the server's text next to the OCRA parameters and key, and the
        // whole object is saved with the keys.
        activationParams.put("RESULT", getJsonValue(response, "RESULT", platformAccessor));
        activationParams.put("serialNo", getJsonValue(response, "SERIAL_NO", platformAccessor));

        saveKeysAsFirstUser(verbose, deviceId, uuid, activationParams, platformAccessor, delegate, preferences, cb);
    }

    public final void validate(final boolean verbose, final String deviceId, final String uuid, final String pkey, final IPlatformAccessor platformAccessor, final PreferenceStore preferences, final ActionCallback cb) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (verbose) platformAccessor.log2("LorvaVia Activate", 1, "validate() called");

        final String validationResponse = serverRequests.validateAccessCode(verbose, pkey, context.mgmtUrl, platformAccessor);
        if (verbose) platformAccessor.log2("LorvaVia Activate", 2, "activation code validation response: " + validationResponse);
        if (context.hasErrorInResponse(validationResponse)) {
            KeyCallbackError e = mapServerError(context.getErrorFromResponse(validationResponse));
            platformAccessor.log2("LorvaVia Activate", 4, "acValidationResponse: " + validationResponse);
            cb.onError(e);
            return;
        }
        // RESULT must be exactly "true"; unlike the parseBoolean checks elsewhere, "TRUE" fails
        // here and gives SE_SMS_NOT_VALIDATED.
        if (!"true".equals(getJsonValue(validationResponse, "RESULT", platformAccessor))) {
            platformAccessor.log2("LorvaVia Activate", 3, "Activation Code is invalid");
            cb.onError(KeyCallbackError.SE_SMS_NOT_VALIDATED);
            return;
        }
        platformAccessor.log2("LorvaVia Activate", 2, "Activation Code is valid");

        // A valid code leads into the same OCRA setup used when no code is given.
        startOcraInitialization(verbose, deviceId, uuid, platformAccessor, preferences, cb);
    }

    /**
     * Persist keys to storage, as the first user on the device. Calls back with result.
     * If successful, these keys will be owned by the deviceId, uuid param
     * @param verbose Whether LorvaVia debug logging is on
     */
    public static void saveKeysAsFirstUser(final boolean verbose, final String deviceId, final String uuid, final JSONObject params, final IPlatformAccessor platformAccessor, final PlatformAccessorDelegate delegate, final PreferenceStore preferences, final ActionCallback cb) {
        if (verbose) platformAccessor.log2("LorvaVia Activate", 1, "saveKeysAsFirstUser() called");

        // Static and driven only by its arguments, so it stores whatever params object it is
        // handed.
        final boolean keySaveResult = ColumnBase.saveKeys(verbose, deviceId, uuid, params, delegate, preferences, platformAccessor);
        if (keySaveResult) {
            // The activated flag is written as soon as the keys are saved and before the hashed
            // uuid; if that later step throws, the flag stays "true" while the callback gets
            // ERROR.
            preferences.putString("IBK_APP_ACTIVATED", "true");

            try {
                ColumnBase.saveHashedUuid(verbose, uuid, preferences, platformAccessor);
            } catch (Exception e) {
                platformAccessor.log2("LorvaVia Activate", 4, "phoneAuthSaveHUUID() hit an exception in execution");
                platformAccessor.logException("LorvaVia Activate", "Exception: ", e);
                cb.onError(KeyCallbackError.ERROR);
                return;
            }

            platformAccessor.log2("LorvaVia Activate", 2, "Activation keys saved. Activation successful.");
            // execute is the success callback, reached only after both saves.
            cb.execute();
        } else {
            // A false result from saveKeys leaves the activated flag unwritten.
            cb.onError(KeyCallbackError.FAILED_TO_SAVE_DATA);
        }
    }
}
