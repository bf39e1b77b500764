// A plain stand-in for the broker's server (not the real one): its own certificate chain, made
// at run time with BouncyCastle. It is no real server's chain; the app's check of it
// (CipherAlgorithm.validateCertChain) is the app's as it is.
package server;

import com.connection.jauthentication.crypt.CipherAlgorithm.CertificateType;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

/**
 * The chain that the secure connect's answer (533) carries, as the app checks it: exactly three
 * certificates, the server's own first (subject CN=client.vendor.example), issued by a CA whose
 * name starts with the app's CA name, issued in turn by a root that comes last (the app takes the
 * last certificate as the trust anchor); plus the signature, SHA1withRSA over empty data with the
 * first certificate's key. The CA name is PROD's unless the system property
 * server.certificateType=TEST asks for TEST's (for a server name with "-qa").
 */
public final class CertificateChain {
    private static final String ORGANISATION = ", O=Stand-in broker, C=US";
    private static CertificateChain s_chain;

    private final List<X509Certificate> m_certificates;
    private final byte[] m_signature;

    private CertificateChain(List<X509Certificate> certificates, byte[] signature) {
        m_certificates = certificates;
        m_signature = signature;
    }

    /** The chain of this process: made on first use (three RSA keys take a moment), then kept. */
    public static synchronized CertificateChain get() {
        if (s_chain == null) {
            try {
                s_chain = make(CertificateType.valueOf(System.getProperty("server.certificateType", "PROD")));
            } catch (Exception e) {
                throw new IllegalStateException("cannot make the stand-in's certificate chain", e);
            }
        }
        return s_chain;
    }

    /** The server's certificate, its CA's, the root's. */
    public List<X509Certificate> getCertificates() {
        return m_certificates;
    }

    public byte[] getSignature() {
        return m_signature;
    }

    private static CertificateChain make(CertificateType type) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rootKeys = generator.generateKeyPair();
        KeyPair caKeys = generator.generateKeyPair();
        KeyPair serverKeys = generator.generateKeyPair();

        X500Principal root = new X500Principal("CN=Stand-in root" + ORGANISATION);
        X500Principal ca = new X500Principal(nameOf(type.certificateName()) + ORGANISATION);
        X500Principal server = new X500Principal(nameOf(type.subjectName()) + ORGANISATION);

        X509Certificate rootCertificate = issue(root, rootKeys.getPublic(), root, rootKeys.getPrivate(), true);
        X509Certificate caCertificate = issue(ca, caKeys.getPublic(), root, rootKeys.getPrivate(), true);
        X509Certificate serverCertificate = issue(server, serverKeys.getPublic(), ca, caKeys.getPrivate(), false);

        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(serverKeys.getPrivate());
        return new CertificateChain(List.of(serverCertificate, caCertificate, rootCertificate), signature.sign());
    }

    /** "CN=prod.ca.vendor.example," (the app's prefix, with its comma) without the comma. */
    private static String nameOf(String prefix) {
        return prefix.endsWith(",") ? prefix.substring(0, prefix.length() - 1) : prefix;
    }

    /** A certificate valid from yesterday for a year; a CA's may issue certificates. */
    private static X509Certificate issue(X500Principal subject, PublicKey key, X500Principal issuer, PrivateKey issuerKey,
            boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE),
                new Date(now - TimeUnit.DAYS.toMillis(1)), new Date(now + TimeUnit.DAYS.toMillis(365)), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                : KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }
}
