/*
 * Performs the client side of a key agreement and derives the key material the AES/HMAC codecs
 * read. Construction picks a 256-bit random private exponent, a public value generator^exponent
 * mod prime, and a 32-byte client random. init parses the server's challenge response, checks its
 * signature and certificate chain, then derives a pre-master secret from the server's public
 * value, a 48-byte master secret and a 104-byte key block through the MD5/SHA1 prf. keyBlock and
 * status are the shared result exposed by isInitialized and getKeyBlock, so codecs should be built
 * only after init returns success.
 */
package com.connection.jauthentication.crypt;

import com.connection.auth2.ByteArrayUtils;
import com.connection.connect.ConnectionParams;
import com.connection.ssl.SslCertificateValidity;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.fix.FixMessageBase;

import app.text.CommonUtils2;
import app.text.CryptoUtils;
import app.text.Logger;

import utils.DateFormats;

public class CipherAlgorithm implements CipherSession {

    public static final BigInteger generator = new BigInteger(
            "2");

    /**
     * DN prefixes for the production and test certificate authorities and the expected client
     * subject; the trailing comma makes startsWith match the whole CN value, not a longer name
     * that begins the same way.
     */
    public static enum CertificateType {
        PROD() {
            @Override
            public String certificateName() {
                return "CN=prod.ca.vendor.example,";
            }

            @Override
            public String displayName() {
                return "PROD";
            }

            @Override
            public String subjectName() {
                return "CN=client.vendor.example,";
            }
        },
        TEST() {
            @Override
            public String certificateName() {
                return "CN=test.ca.vendor.example,";
            }

            @Override
            public String displayName() {
                return "TEST";
            }

            @Override
            public String subjectName() {
                return "CN=client.vendor.example,";
            }
        };

        public abstract String certificateName();
        public abstract String displayName();
        public abstract String subjectName();

    }

    public static final BigInteger prime = new BigInteger(
            "167609434410335061345139523764350090260135525329813904557420930309800865859473551531551523800013916573891864789934747039010546328480848979516637673776605610374669426214776197828492691384519453218253702788022233205683635831626913357154941914129985489522629902540768368409482248290641036967659389658897350067939");

    /**
     * Filled by initFromMessage with the already Base64-decoded bytes of the server's response.
     */
    public byte[] serverRandom;
    public byte[] serverPublicValue; //base64
    public byte[] signature;     //base64
    public final Logger logger;

    /**
     * Derived in order preMasterSecret, masterSecret, keyBlock; each stays null until the earlier
     * steps succeed.
     */
    public byte[] preMasterSecret;
    public byte[] masterSecret;
    public byte[] keyBlock;
    public final BigInteger clientRandom;

    public final BigInteger privateExponent;
    public final BigInteger publicValue;

    /**
     * Null until init runs, and isInitialized reads it, so init must be called first.
     */
    public CipherStatus status;
    public final ConnectionParams config;

    public CipherAlgorithm(ConnectionParams config, Logger logger) {
        this.config = config;
        this.logger = logger;
        clientRandom = generateClientRandom();
        // The exponent is random in [0, 2^256) and publicValue is fixed for this object, so each
        // new key agreement needs a new instance.
        privateExponent = new BigInteger(256, ByteArrayUtils.random);
        publicValue = generator.modPow(privateExponent, prime);
    }

    @Override
    public BigInteger getPublicValue() {
        return publicValue;
    }

    @Override
    public BigInteger getClientRandom() {
        return clientRandom;
    }

