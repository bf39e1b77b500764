/*
 * Runs a client-side authentication handshake over a byte channel and holds the process-wide
 * session token and key. The static AtomicReference current points at the active handler and
 * starts at a do-nothing placeholder. Static helpers read or replace the token and keys through
 * it, and constructing with reuseExisting installs the new handler and carries over the previous
 * one's token and keys. processProtocolParams parses the server's start parameters and sets mode,
 * then either sends a plain request (mode 0) or builds an AuthConfig and starts the protocol.
 * dispatchMessage then routes each packet by mode to parseIncoming or processXyzMessage, and
 * protocol results come back through protocolListener, which sends replies, stores the token and
 * keys, and reports to the controller and listener.
 */
package com.connection.auth2;

import auth.AuthToken;
import com.connection.connect.ConnectCallbacks;
import functions.Mapper;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import app.text.AuthError;
import utils.CommonUtils2;
import app.text.DelimitedTokenizer;
import java.math.BigInteger;
import app.text.Log2;
import app.text.Logger;

public class AlertController extends AuthenticationHandler2
{

    /**
     * Placeholder kept in current while no real handler is installed. Most of its controller
     * methods log an error and return null or false; getMobileAuthParams and needsReconnect return
     * quietly. Passing false for reuseExisting keeps the constructor from touching current during
     * static initialisation, before current exists.
     */
    public static final AlertController NULL_HANDLER = new AlertController(new AuthenticationController()
    {
        @Override
        public LoadedTokenDataList getStoredTokenDataList()
        {
            logNullCall();
            return null;
        }

        @Override
        public String getSessionId()
        {
            logNullCall();
            return null;
        }

        @Override
        public ConnectCallbacks getConnection()
        {
            logNullCall();
            return null;
        }

        @Override
        public AuthListener getAuthListener()
        {
            logNullCall();
            return null;
        }

        @Override
        public MobileAuthParams getMobileAuthParams()
        {
            return null;
        }

        @Override
        public void setAuthConfig(AuthConfig cfg)
        {
            logNullCall();
        }

        @Override
        public void sendBytes(byte[] bytes)
        {
            logNullCall();
        }

        @Override
        public void onAuthenticationCompleted()
        {
            logNullCall();
        }

        @Override
        public void requestTokenResume(TokenResumer resumer)
        {
            logNullCall();
        }

        @Override
        public void onProtocolStep()
        {
            logNullCall();
        }

        @Override
        public void reportAuthError(String s)
        {
            logNullCall();
        }

        @Override
        public void processAuth(AuthProcessor processor)
        {
            logNullCall();
        }

        @Override
        public void processBingo(BingoProcessor messageProcessor)
        {
            logNullCall();
        }

        @Override
        public void selectAuthMethod(AuthTokenSelectProcessor selectProcessor)
        {
            logNullCall();
        }

        @Override
        public void processPlatinum(PlatinumProcessor securityProcessor)
        {
            logNullCall();
        }

        @Override
        public void notifyPasswordExpiry(long days)
        {
            logNullCall();
        }

        @Override
        public boolean isReconnectAllowed()
        {
            logNullCall();
            return false;
        }

        @Override
        public void processSwtk(AuthProcessor processor, AuthenticationMessageSWTK.SwtkTokenInfo mobileShowMessageInfo)
        {
            logNullCall();
        }

        @Override
        public boolean needsReconnect()
        {
            return false;
        }

        public final void logNullCall()
        {
            // The fresh Exception only carries the stack trace, so the log shows which caller
            // reached the placeholder.
            Log2.logErrorWithCause("AuthenticationHandler.NULL.IAuthenticationController", new Exception());
        }

    }, false, Log2.getDelegate())
    {

        // Getters return null without logging, so static readers such as isSoftToken and
        // getCurrentToken quietly see "no token" while the placeholder is active; only setters and
        // createToken log.
        @Override
        public XYZSessionToken getToken()
        {
            return null;
        }

        @Override
        public XYZSessionToken setToken(XYZSessionToken currentToken)
        {
            logNullCall();
            return null;
        }

        @Override
        public BigInteger getKeys()
        {
            return null;
        }

        @Override
        public BigInteger setKeys(BigInteger key)
        {
            logNullCall();
            return null;
        }

        @Override
        public XYZSessionToken createToken(BigInteger bigIntToken)
        {
            logNullCall();
            return null;
        }

        public final void logNullCall()
        {
            Log2.logErrorWithCause("AuthenticationHandler.NULL.", new Exception());
        }

    };

    /**
     * Active handler shared by all static helpers. In this class it is only ever set to
     * NULL_HANDLER or to a handler built with reuseExisting.
     */
    public static final AtomicReference<AlertController> current = new AtomicReference<AlertController>();

    /**
     * Decodes protocol message bodies after processXyzMessage strips the 8-byte header.
     */
    public final AuthenticationMessageReceiver mParser;

    /**
     * Chosen by the first field of the start parameters: 0 routes incoming packets to
     * parseIncoming, 1 to processXyzMessage, and any other value makes dispatchMessage drop
     * packets.
     */
    public int mode;
    public final AuthenticationController controller;
    /**
     * Replaced by every startXyzAuthentication call and null before the first one, which is why
     * logProtocolState, abortProtocol, resetProtocol and refreshKonResume check it.
     */
    public AuthenticationProtocol protocol;
    public final Logger logger3;

    /**
     * Runs after both field initialisers above, so NULL_HANDLER already exists when it is stored.
     */
    static
    {
        current.set(NULL_HANDLER);
    }