    /**
     * Builds 32 bytes: the first four are the current Unix time in seconds, big-endian, and the
     * remaining 28 come from a 224-bit random number stripped of leading zeros and resized to 28
     * bytes.
     */
    public static BigInteger generateClientRandom() {
        byte[] clientRandom = null;
        int seconds = (int)(System.currentTimeMillis()/1000);

        clientRandom = new byte[32];
        // i = 3 takes the lowest byte and i = 0 the highest, so 0x01020304 seconds gives bytes 01
        // 02 03 04.
        for(int i = 3, offset = 0; i >= 0; i--, offset+=8) {
            clientRandom[i] = (byte)((seconds >> offset) & 0xFF);
        }
        byte[] rnd28 = new BigInteger(224, ByteArrayUtils.random).toByteArray();

        rnd28 = ByteArrayUtils.stripLeadingZeros(rnd28);
        rnd28 = CommonUtils2.resizeBytes(rnd28, 28);
        System.arraycopy(rnd28, 0, clientRandom, 4, 28);
        return new BigInteger(clientRandom);
    }

    @Override
    public CipherStatus init(String challengeResponse) {
        // Setting status first means that when initFromMessage throws, the finally block sees
        // initial, logs failure, and the exception still propagates.
        status = CipherStatus.initial;
        try {
            status = this.initFromMessage(challengeResponse);
            return status;
        } finally {
            if (status.isSuccess()) {
                logger.log("CipherContext initialization successed.");
            } else {
                logger.log("CipherContext initialization failed.");
            }
        }
    }

    /**
     * Only MD5 and SHA1 digests are accepted; any other algorithm throws. The returned Mac is
     * already keyed with bytes.
     */
    public static Mac createHmac(MessageDigest digest, byte bytes[]) throws Exception {
        String macName;
        if("MD5".equals(digest.getAlgorithm())) {
            macName = "HMACMD5";
        }
        else if("SHA1".equals(digest.getAlgorithm())) {
            macName = "HMACSHA1";
        }
        else {
            throw new Exception("Unexected digest algorithm:" + digest.getAlgorithm());
        }
        Mac mac = Mac.getInstance(macName);
        mac.init(new SecretKeySpec(bytes, mac.getAlgorithm()));
        return mac;
    }

    /**
     * Fills output by HMAC chaining: A1 = HMAC(label|seed1|seed2), each chunk =
     * HMAC(A(i)|label|seed1|seed2), and A(i+1) = HMAC(A(i)). Returns false for a null digest,
     * empty output or any exception.
     */
    public static boolean pHash(MessageDigest digest, byte secret[], byte label[], byte seed1[], byte seed2[], byte output[]) {
        try {
            if(digest != null && !CommonUtils2.isEmptyObject(output)) {
                int digestLength =  digest.getDigestLength();
                int offset = 0;
                int length = output.length;

                byte hash[];

                Mac mac   = createHmac(digest, secret);
                Mac seedMac = createHmac(digest, secret);

                mac.update(label);
                mac.update(seed1);
                mac.update(seed2);

                hash = mac.doFinal();
                int hashLength = hash.length;

                while(true) {
                    mac   = createHmac(digest, secret);
                    seedMac = createHmac(digest, secret);

                    mac.update(hash, 0, hashLength);
                    seedMac.update(hash, 0, hashLength);
                    mac.update(label);
                    mac.update(seed1);
                    mac.update(seed2);
                    // Whole digests are copied until at most one digest length remains, then the
                    // final chunk is truncated: 48 bytes with SHA1 copies 20, 20, then 8; with MD5
                    // it copies 16, 16, then 16.
                    if(length <= digestLength) {
                        break;
                    }

                    hash = mac.doFinal();
                    hashLength = hash.length;
                    System.arraycopy(hash, 0, output, offset, hashLength);

                    offset += hashLength;
                    length -= hashLength;
                    // The next A value comes from seedMac, which was fed only the previous hash.
                    hash = seedMac.doFinal();
                    hashLength = hash.length;
                }

                hash = mac.doFinal();
                System.arraycopy(hash, 0, output, offset, length);
                return true;
            }
            return false;
        }
        catch(Exception ignore) {
            return false;
        }
    }