    /**
     * Reports the static legacyMode, which processProtocolParams sets from bit 0 of the server's
     * feature mask, so it reflects the last parameters parsed by any handler.
     */
    public static boolean isLongPwdAllowed()
    {
        return legacyMode;
    }

    /**
     * Clears only the token; keys stay set and the handler stays installed. Nothing happens while
     * the placeholder is active.
     */
    public static void clearHandler()
    {
        AlertController handler = current.get();
        if (handler != NULL_HANDLER)
        {
            handler.setToken(null);
        }
    }

    /**
     * Hashes the suffix first and the key second with SHA-1 and returns the 20-byte digest as a
     * non-negative number. Each input is turned into minimal big-endian bytes: suffix "AB" becomes
     * 0x4142 and gives bytes 41 42, and a key of 0x80 gives toByteArray 00 80, which becomes 80
     * once the sign byte is stripped. Swapping the two updates would give a different token.
     */
    public static BigInteger deriveToken(BigInteger key, String suffix)
    {
        BigInteger result = null;
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            BigInteger xyzPwd = new BigInteger(1, suffix.getBytes(StandardCharsets.US_ASCII));
            digest.update(ByteArrayUtils.stripLeadingZeros(xyzPwd.toByteArray()));
            digest.update(ByteArrayUtils.stripLeadingZeros(key.toByteArray()));
            BigInteger tkn = new BigInteger(1, digest.digest());
            result = tkn;
        } catch (Exception e)
        {
            // A null key or suffix throws inside the try, so the exception is logged and null is
            // returned instead of a token.
            Log2.logException(e);
        }
        return result;

    }

    /**
     * Installs a fixed token number and a fixed key on the active handler. The key goes through
     * transformKey, which re-reads current. The placeholder is skipped, so nothing is logged when
     * no handler is installed.
     */
    public static void sendDefaultToken()
    {
        AlertController handler = current.get();
        if (handler != NULL_HANDLER)
        {
            byte[] token = {1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0};
            handler.createToken(new BigInteger(1, token));
            transformKey(new BigInteger(1, new byte[] {1, 2, 3, 4, 5, 6, 7, 8 }));
        }
    }

    // Prepends the 4-byte marker and the 4-byte payload length
    public static byte[] wrapPacket(byte[] sourceArray)
    {
        // Example: a 5-byte payload gives a 13-byte packet, with encodeInt(5) in bytes 4 to 7 and
        // the payload from byte 8. stripHeader reverses this.
        int sourceLength = sourceArray.length;
        int targetLength = sourceLength + 8;
        byte[] targetArray = new byte[targetLength];
        System.arraycopy(new byte[]{35, 37, 35, 37}, 0, targetArray, 0, 4);
        System.arraycopy(AuthenticationMessage2.encodeInt(sourceLength), 0, targetArray, 4, 4);
        System.arraycopy(sourceArray, 0, targetArray, 8, sourceLength);
        return targetArray;
    }

    public static boolean isSoftToken()
    {
        // False when there is no token, including while the placeholder is active, since its
        // getToken returns null.
        XYZSessionToken token = current.get().getToken();
        return (token != null) && (token.getType() == XYZSessionTokenType.SOFT_TOKEN);
    }

    public static boolean isTstTokenActive()
    {
        XYZSessionToken token = current.get().getToken();
        return (token != null) && (token.getType().isTstToken());
    }

    public static XYZSessionToken getCurrentToken()
    {
        return current.get().getToken();
    }

    /**
     * Returns whatever setToken returns; with the placeholder that is null and an error is logged.
     */
    public static XYZSessionToken replaceToken(XYZSessionToken token)
    {
        return current.get().setToken(token);
    }

    /**
     * Static and shared by every handler. It only gates the demo and paper user log lines; other
     * protocol logging follows AuthenticationMessage.isDebugEnabled, a separate flag.
     */
    public static boolean debugEnabled = false;

    public static void setDebugEnabled(final boolean debugEnabled)
    {
        AlertController.debugEnabled = debugEnabled;
    }

    public static boolean isDebugEnabled()
    {
        return debugEnabled;
    }

    public AlertController(AuthenticationController controller, Logger log)
    {
        this(controller, false, log);
    }

    /**
     * With reuseExisting the swap is atomic and the previous handler's token is copied before its
     * keys. Without it the handler is never visible to the static helpers, and static calls keep
     * reaching whatever current already holds.
     */
    public AlertController(AuthenticationController controller, boolean reuseExisting, Logger log)
    {
        this.controller = controller;
        logger3 = log;
        mParser = new AuthenticationMessageReceiver(log);
        if (reuseExisting)
        {
            AlertController oldHandler = current.getAndSet(this);
            if (oldHandler != NULL_HANDLER)
            {
                setToken(oldHandler.getToken());
                setKeys(oldHandler.getKeys());
            }
        }
    }

    public static MobileAuthParams getAuthParams()
    {
        // current is read twice, so a handler swap between the two reads makes the result come
        // from the newer handler.
        return (current.get() != null) ? current.get().controller
                .getMobileAuthParams() : null;
    }

    public static BigInteger getSessionKey()
    {
        return current.get().getKeys();
    }

    public static BigInteger transformKey(BigInteger key)
    {
        return current.get().setKeys(key);
    }

    /**
     * The base must be a soft token with a number, otherwise IllegalStateException is thrown; type
     * only appears in the messages. The result is deriveToken(token number, suffix), or null if
     * hashing fails.
     */
    public static BigInteger generateToken(XYZSessionToken currentToken, String suffix, XYZSessionTokenType type)
    {
        BigInteger bigIntToken = (currentToken != null) ? currentToken.getTokenNumber() : null;
        if (bigIntToken == null)
        {
            throw new IllegalStateException("Attempt to produce " + type + " while tokenBigInt  is empty!");
        }
        XYZSessionTokenType kType = currentToken.getType();
        if (kType != XYZSessionTokenType.SOFT_TOKEN)
        {
            throw new IllegalStateException("Attempt to generated token on wrong basis:" + kType + " " + type);
        }

        return deriveToken(bigIntToken, suffix);
    }

    /**
     * Three checks in order: type must pass isPermanentOrTstToken, a real handler must be
     * installed, and generateToken then requires that handler's token to be a soft token.
     */
    public static BigInteger createSessionToken(String suffix, XYZSessionTokenType type)
    {
        if (type == null || !type.isPermanentOrTstToken())
        {
            throw new IllegalStateException("Unsupported token type!" + type);
        }

        AlertController handler = current.get();
        if (handler == NULL_HANDLER)
        {
            throw new IllegalStateException("AuthenticationHandler is missing!");
        }
        return generateToken(handler.getToken(), suffix, type);
    }

    // Drops the 8-byte packet header
    public static byte[] stripHeader(byte[] buf, int length)
    {
        // Requires 8 <= length <= buf.length; the header bytes themselves are not checked.
        // Example: length 13 yields a 5-byte payload, and bytes past length are ignored.
        if (buf == null || length < 8 || length > buf.length)
        {
            throw new IllegalArgumentException("Invalid packet length: " + length);
        }
        int payloadLength = length - 8;
        byte[] out = new byte[payloadLength];
        System.arraycopy(buf, 8, out, 0, payloadLength);
        return out;
    }

    public static void resetAuthKeys()
    {
        // Uninstalls atomically, so static helpers see the placeholder from here on. Keys are
        // reset and the log line written only if a real handler was replaced.
        AlertController oldHandler = current.getAndSet(NULL_HANDLER);
        if (oldHandler != NULL_HANDLER)
        {
            oldHandler.resetKeys();
            Log2.logInfo("Auth keys reset done", true);
        }
    }

    public static void refreshKonResume(LoadedTokenData tokenData) throws SessionCoding.CodingException
    {
        // Requires an installed handler whose protocol has been started. The stored token is kept
        // when its type already matches tokenData. Otherwise a token is produced from tokenData
        // and the protocol's source token, and a null result ends in CodingException without
        // changing the token.
        AlertController handler = current.get();
        if (handler == null || handler.protocol == null)
        {
            Log2.logError("updateKonResumeIfNeeded: "
                    + ((handler == null) ? "AuthenticationHandler is missing!" : "AuthenticationProtocol is missing!"));
            return;
        }
        XYZSessionToken currentToken = handler.getToken();
        if (currentToken != null && currentToken.getType() == tokenData.getType())
        {
            handler.logger3.log(String.format("updateKonResumeIfNeeded: keep existing K:%s", currentToken.getType()
                    .name()), true);
        }
        else
        {
            XYZSessionToken token = AuthenticationProtocol.produceToken(tokenData, handler.protocol.getSourceToken());
            // produceToken gives null for data that is not ready; the current token is kept.
            if (token == null)
            {
                throw new SessionCoding.CodingException("updateKonResumeIfNeeded: token data not ready");
            }
            handler.setToken(token);
            handler.logger3.log(String.format("updateKonResumeIfNeeded: replaced K %s by %s",
                    (currentToken != null) ? currentToken.getType().name() : null, token.getType().name()), true);
        }
    }

    /**
     * Host-side callbacks: the handler sends bytes, reports results and hands processors for user
     * interaction through this interface. It also supplies the connection, session id and stored
     * token data.
     */
    public interface AuthenticationController
    {

        public abstract void onAuthenticationCompleted();

        /**
         * Launches <b>TST reconnect</b>
         */
        public abstract void requestTokenResume(TokenResumer tokenResumer);

        // locally stored token data, used as fallback
        public abstract LoadedTokenDataList getStoredTokenDataList();

        public abstract void onProtocolStep();

        public abstract void reportAuthError(String s);

        public abstract void processAuth(AuthProcessor processor);

        public abstract void selectAuthMethod(AuthTokenSelectProcessor authTokenSelectProcessor);

        public abstract void processBingo(BingoProcessor messageProcessor);

        public abstract void notifyPasswordExpiry(long days);

        public abstract AuthListener getAuthListener();

        public abstract String getSessionId();
        public abstract void setAuthConfig(AuthConfig cfg);

        public abstract ConnectCallbacks getConnection();

        public abstract void processSwtk(AuthProcessor processor, AuthenticationMessageSWTK.SwtkTokenInfo mobileShowMessageInfo);

        public abstract void processPlatinum(PlatinumProcessor protocolSecurityResponseProcessor);

        public abstract void sendBytes(byte[] i);

        public abstract MobileAuthParams getMobileAuthParams();
        public abstract boolean isReconnectAllowed();

        public boolean needsReconnect();
    }

    /**
     * Takes the first token data, looking in the connection's list and then in the stored list. If
     * the data exists and its encryption is not PC_READY, it starts the TST migration and returns
     * true; with no data or PC_READY data it returns false and does nothing.
     */
    @Override
    public boolean startFromScratch(final int version, final AuthConfig config, final BigInteger pc)
    {
        LoadedTokenData tokenData = findTokenData(new Mapper<LoadedTokenDataList, LoadedTokenData>()
        {
            @Override
            public LoadedTokenData map(LoadedTokenDataList in)
            {
                return in.firstValue();
            }
        });
        if (tokenData != null && tokenData.getData().getEncryption() != TokenByteData.ENCRYPTION.PC_READY)
        {
            migrateToTstToken(version, config, pc);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * params is read strictly in order: mode; for non-zero mode the fields parseConfig reads, an
     * optional password expiry, a feature bitmask (version 18 and up), pc (8 and up), a comma list
     * of features (new versions), a demo user (19 and up) and a paper user (22 and up). Moving a
     * field shifts every later one.
     */
    public void processProtocolParams(String protocolName, String params, Map<String, String> extProps)
    {
        // This check comes first, so when reconnect is not allowed nothing is parsed and the
        // failure is reported as SILENT.
        if (!controller.isReconnectAllowed()) {
            logger3.err("Interrupting authentication since reconnect is not allowed!");
            failAuthentication(AuthenticationProtocol.AuthenticationErrorCode.SILENT);
            return;
        }

        int version;
        DelimitedTokenizer st = new DelimitedTokenizer(params, ";");

        // Empty params leave mode at 0, which sends the plain authentication request.
        mode = 0;
        if (st.hasMoreTokens())
        {
            // Integer.parseInt throws NumberFormatException on a malformed field, and it is not
            // caught here.
            mode = Integer.parseInt(st.nextToken());
        }
        if (AuthenticationMessage.isDebugEnabled())
        {
            logger3.log("Received NS_AUTH_START: " + mode, true);
        }

        if (mode == 0)
        {
            sendAuthRequest();
        }
        else
        {
            version = Integer.parseInt(protocolName);
            // The same tokenizer is passed on, so every later read continues from wherever
            // parseConfig stops.
            AuthConfig cfg = parseConfig(version, st, extProps);
            MobileAuthParams authParams = controller.getMobileAuthParams();
            if (authParams != null)
            {
                authParams.setProtocol(cfg);
            }

            if (st.hasMoreTokens())
            {
                // password expiration, in milliseconds
                String lastToken =
                st.nextToken();
                // Converts milliseconds to days and adds one: 172800000 ms gives 2 + 1 = 3 and 1
                // ms gives 1. Only password configs notify: zero or negative sends -1, 1 to 14
                // days sends the count, and anything longer is silent.
                long days = Long.parseLong(lastToken) / (24 * 60 * 60 * 1000L) + 1L;
                if (cfg.usesPassword())
                {
                    if (Long.parseLong(lastToken) <= 0)
                    {
                        controller.notifyPasswordExpiry(-1L);
                    }
                    else
                    {
                        if (days <= 14)
                        {
                            controller.notifyPasswordExpiry(days);
                        }
                    }
                }
            }
            long feature = 0;
            if (version >= 18)
            {
                // From version 18 the bitmask field is read without a hasMoreTokens check. A value
                // that does not parse is logged and feature stays 0.
                String bitMaskStr = st.nextToken();
                try
                {
                    feature = Long.parseLong(bitMaskStr);
                } catch ( NumberFormatException e)
                {
                    logger3.err("Failed to parse auth bitmask : " + bitMaskStr);
                }
            }
            // Only bit 0 is used; for example, mask 5 sets legacyMode and mask 4 clears it. The
            // flag is static, so it affects every handler.
            legacyMode = (feature & 0x01) > 0;
            logger3.log(String.format("Long pwd is %s", legacyMode ? "allowed" : "restricted"), true);

            BigInteger pc = null;
            // pc stays null below version 8, when the field is missing, or when it is not a
            // decimal integer; the last case is logged.
            if (version >= 8)
            {
                if (st.hasMoreTokens())
                {
                    String nextToken = st.nextToken();
                    try
                    {
                        pc = new BigInteger(nextToken);
                    } catch (Exception e)
                    {
                        logger3.err("Failed to decode pc:" + nextToken);
                    }
                }
            }
            // The flag changes only after the positional fields above have been read, so it
            // affects just the feature list and the user names.
            st.setSkipEmpty(true);
            if (isNewVersion(version))
            {
                // New versions always get a list, empty when the field is absent or blank. For
                // example "a,b" yields [a, b].
                List<String> features = new LinkedList<String>();
                if (st.hasMoreTokens())
                {
                    String token = st.nextToken();
                    if (CommonUtils2.isNotEmpty(token))
                    {
                        DelimitedTokenizer stt = new DelimitedTokenizer(token, ",");
                        while (stt.hasMoreTokens())
                        {
                            features.add(stt.nextToken());
                        }
                    }
                }
                cfg.setExtraFeatures(features);
            }

            if (version >= 19)
            {
                if (st.hasMoreTokens())
                {
                    cfg.setDemoUserName(st.nextToken());
                }
            }

            if (version >= 22)
            {
                if (st.hasMoreTokens())
                {
                    cfg.setPaperUserName(st.nextToken());
                }
            }

            // The names are read back from cfg, so a value parseConfig set earlier is also pushed
            // to the connection when no later field replaced it.
            String successFullyMappedDemoUser = cfg.getDemoUserName();
            String successfullyMappedPaperUser = cfg.getPaperUserName();
            if (CommonUtils2.isNotEmpty(successFullyMappedDemoUser))
            {
                ConnectCallbacks connection = getConnection();
                connection.setDemoUser(successFullyMappedDemoUser);
                if (AlertController.isDebugEnabled())
                {
                    logger3.log(String.format(
                            "modDemoUser: In AuthenticationHandler.processProtocolParams(): CCP sent demoUser %s for originalUser %s",
                            successFullyMappedDemoUser, connection.getUserName()), true);
                }
            }

            if (CommonUtils2.isNotEmpty(successfullyMappedPaperUser))
            {
                ConnectCallbacks connection = getConnection();
                connection.setPaperUser(successfullyMappedPaperUser);
                if (AlertController.isDebugEnabled())
                {
                    logger3.log(String.format(
                            "mapProdToPaper: In AuthenticationHandler.processProtocolParams(): CCP sent paperUser %s for prodUser %s",
                            successfullyMappedPaperUser, connection.getUserName()), true);
                }
            }

            // authParams may be null here. The last argument is true when the controller reports
            // that no reconnect is needed.
            startAuthentication(version, cfg, pc, authParams, false, !controller.needsReconnect());
        }
    }

    /**
     * Sends the user name as class id 1690. Any exception, including a null connection, is
     * reported through reportFailure and not rethrown.
     */
    public final void sendAuthRequest()
    {
        try
        {
            SuffixedPayload payload = new SuffixedPayload(getConnection().getUserName());
            ResourceStrings rs = new ResourceStrings(1690, payload.toBytes());
            sendBytes(rs.toBytes());
            if (AuthenticationMessage.isDebugEnabled())
            {
                logger3.log("authenticationRequest sent ", true);
            }
        } catch (Exception e)
        {
            reportFailure("Failed to send AuthenticationRequest - " + e);
        }
    }

    /**
     * Uses the first 16 bytes of the challenge payload and of the encrypted password, so either
     * being shorter throws and is reported as a failure. The password bytes use the platform
     * default charset. The encrypted result goes out with cci.getSecond() as class id 1692.
     */
    public final void sendChallengeAnswer(ParsedResponse cci)
    {
        try
        {
            byte[] input = cci.getPayloadBytes();
            EncryptionProvider exae = EncryptionProvider.getInstance();
            byte[] pwdEncrypted = exae.encrypt(getConnection().getPassword().getBytes());
            // the challenge is combined with the encrypted password before being encrypted again
            byte[] inputEncrypted = new byte[16];
            for (int i = 0; i < 16; i++)
            {
                inputEncrypted[i] = (byte)(input[i] ^ pwdEncrypted[i]);
            }
            byte[] output = exae.encrypt(inputEncrypted);
            ConfigStore sb = new ConfigStore(output, cci.getSecond());
            ResourceStrings rs = new ResourceStrings(1692, sb.toBytes());
            sendBytes(rs.toBytes());
            if (AuthenticationMessage.isDebugEnabled())
            {
                logger3.log("challengeAnswer sent", true);
            }
        } catch (Exception e)
        {
            reportFailure("Failed to send challenge answer - " + e);
        }
    }


    /**
     * Returns the AuthListener that receives progress, errors, rejection and messages, not the
     * controller field.
     */
    public final AuthListener getController()
    {
        return controller.getAuthListener();
    }

    public final String getSessionString()
    {
        return controller.getSessionId();
    }

    public final void sendBytes(byte[] data)
    {
        controller.sendBytes(data);
    }

    /**
     * The final lookup reruns the mapper on whichever list was chosen, so it runs once or twice.
     * The stored list replaces the connection's list when that list is empty or gives null. The
     * result is null when the chosen list is empty.
     */
    public final LoadedTokenData findTokenData(Mapper<LoadedTokenDataList, LoadedTokenData> mapper)
    {
        LoadedTokenDataList list = getConnection().getTokenDataList();
        LoadedTokenData result = (CommonUtils2.isEmpty(list)) ? null : mapper.map(list);
        //further, if the result token is "null" i.e., for any reason, we must not give up but try to find something usable somewhere locally
        if (CommonUtils2.isEmpty(list) || result == null)
        {
            list = controller.getStoredTokenDataList();
        }

        result = (CommonUtils2.isEmpty(list)) ? null : mapper.map(list);

        return result;
    }

    public void logProtocolState(String debugComment)
    {
        if (protocol != null)
        {
            final XYZSessionToken token = protocol.getKToken();
            // The token number is masked before logging; the type is logged as is.
            final String description = (token != null) ? token.getType() + " " + XYZSessionToken.maskToken(token.getTokenNumber())
                    : "null";
            logger3.log(debugComment + ": " + description, true);
        }
    }

    public final void parseIncoming(byte[] buf, int length)
    {
        // the class id follows the 8-byte header
        if (buf == null || length < 12 || length > buf.length)
        {
            reportFailure("Received packet with invalid length " + length);
            return;
        }
        // Copies bytes 8 to 11, which the length check above guarantees exist.
        byte[] ClassID = new byte[4];
        for (int i = 0; i < ClassID.length; i++)
        {
            ClassID[i] = buf[i + 8];
        }
        int Rece_classID = AuthenticationMessage2.decodeInt(ClassID);
        switch (Rece_classID)
        {
            // The challenge and result parsers get the whole buffer, starting at offset 8.
            case 1691:
                if (AuthenticationMessage.isDebugEnabled())
                {
                    logger3.log("Received AUTH_CHALLENGE_PACKET", true);
                }
                ParsedResponse cci = new ParsedResponse();
                boolean parsed = cci.parseChunk(length, buf, 8);
                if (parsed)
                {
                    sendChallengeAnswer(cci);
                }
                else
                {
                    reportFailure("Parsit() failed");
                }
                break;
            case 1693:
                if (AuthenticationMessage.isDebugEnabled())
                {
                    logger3.log("Received AUTH_RES", true);
                }
                ConidExchange result = new ConidExchange();
                result.parse(length, buf, 8);
                // An accepted result completes through the controller; a rejected one goes to the
                // listener's onRejected.
                if (result.isAccepted())
                {
                    controller.onAuthenticationCompleted();
                }
                else
                {
                    getController().onRejected();
                }
                break;
            default:
                reportFailure("Received unknown class id " + Rece_classID);
                break;
        }
    }

    /**
     * Packets for any mode other than 0 or 1 are ignored without a report.
     */
    public void dispatchMessage(byte[] buff, int length)
    {
        if (mode == 0)
        {
            parseIncoming(buff, length);
        }
        else if (mode == 1)
        {
            processXyzMessage(buff, length);
        }

    }

    public final void processXyzMessage(byte[] array, int length)
    {
        // The check repeats stripHeader's rule so a bad length is reported to the user rather than
        // thrown.
        if (array == null || length < 8 || length > array.length)
        {
            reportFailure("Received XYZ message with invalid length " + length);
            return;
        }
        byte[] receiveBuffer = stripHeader(array, length);

        AuthenticationMessage message = mParser.fromByteArray(receiveBuffer);
        if (AuthenticationMessage.isDebugEnabled())
            logger3.log("processXYZMessage-received: " + message.getClassId()
                    + " protocol version: " + protocol.getProtocolVersion() +
                    ", #" + message.getMessageType(), true);
        // Progress is reported from the message flags before the message is processed, so listener
        // updates come before any reply it triggers.
        getController().onProgress(message.getFlags());

        message.process(protocol, protocolListener);
        logger3.log("processXYZMessage-processed: #" + message.getMessageType(), AuthenticationMessage.isDebugEnabled());
    }

    /**
     * Selects the soft-token data, looking first in the connection's list and then in the stored
     * list.
     */
    @Override
    public void migrateToSoftToken(final int version, final AuthConfig cfg, final BigInteger pc)
    {
        startAuthWithFallback(version, cfg, pc, new Mapper<LoadedTokenDataList, LoadedTokenData>()
        {
            @Override
            public LoadedTokenData map(LoadedTokenDataList in)
            {
                return in.getSoftToken();
            }
        }, "ST authentication failed locally. No ST auth is possible.");
    }

    public final void abortProtocol()
    {
        // Turning off secure mode and clearing done keeps protocolListener from treating the
        // current stage as finished.
        if (protocol != null)
        {
            protocol.setSecureEnabled(false);
            protocol.setDone(false);
        }
    }

    /**
     * Same flow as migrateToSoftToken, but it selects the permanent token data.
     */
    @Override
    public void downgradeToPermanent(final int version, final AuthConfig cfg, final BigInteger pc)
    {
        startAuthWithFallback(version, cfg, pc, new Mapper<LoadedTokenDataList, LoadedTokenData>()
        {
            @Override
            public LoadedTokenData map(LoadedTokenDataList in)
            {
                return in.getPermToken();
            }
        }, "PST authentication failed locally. No downgrade to PST is possible.");
    }

    @Override
    public void continueAuthentication(int version, BigInteger pc, AuthConfig config)
    {
        // With null token data, startXyzAuthentication looks up stored data itself when the config
        // has a soft mask and no token is held.
        startXyzAuthentication(version, pc, config, null);
    }

    public void resetProtocol()
    {
        if (protocol != null)
        {
            protocol.disconnect();
        }
    }

    /**
     * Keys are reset and progress is marked before the lookup, so a failed lookup still leaves
     * keys cleared. That failure is logged with errMsg and rejected with error code 100.
     */
    public final void startAuthWithFallback(final int version, final AuthConfig cfg, final BigInteger pc, Mapper<LoadedTokenDataList, LoadedTokenData> mapper, String errMsg)
    {
        resetKeys();
        setInProgress(true);

        LoadedTokenData newTokenData = findTokenData(mapper);
        if (newTokenData != null)
        {
            startXyzAuthentication(version, pc, cfg, newTokenData);
        }
        else
        {
            logger3.log(errMsg, true);
            reportRejection(new AuthError(100, "", "auth:internal error", false));
        }
    }

    @Override
    public void failAuthentication(AuthenticationProtocol.AuthenticationErrorCode code)
    {
        getController().onAuthError(code);
    }

    public void selectSecondFactor()
    {
        // The anonymous subclass reaches the handler only through the static accessors, passing
        // AlertController.this.
        AuthTokenSelectProcessor authTokenSelectProcessor = new AuthTokenSelectProcessor(protocol.getTokenTypes(), protocol.buildIdentifier())
            {

                @Override
                public BigInteger buildResponse()
                {
                    // Shows progress 90 before polling the protocol for the pending message that
                    // forms the response.
                    controllerOf(AlertController.this).onProgress(90);
                    return pollPendingMessage(protocolOf(AlertController.this), protocolListenerOf(AlertController.this), loggerOf(AlertController.this));
                }

                @Override
                public void handleData(String tag)
                {
                    loggerOf(AlertController.this).err(String.format("AuthenticationHandler.onResponse unexpected '%s':", tag));
                }

                @Override
                public void selectToken(AuthToken method)
                {
                    loggerOf(AlertController.this).log("AuthenticationHandler.selectSecondFactor onSelected:" + method, true);
                    // The chosen method's token, subtype and suffix are copied to the protocol
                    // before it is stopped and restarted. The restart therefore runs the stage
                    // with the new method and the same listener.
                    protocolOf(AlertController.this).setMode(method.getToken());
                    protocolOf(AlertController.this).setSubTypeId(method.getSubtype());
                    protocolOf(AlertController.this).setSubTypeName(method.getSuffix());
                    stopProtocol(AlertController.this);
                    try
                    {
                        protocolOf(AlertController.this).startStage(protocolListenerOf(AlertController.this));
                    } catch (Exception e)
                    {
                        AlertController.this.reportFailure(String.format(
                                "AuthenticationHandler.selectSecondFactor->startTokenAuthentication with %s failed.", method));
                    }
                }
            };
        controller.selectAuthMethod(authTokenSelectProcessor);
    }

    /**
     * Bridges protocol events to the controller and the listener. sendMessage also ends the
     * handshake by storing the results.
     */
    public final AuthenticationProtocol.AuthenticationCallback protocolListener = new AuthenticationProtocol.AuthenticationCallback()
        {
            @Override
            public void onTimeout()
            {
                getController().onRejected();
            }

            @Override
            public void onFailure(AuthenticationProtocol.AuthenticationErrorCode errorCode)
            {
                getController().onAuthError(errorCode);
            }

            @Override
            public void sendMessage(AuthenticationMessage reply)
            {
                // A null reply sends nothing and skips the progress update, but the done check
                // below still runs.
                if (reply != null)
                {
                    transmitXyzMessage(reply);
                    getController().onProgress(reply.getFlags());
                }

                // A non-null reply whose mVersion is not 772 also triggers onCancel on the
                // listener.
                if ((reply != null) && (reply.mVersion != 772))
                    getController().onCancel();

                if (protocol.isDone())
                {
                    logger3.log("Authentication completed.", AuthenticationMessage.isDebugEnabled());

                    // In secure mode the token and source key are stored before completion or
                    // method selection, so getCurrentToken already returns the new token when the
                    // controller is told. Otherwise keys are reset, completion is reported and the
                    // listener is cleared.
                    if (protocol.isSecureEnabled())
                    {

                        setToken(protocol.getKToken());
                        setKeys(protocol.getSourceToken());

                        if (protocol.isSelectionRequired())
                        {
                            selectSecondFactor();
                        } else
                        {
                            controller.onAuthenticationCompleted();
                        }
                    }
                    else
                    {
                        resetKeys();
                        controller.onAuthenticationCompleted();
                        getController().clear();
                    }
                }
            }

            @Override
            public void onMessage(String msg)
            {
                getController().showMessage(msg);
            }

            @Override
            public void onReady()
            {
                getController().onStart();
            }

            @Override
            public void onPrompt(String tag)
            {
                if (loggerOf(AlertController.this).extLogEnabled())
                {
                    loggerOf(AlertController.this).debug("authError: " + tag);
                }
                // Tags are logged at debug level only when extended logging is on; the controller
                // always gets the tag.
                controller.reportAuthError(tag);
            }

            @Override
            public void onConnect(AuthProcessor rnProcessor)
            {
                controller.processAuth(rnProcessor);
            }

            @Override
            public void onSmsResult(AuthProcessor processor, AuthenticationMessageSWTK.SwtkTokenInfo info)
            {
                controller.processSwtk(processor, info);
            }

            @Override
            public void onResult(BingoProcessor messageProcessor)
            {
                controller.processBingo(messageProcessor);
            }

            @Override
            public void onCancel()
            {
                controller.onProtocolStep();
            }

            @Override
            public void onError(PlatinumProcessor securityProcessor)
            {
                controller.processPlatinum(securityProcessor);
            }

        };

    /**
     * These static accessors take the handler explicitly and are what the anonymous classes use to
     * reach its protocol, listener, logger and controller.
     */
    public static void stopProtocol(AlertController handler)
    {
        handler.abortProtocol();
    }

    public static AuthenticationProtocol.AuthenticationCallback protocolListenerOf(AlertController handler)
    {
        return handler.protocolListener;
    }

    public static AuthListener controllerOf(AlertController handler)
    {
        return handler.getController();
    }

    public static AuthenticationProtocol protocolOf(AlertController handler)
    {
        return handler.protocol;
    }

    public static Logger loggerOf(AlertController handler)
    {
        return handler.logger3;
    }

    public static void sendXyzMessage(AlertController handler, AuthenticationMessage reply)
    {
        handler.transmitXyzMessage(reply);
    }

    public static AuthenticationController handlerOf(AlertController handler)
    {
        return handler.controller;
    }

    /**
     * Send errors are reported through reportFailure. The debug log line reads protocol, so it
     * expects a started protocol.
     */
    public final void transmitXyzMessage(AuthenticationMessage reply)
    {
        try
        {
            sendBytes(reply.toByteArray());
            if (AuthenticationMessage.isDebugEnabled())
                logger3.log("sendXYZMessage: " + reply.getClassId() + " protocol version: " + protocol.getProtocolVersion()
                        + ", #" + reply.getMessageType(), true);
        } catch (Exception ex)
        {
            reportFailure("Failed to send XYZ message - " + ex);
        }
    }

    @Override
    public void reportError(String message, Exception cause)
    {
        // Example: "Send failed" with a cause gives "Send failed - " followed by the cause's
        // toString(); a null cause adds nothing.
        String details = message + ((cause == null) ? "" : " - " + cause);
        reportRejection(new AuthError(details, "auth:internal error"));
    }

    @Override
    public void reportRejection(AuthError error)
    {
        getController().onError(error);
    }

     /**
      * Builds a fresh protocol on every call and copies the handler's current token into it. pwd
      * becomes both the protocol's source token and the handler's keys.
      */
     public void startXyzAuthentication(int version, BigInteger pwd, AuthConfig cfg, LoadedTokenData tokenData)
     {
        try
        {
            protocol = new AuthenticationProtocol(getConnection(), getSessionString(), logger3);

            protocol.setProtocolVersion(version);
            protocol.setKToken(getToken());
            protocol.setTokenMode(cfg.getPwdLevel());
            protocol.setLoggedIn(cfg.hasOtpWay());
            List<AuthToken> types = cfg.getAuthMethods();
            protocol.setTokenTypes(types);
            AuthToken defaultType = null;
            // When selection is required, the connection's last used method is used if the config
            // lists it; otherwise EMPTY is used and an error is logged. Either way
            // cfg.selectMethod is called. With no last used method, EMPTY is used without calling
            // selectMethod.
            if (protocol.isSelectionRequired())
            {
                // auto select if possible
                AuthToken usedModeRaw = getConnection().getAuthToken();
                if (usedModeRaw != null)
                {
                    int index = types.indexOf(usedModeRaw);
                    if (index >= 0)
                    {
                        defaultType = types.get(index);
                        logger3.log(String.format("AuthenticationHandler.startXYZAuthentication with last used '%s'", usedModeRaw));
                    } else
                    {
                        logger3.err(String.format(
                                "AuthenticationHandler.startXYZAuthentication: last used '%s' is missing in '%s'", usedModeRaw, types));
                        defaultType = AuthToken.EMPTY;
                    }
                    cfg.selectMethod(defaultType);
                } else
                {
                    defaultType = AuthToken.EMPTY;
                }
            } else
            {
                // Without selection the config's chosen method is used; a null value fails below
                // and is reported through reportFailure.
                defaultType = cfg.getSelectedMethod();
            }

            protocol.setMode(defaultType.getToken());
            protocol.setSubTypeId(defaultType.getSubtype());
            protocol.setSubTypeName(defaultType.getSuffix());

            int softMask = cfg.getSoftLevel();
            protocol.setPendingConversion(softMask);
            protocol.setSourceToken(pwd);

            // Explicit token data wins. Otherwise a lookup happens only when the config has a soft
            // mask and no token is held.
            if (tokenData != null)
            {
                protocol.setTokenData(tokenData);
            } else if (softMask != 0 && getToken() == null)
            {
                //request token from persistence
                LoadedTokenData selectedData = protocol.getTokenData();
                XYZSessionTokenType requiredType = XYZSessionTokenType.byXyzMaskId(softMask);
                // Data already on the protocol is kept when its mask id matches. Otherwise the
                // connection's list is searched first, then the stored list.
                if (selectedData == null || selectedData.getType().xyzMaskId() != requiredType.xyzMaskId())
                {
                    LoadedTokenDataList models = getConnection().getTokenDataList();
                    selectedData = (CommonUtils2.isEmpty(models)) ? null : models.findByType(requiredType);
                    if (selectedData == null)
                    {
                        models = controller.getStoredTokenDataList();
                        if (!CommonUtils2.isEmpty(models))
                        {
                            selectedData = models.findByType(requiredType);
                        }
                    }
                    // TST-type data is refused. The failure resets keys, marks progress and throws
                    // CodingException, which the catch below turns into a rejection with code 100.
                    if (selectedData != null && !selectedData.getType().isTstToken())
                    {
                        protocol.setTokenData(selectedData);
                        logger3.log(String.format("AuthenticationHandler.startXYZAuthentication for incoming \"%s\" applied \"%s\"",
                                cfg, selectedData), true);
                    }
                    else
                    {
                        resetKeys();
                        setInProgress(true);
                        throw new SessionCoding.CodingException(String.format(
                                "AuthenticationHandler.startXYZAuthentication for incoming \"%s\" FAILED \"%s\"", cfg, selectedData));
                    }
                }
            }
            // Keys are set before startStage so the first stage already sees them. The config
            // reaches the controller only after the stage starts, and is skipped if starting
            // throws.
            setKeys(pwd);
            protocol.startStage(protocolListener);
            controller.setAuthConfig(cfg);
        } catch (SessionCoding.CodingException e)
        {
            logger3.err(e.getMessage());
            reportRejection(new AuthError(100, "", "auth:internal error", false));
        } catch (Exception e)
        {
            reportFailure("Failed to send AUTH_QUERY - " + e);
        }
    }

    public final ConnectCallbacks getConnection()
    {
        return controller.getConnection();
    }


    @Override
    public Logger getLogger()
    {
        return logger3;
    }

    @Override
    public void migrateToTstToken(final int version, final AuthConfig cfg, final BigInteger pc)
    {
        // The controller later calls resume with the token data list it resolved.
        TokenResumer cb = new TokenResumer()
        {

            @Override
            public boolean resume(LoadedTokenDataList tokenModel)
            {
                MobileAuthParams mapp = handlerOf(AlertController.this).getMobileAuthParams();
                boolean result = false;
                // When mobile params exist they are asked to publish the soft token, and the
                // change is logged with their state before and after.
                if (mapp != null)
                {
                    final String prevState = mapp.toString();
                    mapp.requestSoftTokenPublish();
                    loggerOf(AlertController.this).log(String.format("BaseAuthenticationHandler.processProtocolConfig: Client logged with %s but Backend requested to login with '%s', including ST to publish, new '%s'", prevState, cfg, mapp), true);
                }

                LoadedTokenData newTokenData = (CommonUtils2.isEmpty(tokenModel)) ?
                        null : tokenModel.firstValue();
                // Keys are reset and progress is marked whether or not data was found. With no
                // data it rejects with code 100 and returns false; with data it starts
                // authentication with the first entry and returns true.
                AlertController.this.resetKeys();
                AlertController.this.setInProgress(true);
                if (newTokenData == null)
                {
                    loggerOf(AlertController.this).log("TST authentication failed locally. No downgrade to PST is possible.", true);
                    AlertController.this.reportRejection(new AuthError(100, "", "No downgrade to PST is possible", false));
                }
                else
                {
                    AlertController.this.startXyzAuthentication(version, pc, cfg, newTokenData);
                    result = true;
                }
                return result;

            }

            @Override
            public ConnectCallbacks getConnection()
            {
                // Delegates to the controller, so the resumer sees the same connection as the
                // handler.
                return handlerOf(AlertController.this).getConnection();
            }
        };
        controller.requestTokenResume(cb);
    }

}