    /**
     * Runs pHash with MD5 on the first half of secret and SHA1 on the second, XORing both outputs
     * into result, which therefore must start all zero, as the callers' new arrays do.
     */
    public static boolean prf(byte[] secret, byte[] label,
                               byte[] seed1, byte[] seed2, byte[] result) {
        MessageDigest[] digests = new MessageDigest[2];
        try {
            digests[0] = MessageDigest.getInstance("MD5");
            digests[1] = MessageDigest.getInstance("SHA1");
        }
        catch (NoSuchAlgorithmException ignore) {
            return false;
        }

        int halfSecretLen = secret.length/2;
        byte[] tmp = new byte[result.length];
        for (int d = 0; d < 2; d++) {

            // For an odd length the halves share the middle byte: 129 bytes gives halfSecretLen 64
            // and secLen 65, so MD5 gets bytes 0-64 and SHA1 bytes 64-128.
            int secLen = halfSecretLen + (secret.length & 1);
            byte[] half = new byte[secLen];
            System.arraycopy(secret, d*halfSecretLen, half, 0, secLen);

            if(!pHash(digests[d], half, label, seed1, seed2, tmp)) {
                return false;
            }
            for (int j = 0; j < result.length; j++) {
                result[j] ^= tmp[j];
            }
        }
        return true;
    }

    /**
     * Formats in the Europe/London zone and appends the zone ID; used for the certificate log
     * lines.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat dateFormatGsm = DateFormats.DATE_FORMAT;
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("Europe/London");
        calendar.setTimeZone(tz);
        calendar.setTime(date);
        return dateFormatGsm.format(calendar.getTime()) + "(" + tz.getID() + ")";
    }

    /**
     * Key block = prf(masterSecret, "key expansion", client random, server random), with both
     * randoms sized to 32 bytes; the length of the caller's array sets how many bytes are derived.
     */
    public final boolean keyExpansion(byte[] keyBlock) {
        byte label[] = "key expansion".getBytes();
        byte client_random[] = ByteArrayUtils.stripLeadingZeros(clientRandom.toByteArray());
        byte server_random[] = serverRandom;
        return prf(masterSecret, label,
                CommonUtils2.resizeBytes(client_random, 32),
                CommonUtils2.resizeBytes(server_random, 32), keyBlock);
    }

    /**
     * Master secret = prf(preMasterSecret, "master secret", client random, server random);
     * initFromMessage passes a 48-byte array.
     */
    public final boolean generateMasterSecret(byte[] master) {
        byte label[] = "master secret".getBytes();
        byte client_random[] = ByteArrayUtils.stripLeadingZeros(clientRandom.toByteArray());
        byte server_random[] = serverRandom;
        return prf(preMasterSecret, label,
                CommonUtils2.resizeBytes(client_random, 32),
                CommonUtils2.resizeBytes(server_random, 32), master);
    }

    /**
     * The server value's bytes are read through hex as an unsigned big-endian number, raised to
     * privateExponent mod prime, and any leading zero bytes of the result are stripped. Returns
     * true whenever it completes; failures surface as exceptions.
     */
    public final boolean generatePreMasterSecret() {
        BigInteger pubval =
                new BigInteger(CryptoUtils.toHexUpper(serverPublicValue), 16);
        pubval = pubval.modPow(privateExponent, prime);
        preMasterSecret = pubval.toByteArray();
        preMasterSecret = ByteArrayUtils.stripLeadingZeros(preMasterSecret);
        return true;
    }

    public final CipherStatus initFromMessage(String challengeResponse)  {
        try {
            StringTokenizer tokenizer = new StringTokenizer(challengeResponse,FixMessageBase.SEPARATOR);
            serverRandom = CommonUtils2.base64Decode(tokenizer.nextToken());
            serverPublicValue = CommonUtils2.base64Decode(tokenizer.nextToken());
            signature = CommonUtils2.base64Decode(tokenizer.nextToken());
            int nCerts = Integer.parseInt(tokenizer.nextToken());

            CertificateFactory fty = CertificateFactory.getInstance("X.509");
            List<X509Certificate> certChain = new ArrayList<>(nCerts);

            for(int i = 0; i < nCerts; i++) {
                byte[] cert = CommonUtils2.base64Decode(tokenizer.nextToken());
                X509Certificate certificate
                        = (X509Certificate)fty.generateCertificate(new ByteArrayInputStream(cert));
                certChain.add(certificate);
            }

            CipherStatus statusCerts = validateCertChain(certChain);
            if(!statusCerts.isSuccess()) {
                return statusCerts;
            }

        } catch (Exception ex) {
            logger.err("CipherContext error while initialization from msg: " + ex.getMessage());
            return CipherStatus.failure;
        }

        if(!generatePreMasterSecret()) {
            logger.warning("CipherContext error while initialization from msg: generatePreMasterSecret");
            return CipherStatus.failure;
        }
        // Derivation starts only after the signature and chain checks passed.
        masterSecret = new byte[48];
        if(!generateMasterSecret(masterSecret)) {
            logger.warning("CipherContext error while initialization from msg: generateMasterSecret");
            return CipherStatus.failure;
        }

        // 104 bytes covers both directions' AES keys, IVs and MAC keys as AesHmacCipher slices
        // them.
        keyBlock = new byte[104];
        if(!keyExpansion(keyBlock)) {
            logger.warning("CipherContext error while initialization from msg: generateKeyBlock");
            return CipherStatus.failure;
        }
        return CipherStatus.success;
    }

    /**
     * Needs both a key block and a successful status; a later failed init sets status to failure,
     * so this returns false even though an older keyBlock remains.
     */
    public boolean isInitialized() {
        return (keyBlock != null && status.isSuccess());
    }

    public byte[] getKeyBlock() { return keyBlock; }

    /**
     * Returns null when the chain matches certificateType, otherwise a message. The first cert's
     * issuer and the second cert's subject must start with the CA prefix, and for TEST the first
     * cert's subject must also start with the client prefix. Needs at least two certificates.
     */
    public static String checkCertificateIssuer(List<X509Certificate> certChain, CertificateType certificateType) {
        X509Certificate first = certChain.get(0);
        String issuerName = first.getIssuerDN().getName();
        String firstName = certificateType.certificateName();

        if(!issuerName.startsWith(firstName)) {
            return String.format("the first cert '%s' is NOT %s cert",issuerName,certificateType.displayName());
        }
        if(certificateType == CertificateType.TEST) {
            String subjName = first.getSubjectDN().getName();
            String titleSubj = certificateType.subjectName();
            if(subjName != null && titleSubj != null && !subjName.startsWith(titleSubj)) {
                return String.format("the first '%s' cert(Subj DN)='%s' is invalid ", certificateType.displayName(),subjName);
            }
        }

        String second = certChain.get(1).getSubjectDN().getName();
        if(!second.startsWith(firstName)) {
            // A second cert from the other environment gets its own message about mixing test and
            // production.
            if(second.startsWith((certificateType == CertificateType.TEST? CertificateType.PROD : CertificateType.TEST).certificateName())) {
                return String.format("the second cert '%s' is invalid (NOT %s): test and production mixed",second,certificateType.displayName());
            }
            return String.format("the second cert '%s' is invalid (NOT %s)",second,certificateType.displayName());
        }
        return null;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: non-empty chain, signature with
     * the first cert's key, at least three certs, the first cert's dates, environment names, the
     * first cert signed by the second, then PKIX over the rest.
     */
    public final CipherStatus validateCertChain(List<X509Certificate> certChain) {
        int nCerts = certChain.size();
        if(nCerts == 0) {
            return CipherStatus.failure;
        }
        for (int i = 0; i < nCerts; i++) {
            X509Certificate cert = certChain.get(i);
            logger.log("cert #" + i + " subject:" + cert.getSubjectX500Principal().getName()
                    + "\tissuer:"    + cert.getIssuerX500Principal().getName()
                    + "\tnotBefore:" + formatDate(cert.getNotBefore())
                    + "\tnotAfter:"  + formatDate(cert.getNotAfter()));
        }
        PublicKey pubkey = null;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            pubkey = certChain.get(0).getPublicKey();
            sig.initVerify(pubkey);
            if (!sig.verify(signature)) {
                logger.warning("signature verification failed");
                return CipherStatus.failure;
            }
        }
        catch (Exception ex) {
            logger.warning("signature verification failed: " + ex.getMessage());
            return CipherStatus.failure;
        }

        if(nCerts < 3 ) {
            logger.warning("Error: too short cert chain");
            return CipherStatus.failure;
        }

        // checking the first cert's start/expire date
        SslCertificateValidity validity = SslCertificateValidity.evaluateValidity(certChain.get(0));
        logger.log("Current time is: " + formatDate(new Date()));
        if(validity != SslCertificateValidity.OK) {
            switch (validity) {
                case EXPIRED:
                    logger.warning("Error: first cert is expired");
                    break;
                case NOT_YET_VALID:
                    logger.warning("Error: first cert is not yet valid");
                    break;
            }
            // This status still reports isSuccess false, but it carries the validity, so callers
            // can tell expiry from other failures.
            return CipherStatus.withValidity(validity);
        }

        StringBuilder errorReason = new StringBuilder();
        // In QA mode only test certificates pass. Otherwise production passes, and a chain that
        // fails production but passes test is also accepted, because the cleared errorReason lets
        // it through.
        if(config.isQaMode()) {
            logger.log("CipherAlgorithm.validateCerts: expects connect to QA-conman:" + config.getHostPort(), true);
            String message = checkCertificateIssuer(certChain, CertificateType.TEST);
            if(message != null) {
                errorReason.append(message);
            }
        }
        else {
            String message = checkCertificateIssuer(certChain, CertificateType.PROD);
            if(message != null) {
                errorReason.append(message);
                message = checkCertificateIssuer(certChain, CertificateType.TEST);
                if(message != null) {
                    if(errorReason.length() > 0) {
                        errorReason.append(";");
                    }
                    errorReason.append(message);
                } else {
                    errorReason.setLength(0);
                }
            }
        }

        if(errorReason.length() > 0) {
            logger.warning("Error: " + errorReason);
            return CipherStatus.failure;
        }

        // checking the first cert is signed with second
        try {
            certChain.get(0).verify(certChain.get(1).getPublicKey());
        }
        catch (Exception ex) {
            logger.warning("Error: first was not signed with second: " + ex.getMessage());
            return CipherStatus.failure;
        }

        // check the rest of chain
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            List<X509Certificate> subChain = certChain.subList(1, nCerts);
            List<X509Certificate> validChain = new ArrayList<>();

            // Certificates from index 1 up to the one before the last form the path, and the last
            // is its trust anchor: with 3 certs the path is [cert1] anchored at cert2, and with 4
            // it is [cert1, cert2] anchored at cert3.
            for(int i = 0; i <= subChain.size()-2; i++) {
                validChain.add(subChain.get(i));
            }

            CertPath certPath = cf.generateCertPath(validChain);

            X509Certificate trustCert = certChain.get(nCerts - 1);
            TrustAnchor trustAnchor = new TrustAnchor(trustCert, null);
            PKIXParameters pkixParams = new PKIXParameters(Collections.singleton(trustAnchor));
            pkixParams.setRevocationEnabled(false); //do NOT use build in mechanism of CRL validation

            CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
            cpv.validate(certPath, pkixParams);
        }
        catch (Exception ex) {
            logger.warning("Error: chain verification failed: " + ex.getMessage());
            return CipherStatus.failure;
        }
        return CipherStatus.success;
    }

}
